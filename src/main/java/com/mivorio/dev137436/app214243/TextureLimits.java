/*
 * Process-wide values shared through static fields; both read 0 until measured.
 */
package com.mivorio.dev137436.app214243;

/**
 * The largest bitmap a hardware canvas accepts, as MaxTextureSizeLinearLayout last measured it.
 */
public final class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
