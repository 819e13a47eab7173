/*
 * Turns a duration in milliseconds into clock text.
 */
package com.dranolix.songs.amardig;

import java.util.Locale;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * 75000 ms gives "1:15"; an hour or more gives "1:02:05".
     */
    public static String format(int millis) {
        // Negative input is clamped to 0 and gives "0:00". Leftover milliseconds are dropped, so
        // 1999 gives "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3725000 ms is 3725 s: 1 hour, 2 minutes, 5 seconds, shown as "1:02:05". Locale.US
            // keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
