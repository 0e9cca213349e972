/*
 * Formats player positions for the time labels: for example, 61000 ms is 61 s, shown as 1:01.
 */
package com.ixtato.innossbyopesept;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as m:ss; a negative time is 0:00.
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
