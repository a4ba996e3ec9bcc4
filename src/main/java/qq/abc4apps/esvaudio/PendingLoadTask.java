/*
 * Subclasses supply doInBackground, which produces the TrackInfo, and the base's onPostExecute
 * forwards it to the events; readMetadata is a shared helper for reading tags from media.
 */
package qq.abc4apps.esvaudio;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info loaders: reads a TrackInfo in the background and hands it to the
 * PendingLoadEvents given to the constructor, unless the task was cancelled.
 *
 * @param <Params> the source type passed to execute
 */
public abstract class PendingLoadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
    private final PendingLoadEvents events;

    /**
     * Null is workable only for a subclass that overrides onPostExecute, as ItemLoadTask does;
     * otherwise onFinish is called on null.
     */
    protected PendingLoadTask(PendingLoadEvents events) {
        this.events = events;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        events.onFinish(info);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, then
     * releases it.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) throws IOException {
        TrackInfo info = new TrackInfo();
        // Tags the source lacks come back null.
        try {
            info.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } finally {
            // Release runs even when extraction throws, so the retriever is freed on every path.
            retriever.release();
        }
        return info;
    }
}
