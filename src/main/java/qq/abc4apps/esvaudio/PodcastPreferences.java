/*
 * Static-only holder; getPlayerType returns STREAM whatever context is passed.
 */
package qq.abc4apps.esvaudio;

import android.content.Context;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
