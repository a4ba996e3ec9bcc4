/*
 * IntentService that persists a registered cache map. Each request names a file. The map
 * AudioCacheService holds under that name is serialized by AudioCacheMap.writeTo into the app's
 * private file of the same name, and the result is broadcast locally. workNotification and
 * writeFile are shared with AudioCacheUpdater, which runs in the foreground the same way.
 */
package qq.abc4apps.esvaudio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The quiet notification the saver and updater show while they work. */
    static Notification workNotification(Context context) {
        // Built for the audio_cache channel; setOnlyAlertOnce keeps repeated starts from alerting
        // again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file; the stream is closed in every
        // case.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(NOTIFICATION_ID, workNotification(this));
        // The super call queues the intent for onHandleIntent on the worker thread; IntentService
        // stops itself when its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        // ERROR stays when no map is registered under the name, as well as when the write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                writeFile(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent done = new Intent("qq.abc4apps.esvaudio.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's result, only FILENAME is echoed.
        done.putExtra("qq.abc4apps.esvaudio.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
