/*
 * IntentService that marks one record as downloaded in a cache file other than the one in use. It
 * takes the map AudioCacheService holds under the name, or else reads the saved file through
 * AudioCacheLoader.readFile, or else starts an empty map. It then updates the record and writes
 * the whole map back with AudioCacheSaver.writeFile, running in the foreground like the saver.
 */
package qq.abc4apps.esvaudio;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Stores a download that finished for a cache file other than the current one: record KEY of
 * the cache file AUDIO_CACHE_FILENAME becomes cached and DOWNLOADED, and that file is written.
 * The registered map of that name is updated if there is one, else the file itself. The result,
 * SAVED or ERROR, carries KEY, PATH and the request's AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("qq.abc4apps.esvaudio.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null) {
                // A file that cannot be parsed throws IOException and the result stays ERROR; a
                // missing file starts an empty map of default capacity.
                map = getFileStreamPath(fileName).exists() ? AudioCacheLoader.readFile(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Updating the registered map in place keeps the copy in memory in step with the file;
            // setItemStatus also tells that map's statusListener.
            map.setItemFlag(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, not just the one record.
            AudioCacheSaver.writeFile(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent done = new Intent("qq.abc4apps.esvaudio.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("qq.abc4apps.esvaudio.extra.KEY", key);
        done.putExtra("qq.abc4apps.esvaudio.extra.PATH", intent.getStringExtra("qq.abc4apps.esvaudio.extra.PATH"));
        done.putExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY",
                intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY", false));
        // The cast picks putExtra's Parcelable overload for the generic result of
        // getParcelableExtra; a missing extra is put as null.
        done.putExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
