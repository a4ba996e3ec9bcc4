/*
 * Loader step for web tracks: doInBackground opens the first URL with MediaMetadataRetriever and
 * hands it to the inherited readMetadata.
 */
package qq.abc4apps.esvaudio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a web file from its URL.
 */
public class RemoteLoadTask extends PendingLoadTask<String> {

    public RemoteLoadTask(PendingLoadEvents events) {
        super(events);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Any failure, including an empty urls array, returns the shared empty TrackInfo rather
        // than null.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The form with headers takes a URL; the one-argument form takes a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (IOException | RuntimeException e) {
            // setDataSource throws when the URL cannot be read as media.
            return TrackInfo.empty();
        }
    }
}
