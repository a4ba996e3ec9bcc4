package qq.abc4apps.esvaudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static qq.abc4apps.esvaudio.TrackInfoTest.*;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

/** Setting a track as a system sound from a row's context menu on both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String SERVICE = "qq.abc4apps.esvaudio.SetRingtoneService.";
    private final List<String> results = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake MediaStore refuses the DATA column set by apps targeting API 28; with no
        // provider the resolver records the insert instead.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        server = serve();
        server.createContext("/song.wav", exchange -> {
            exchange.sendResponseHeaders(200, 9);
            exchange.getResponseBody().write("web song!".getBytes());
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        Host.reset();
    }

    private Activity screen(Class<? extends Activity> screen) throws Exception {
        Activity activity = open(screen).get();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
        return activity;
    }

    /** Delivers the started services; the sound broadcasts that follow, if any. */
    private String delivered() {
        Host.settle();
        String sent = String.join(",", results);
        results.clear();
        return sent;
    }

    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static int pendingRequest(Activity screen) throws Exception {
        return (int) field(screen, screen instanceof Audio345466 ? "pendingRequestCode" : "pendingPermissionType");
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickOk() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Host.idle();
    }

    // Job 1: with both grants, each kind of sound is copied to its public folder, added to
    // MediaStore as that kind and made the default: assets on one screen, a web file on the other.
    @Test
    public void bothGrantsSetTheSound() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        int[] menu = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int k = 0; k < 3; k++) {
            Activity screen = screen(SCREENS.get(k % 2));
            AudioItem item = item(screen, 0);
            byte[] expected = ByteStreams.toByteArray(app.getAssets().open(item.uri));
            if (k == 1) {
                item.trackType = AudioItem.TrackType.WEB_FILE;
                item.uri = url(server, "/song.wav");
                expected = "web song!".getBytes();
            }
            pick(screen, 0, menu[k]);
            assertEquals("RINGTONE_SET", delivered());
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[k]),
                    item.uri.substring(item.uri.lastIndexOf('/') + 1));
            assertArrayEquals(expected, Files.readAllBytes(copy.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(app.getContentResolver()).getInsertStatements();
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            for (int f = 0; f < 3; f++) {
                assertEquals(f == k, values.getAsBoolean(flags[f]));
            }
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, types[k]).toString()
                    .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        }
    }

    // Job 2: without write settings, the rationale, then the settings screen (request 50);
    // back granted goes on to the storage request, back not granted drops the request.
    @Test
    public void writeSettingsRationaleThenStorage() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = screen(screenClass);
            ShadowActivity shadow = shadowOf(screen);
            for (boolean granted : new boolean[] {true, false}) {
                canWrite(false);
                pick(screen, 0, R.string.audio_context_menu_notification_sound);
                assertEquals(s(R.string.write_settings_permission_request), message());
                clickOk();
                ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
                assertEquals(50, settings.requestCode);
                canWrite(granted);
                shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
                if (granted) {
                    assertArrayEquals(new String[] {STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
                } else {
                    assertEquals(-1, pendingRequest(screen));
                }
            }
            assertEquals("", delivered());
        }
    }

    // Job 3: without storage, the system request; after a denial, the rationale first; a denial
    // or a cancel clears the pending request, a grant starts the service.
    @Test
    public void storageRequestRationaleAndDenial() throws Exception {
        canWrite(true);
        for (Class<? extends Activity> screenClass : SCREENS) {
            shadowOf(app).denyPermissions(STORAGE);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            Activity screen = screen(screenClass);
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
            answer(screen, PackageManager.PERMISSION_DENIED);
            assertEquals(-1, pendingRequest(screen));

            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals(s(R.string.file_save_permission_request), message());
            ShadowDialog.getLatestDialog().cancel();
            Host.idle();
            assertEquals(-1, pendingRequest(screen));

            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            clickOk();
            shadowOf(app).grantPermissions(STORAGE);
            answer(screen, PackageManager.PERMISSION_GRANTED);
            assertEquals("RINGTONE_SET", delivered());
        }
    }

    /** Answers the alarm sound's storage request (3) as the platform does, through the result dispatch. */
    private static void answer(Activity screen, int result) {
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", 3,
                Activity.RESULT_OK, data);
    }

    // Job 4: refusals: Ringtone without a phone radio, a live stream, no external storage.
    @Test
    public void refusals() throws Exception {
        canWrite(true);
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = screen(screenClass);
            assertEquals(-1, find(screen, 0, R.string.audio_context_menu_ringtone));
            screen.onContextItemSelected(new RoboMenu(screen).add(1, 0, 0, "Ringtone"));
            assertEquals(s(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

            item(screen, 1).trackType = AudioItem.TrackType.LIVE_STREAM;
            pick(screen, 1, R.string.audio_context_menu_notification_sound);
            assertEquals(s(R.string.unable_to_set_live_stream, s(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
            pick(screen, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals(s(R.string.unable_to_set_no_external_storage, s(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            assertEquals("", delivered());
        }
    }

    // The service's error path: a web file that cannot be read broadcasts ERROR and sets nothing.
    @Test
    public void unreadableTrackBroadcastsError() throws Exception {
        screen(Audio345466.class);
        AudioItem item = new AudioItem(url(server, "/gone.wav"), "Gone", "", AudioItem.TrackType.WEB_FILE);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("ERROR", delivered());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
