/*
 * Mixes a seed with an array's content hash.
 */
package com.mivorio.dev137436.app214243;

import java.util.Arrays;

public final class HashUtils {
    /**
     * Agrees with Arrays.equals: equal arrays (or two nulls) with the same seed hash alike.
     */
    public static int hash(final int seed, final Object[] items) {
        // Example: seed 1 and a null array give 31, since Arrays.hashCode(null) is 0.
        return 31 * seed + Arrays.hashCode(items);
    }
}
