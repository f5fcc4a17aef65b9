/*
 * Compares two int values with the == operator.
 */
package com.mivorio.dev137436.app214243;

public final class IntUtils {
    public static boolean areEqual(final int a, final int b) {
        return a == b;
    }
}
