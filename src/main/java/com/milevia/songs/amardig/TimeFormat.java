package com.milevia.songs.amardig;

import java.util.Locale;

/**
 * Formats play times.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", e.g. 75000 gives "1:15".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
