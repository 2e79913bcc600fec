/*
 * Turns milliseconds into a clock-style string.
 */
package net.fentedor.mlheroringtones;

import java.util.Locale;

/**
 * Formats a play time: "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
    public static String format(long millis) {
        // Negative times show as 0:00, and leftover milliseconds are dropped: 3725999 gives 3725
        // s, printed as 1:02:05, and 59999 prints as 0:59.
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
