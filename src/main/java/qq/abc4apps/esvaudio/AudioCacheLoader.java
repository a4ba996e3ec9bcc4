/*
 * IntentService that loads a saved cache map on its worker thread. The file is parsed by
 * AudioCacheMap.readFrom, and the map is registered with AudioCacheService under the same name, so
 * the saver and updater can find it. The outcome is a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, so receivers filter on the full action string.
 */
package qq.abc4apps.esvaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR. Requests run one at a time in arrival order,
 * and every result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Shared with AudioCacheUpdater; the stream is closed even when parsing throws.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            return AudioCacheMap.readFrom(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
        String result;
        // A missing file gets its own result, so receivers can tell an absent file from one that
        // failed to read.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(fileName, readFile(this, fileName));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("qq.abc4apps.esvaudio.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is only carried through, as false when the request lacked it; this
        // service does not act on it.
        done.putExtra("qq.abc4apps.esvaudio.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
