/*
 * Stand-in for the ad service, which is not part of this app and is not rebuilt here: it shows no
 * ad and leaves the ad layout empty.
 */
package qq.abc4apps.esvaudio;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
