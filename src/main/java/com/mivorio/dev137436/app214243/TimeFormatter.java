/*
 * Formats positions for display.
 */
package com.mivorio.dev137436.app214243;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** A playback position in milliseconds as minutes and seconds, "m:ss". */
    public static String format(int position) {
        // Whole seconds only, the rest dropped: 125999 ms gives 125 s and "2:05".
        int seconds = position / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
