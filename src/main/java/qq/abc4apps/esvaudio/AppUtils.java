/*
 * Static helpers that give screens the theme index and the app's display name, read from the
 * package manager's label.
 */
package qq.abc4apps.esvaudio;

import android.content.Context;

/**
 * App-wide facts for the screens.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /** The app has one theme, so its index is 0. */
    public static int getThemeIndex(Context context) {
        return 0;
    }

    public static String getAppName(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
