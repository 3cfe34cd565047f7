/*
 * Formats a duration in milliseconds for display; for example, 65000 gives "1:05" and 3725000
 * gives "1:02:05".
 */
package com.mivorio.dev847049.app961748;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative values give "0:00". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return hours > 0
            ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
            : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
