/*
 * Turns milliseconds into minutes and seconds, dropping any partial second.
 */
package qq.abc4apps.esvaudio;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** 83000 ms gives "1:23". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        // Minutes never roll into hours: 3723000 ms gives "62:03".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
