package qq.abc4apps.esvaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback through the screens, with the service run as the host would run it (Host) and
 * ShadowMediaPlayer as the media engine: every source lasts DURATION ms and prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final int DURATION = 5000;
    private static final String EXTRA = "qq.abc4apps.esvaudio.extra.";

    private final List<String> events = new ArrayList<>();
    private boolean failing;
    private int players;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            if (failing) {
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);
        Host.bindAll();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("qq.abc4apps.esvaudio.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA + "STATE");
                for (String key : new String[] {"SEEK_POSITION", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (value == null && intent.hasExtra(EXTRA + key)) {
                        value = intent.getExtras().get(EXTRA + key);
                    }
                }
                events.add(intent.getAction().substring(31) + (value != null ? " " + value : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Host.settle();
        return controller;
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private static View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private static void tap(Activity screen, int position) {
        row(screen, position).performClick();
        Host.settle();
    }

    private static void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.settle();
    }

    private static int playingIndex() {
        return service().isPlaying() ? service().getPlaylist().getCurrentIndex() : -1;
    }

    // Job 1: a tap plays the track; the screen shows its title, length, progress and Pause.
    @Test
    public void tapPlaysTrack() {
        Activity screen = open(Audio345466.class).get();
        tap(screen, 1);
        assertEquals(1, playingIndex());
        assertEquals("Tone C", service().getCurrentItem().title);
        assertEquals(List.of("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Tone C", "TRACK_CHANGED",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), events);
        assertEquals("Tone C", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        advance(2100);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertTrue(row(screen, 1).isActivated());
        assertFalse(row(screen, 0).isActivated());
    }

    // Job 1 on the other screen, whose list the manager expands from an M3U in the assets.
    @Test
    public void tapPlaysExpandedTrackOnOtherScreen() {
        Activity screen = open(Audio345472.class).get();
        tap(screen, 0);
        assertEquals(0, playingIndex());
        assertEquals("Tone G", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_total));
    }

    // Job 2: Pause blinks the current time; Play resumes at the same position.
    @Test
    public void pauseThenPlayResumes() {
        Activity screen = open(Audio345466.class).get();
        tap(screen, 0);
        advance(1500);
        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        int position = service().getCurrentPosition();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        advance(600);
        int first = time.getVisibility();
        advance(500);
        assertTrue(first != time.getVisibility());
        assertEquals(position, service().getCurrentPosition());
        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(service().getCurrentPosition() - position < 100);
        advance(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    // Job 3: Stop from the options menu.
    @Test
    public void stopResetsControls() {
        Activity screen = open(Audio345466.class).get();
        tap(screen, 0);
        advance(2100);
        menu(screen, R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // Job 4: Next and Previous go to the service playing this list; otherwise they move the
    // selection; without a list they toast.
    @Test
    public void nextAndPrevious() {
        Activity screen = open(Audio345466.class).get();
        tap(screen, 0);
        click(screen, R.id.next);
        assertEquals(1, playingIndex());
        click(screen, R.id.prev);
        assertEquals(0, playingIndex());

        Playlist other = new Playlist.PlaylistBuilder(app()).build();
        other.id = "other";
        service().setPlaylist(other);
        screen.findViewById(R.id.next).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Host.settle();
        assertTrue(row(screen, 1).isActivated());

        Activity empty = Robolectric.buildActivity(Audio345472.class).setup().get();
        empty.findViewById(R.id.next).performClick();
        assertEquals(app().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    // Job 5: dragging the seek bar seeks the service.
    @Test
    public void seekBarSeeks() {
        Activity screen = open(Audio345466.class).get();
        tap(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.settle();
        assertEquals(3, service().getCurrentPosition() / 1000);
        assertEquals("0:03", text(screen, R.id.time_current));
    }

    // Job 6: the mode buttons and submenus set icons, toasts and saved modes, and the service
    // follows them on completion.
    @Test
    public void repeatAndShuffleModes() {
        Activity screen = open(Audio345466.class).get();
        tap(screen, 1);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        String[] toasts = {app().getString(R.string.repeating_current_song),
                app().getString(R.string.repeating_all_songs), app().getString(R.string.repeat_is_off)};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(modes[i].name(), settings().getString("REPEAT_MODE", null));
        }
        menu(screen, R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        advance(DURATION + 100);
        assertEquals(1, playingIndex());

        click(screen, R.id.indicator_shuffle);
        assertEquals(app().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", settings().getString("PLAYLIST_MODE", null));
    }

    private static android.content.SharedPreferences settings() {
        return app().getSharedPreferences("qq.abc4apps.esvaudio.AudioActivity", Context.MODE_PRIVATE);
    }

    // Job 7: a failing track is retried, then its error becomes the title; a cancelled retry does
    // not run.
    @Test
    public void failingTrackReportsError() {
        failing = true;
        Activity screen = open(Audio345466.class).get();
        tap(screen, 1);
        advance(200);
        assertEquals(1, service().retryCount);
        service().setResumePending(false);
        advance(3000);
        assertEquals(1, players);

        tap(screen, 1);
        advance(3000);
        assertEquals(4, players);
        assertEquals(2, service().retryCount);
        assertTrue(service().isStopped());
        String message = app().getString(R.string.problem_loading_track, "tone_c.wav");
        assertEquals("ERROR " + message, events.get(events.size() - 1));
        assertEquals(message, text(screen, R.id.track_title));
    }

    // Job 8: while playing, the service is in the foreground; its notification reopens the screen.
    @Test
    public void foregroundNotificationReopensScreen() {
        Activity screen = open(Audio345466.class).get();
        tap(screen, 0);
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertFalse(shadowOf(service()).isForegroundStopped());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(Audio345466.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        click(screen, R.id.pause);
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    // Job 9: Share from the options menu and from a row's context menu; "go to current track".
    @Test
    public void shareAndGotoCurrentTrack() {
        Activity screen = open(Audio345466.class).get();
        tap(screen, 1);
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app().getString(R.string.listening_to, "Tone C"), share.getStringExtra(Intent.EXTRA_TEXT));

        menu(screen, R.id.stop);
        menu(screen, R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone C"));

        assertTrue(row(screen, 2).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        int shareItem = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (app().getString(R.string.audio_context_menu_share).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shareItem = i;
            }
        }
        shadowOf(dialog).clickOnItem(shareItem);
        Host.settle();
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone E"));

        menu(screen, R.id.goto_current_track);
        assertEquals(app().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // Job 10: rotation keeps the status text and playback.
    @Test
    public void rotationKeepsPlayback() {
        ActivityController<Audio345466> controller = open(Audio345466.class);
        tap(controller.get(), 1);
        controller.recreate();
        Host.settle();
        assertEquals(1, playingIndex());
        assertEquals("Tone C", text(controller.get(), R.id.track_title));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
    }

    // The service's completion rules: repeat one, next, stop at the end, wrap, and shuffle order.
    @Test
    public void completionFollowsPlaylistModes() {
        assertEquals(List.of(1, 1, 1, 1), afterCompletion(Playlist.RepeatMode.ONE_TRACK,
                Playlist.ShuffleMode.SEQUENTIAL, 1));
        assertEquals(List.of(1, 2, -1, -1), afterCompletion(Playlist.RepeatMode.OFF,
                Playlist.ShuffleMode.SEQUENTIAL, 1));
        assertEquals(List.of(2, 0, 1, 2), afterCompletion(Playlist.RepeatMode.ALL_TRACKS,
                Playlist.ShuffleMode.SEQUENTIAL, 2));
        List<Integer> shuffled = afterCompletion(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, 1);
        assertEquals(Set.of(0, 1, 2), new HashSet<>(shuffled.subList(0, 3)));
        assertEquals(-1, (int) shuffled.get(3));
    }

    /** The playing index at the start and after each of three completions (-1 once stopped). */
    private List<Integer> afterCompletion(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle, int from) {
        AudioService service = service();
        service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app());
        builder.playlistId = "completion";
        Playlist playlist = builder.fromResources(app(), R.array.Audio345466_track_files,
                R.array.Audio345466_track_titles, R.array.Audio345466_track_descriptions,
                R.array.Audio345466_track_types).build();
        playlist.repeatMode = repeat;
        playlist.shuffleMode = shuffle;
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", from), 0, 2);
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            Host.idle();
            indexes.add(playingIndex());
            advance(DURATION + 10);
        }
        return indexes;
    }
}
