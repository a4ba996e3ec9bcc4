/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the track, audio folder
 * and sound type from extras, picks the public folder for the type and copies the track there. It
 * then inserts a MediaStore audio row flagged for that type and makes the new row the type's
 * default. The outcome starts as ERROR and becomes RINGTONE_SET only once the insert returns a
 * URI, so a thrown exception and a null insert result both end in the error broadcast.
 */
package qq.abc4apps.esvaudio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (an asset under
 * "[AUDIO_FOLDER/]uri", or a web file) is copied into the public Ringtones, Notifications or
 * Alarms folder and added to MediaStore as that kind of sound. Broadcasts RINGTONE_SET when done,
 * ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "qq.abc4apps.esvaudio.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "qq.abc4apps.esvaudio.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "qq.abc4apps.esvaudio.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "qq.abc4apps.esvaudio.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "qq.abc4apps.esvaudio.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_ERROR;
        try {
            // Any type other than alarm or notification goes to the Ringtones folder, not just
            // TYPE_RINGTONE; such a value also leaves all three IS_ flags below false.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The file keeps the uri's last path segment, so two tracks with the same file name
            // overwrite each other; a uri with no path gives a null name, and the File
            // constructor's NullPointerException ends in ERROR.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copy(item, folder, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the file extension alone.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies an asset, or a web file over http, to the given file.
     */
    private void copy(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            // Without a folder the uri is the whole asset path; with one, folder "audio" and uri
            // "a.mp3" open "audio/a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            in = new URL(item.uri).openStream();
        }
        // The stream is opened before the try but named first among its resources, so it is closed
        // even when creating the output file throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
