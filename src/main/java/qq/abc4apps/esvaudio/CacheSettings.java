/*
 * Keeps process-wide cache settings in static fields: the enabled switch and the cache folder
 * path, which stays empty until setCacheDirectory has been given a Context.
 */
package qq.abc4apps.esvaudio;

import android.content.Context;

import java.io.File;

/**
 * Static cache settings. Read from worker threads, so the fields are volatile.
 */
public class CacheSettings {
    static volatile boolean enabled = true;
    private static volatile String cacheDirectory = "";

    /** Master switch: downloads are queued and cached files kept. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Queued downloads are started again automatically. */
    public static boolean isDownloadEnabled() {
        return true;
    }

    /** Cached audio files live in the "audio" folder of the app's private files. */
    static void setCacheDirectory(Context context) {
        // Only the path is computed; the folder itself is not created here.
        cacheDirectory = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    static String getCacheDirectory() {
        return cacheDirectory;
    }
}
