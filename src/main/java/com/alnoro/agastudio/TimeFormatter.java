/*
 * Formats a millisecond count as a clock-style duration.
 */
package com.alnoro.agastudio;

public class TimeFormatter {
    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on; negative values count as 0.
     */
    public static String format(final int millis) {
        // The division truncates; for example 3723000 ms is 3723 s, which gives "1:02:03", while
        // 65000 ms gives "1:05" and -5 gives "0:00".
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format("%d:%02d", minutes, seconds);
    }
}
