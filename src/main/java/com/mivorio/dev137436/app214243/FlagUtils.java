/*
 * Reports whether bit value 8 is set in a flags word, so 9 gives true and 7 gives false.
 */
package com.mivorio.dev137436.app214243;

public final class FlagUtils {
    public static boolean isRepeatFlagSet(int flags) {
        return (8 & flags) != 0;
    }
}
