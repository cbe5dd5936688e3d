/*
 * Turns milliseconds into a clock string with integer division, so any part of a second is
 * dropped.
 */
package com.pelvitix.monlaferte;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For example, 3,725,000 ms is 3725 s: hours 1, minutes (3725/60)%60 = 2, seconds 5,
            // so the result is 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        // Under an hour the minutes are not padded: 65,000 ms gives 1:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
