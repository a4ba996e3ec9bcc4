/*
 * Receives PendingLoadTask results on the main thread through onPostExecute.
 */
package qq.abc4apps.esvaudio;

/**
 * Told when a PendingLoadTask finishes; TrackInfo.empty() when nothing could be read. Not called
 * for a cancelled task.
 */
public interface PendingLoadEvents {
    void onFinish(TrackInfo info);
}
