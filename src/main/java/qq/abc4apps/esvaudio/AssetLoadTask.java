/*
 * Background load step for a bundled asset. The first descriptor passed to execute is handed to a
 * MediaMetadataRetriever and read by the base class's readMetadata. The descriptor is closed in
 * every case, and unreadable media yield TrackInfo.empty() instead of an error.
 */
package qq.abc4apps.esvaudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a bundled asset from its file descriptor, which it closes.
 */
public class AssetLoadTask extends PendingLoadTask<AssetFileDescriptor> {

    public AssetLoadTask(PendingLoadEvents events) {
        super(events);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (IOException | RuntimeException e) {
            // setDataSource throws when the file cannot be read as media.
            return TrackInfo.empty();
        } finally {
            // Closing is this task's job, so the caller must not use the descriptor after execute.
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
