/*
 * Has a single method, so a lambda can serve as the callback.
 */
package qq.abc4apps.esvaudio;

/**
 * Receives a track-info lookup result, which may be null.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
