package qq.abc4apps.esvaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qq.abc4apps.esvaudio.Playlist.RepeatMode;
import qq.abc4apps.esvaudio.Playlist.ShuffleMode;

/** The playlist jobs of both screens, joined as the app joins them (the test plays the host). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    private static final String PM = "qq.abc4apps.esvaudio.Audio345472.PlaylistManager.";
    private static final String FILE = "Audio345472_playlist.json";
    private final List<String> events = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.STATUS");
                events.add(intent.getAction().substring(PM.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        Host.bindAll();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Host.settle();
        return controller;
    }

    private void close(ActivityController<?> controller) {
        controller.pause().stop().destroy();
        Host.settle();
        events.clear();
    }

    private static List<String> rows(Activity screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(adapter.getItem(i).title + " / " + adapter.getItem(i).description);
        }
        return rows;
    }

    private static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private String text(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    @Test
    public void plainScreenListsItsArraysAtOnce() {
        Activity screen = open(Audio345466.class).get();
        String[] titles = app.getResources().getStringArray(R.array.Audio345466_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio345466_track_descriptions);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            expected.add(titles[i] + " / " + descriptions[i]);
        }
        assertEquals(expected, rows(screen));
        assertNull("no refresh for a plain playlist", refreshItem(screen));
    }

    @Test
    public void expandableScreenExpandsSavesAndLoadsWhileFresh() throws Exception {
        ActivityController<Audio345472> first = open(Audio345472.class);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        String m3u = app.getResources().getStringArray(R.array.Audio345472_track_files)[0];
        String description = app.getResources().getStringArray(R.array.Audio345472_track_descriptions)[0];
        List<String> expected = new ArrayList<>();
        for (String line : text(app.getAssets().open(m3u)).split("\n")) {
            if (line.startsWith("#EXTINF")) {
                expected.add(line.substring(line.indexOf(',') + 1).trim() + " / " + description);
            }
        }
        assertFalse(expected.isEmpty());
        assertEquals(expected, rows(first.get()));
        JSONObject saved = new JSONObject(text(app.openFileInput(FILE)));
        assertTrue(System.currentTimeMillis() - saved.getLong("savedAtMillis") < 60000);
        close(first);

        ActivityController<Audio345472> second = open(Audio345472.class);
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        assertEquals(expected, rows(second.get()));
        // The saved list still names its screen, which the playback notification reopens.
        assertEquals(Audio345472.class.getName(), Audio345472_PlaylistManager.getCurrentPlaylist().className);
        close(second);

        saved = new JSONObject(text(app.openFileInput(FILE)));
        saved.put("savedAtMillis", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(saved.toString().getBytes("UTF-8"));
        }
        Activity third = open(Audio345472.class).get();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(expected, rows(third));
    }

    @Test
    public void expansionHandsTheExpandedListToTheService() {
        AudioService service = Host.service(AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "expanding";
        Playlist template = builder.build();
        service.setPlaylist(template);
        Audio345472_PlaylistManager.setCurrentPlaylist(template);
        String x = "qq.abc4apps.esvaudio.PlaylistManager.extra.";
        app.startService(new Intent(PM + "action.EXPAND", null, app, Audio345472_PlaylistManager.class)
                .putExtra(x + "FILES_RES_ID", R.array.Audio345472_track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.Audio345472_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio345472_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio345472_track_types));
        Host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), events);
        assertSame(Audio345472_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void refreshShowsProgressUntilExpanded() {
        Activity screen = open(Audio345472.class).get();
        MenuItem refresh = refreshItem(screen);
        events.clear();
        screen.onOptionsItemSelected(refresh);
        assertTrue("progress shown", refresh.isActionViewExpanded());
        Host.settle();
        assertTrue(events.contains("PLAYLIST_EXPANDED"));
        assertFalse("progress hidden", refresh.isActionViewExpanded());
    }

    @Test
    public void restartExpandsAfterExpandedAndLoadsAfterSaved() {
        ActivityController<Audio345472> screen = open(Audio345472.class);
        screen.pause().stop();
        Host.settle();
        events.clear();
        screen.restart().resume();
        Host.settle();
        assertTrue("SAVED loads", events.contains("PLAYLIST_LOADED"));
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        screen.pause().stop();
        Host.settle();
        app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDED").commit();
        events.clear();
        screen.restart().resume();
        Host.settle();
        assertTrue("EXPANDED expands", events.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void repeatAndShuffleModesPersistByName() {
        SharedPreferences settings = app.getSharedPreferences("qq.abc4apps.esvaudio.AudioActivity",
                Context.MODE_PRIVATE);
        settings.edit().putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Activity screen = open(Audio345472.class).get();
        Playlist shown = Audio345472_PlaylistManager.getCurrentPlaylist();
        assertEquals(RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, shown.shuffleMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(RepeatMode.OFF, shown.repeatMode);
        assertEquals("OFF", settings.getString("REPEAT_MODE", null));
    }
}
