/*
 * Exercises two screens and AudioService end to end under Robolectric. Each test opens a screen,
 * taps rows or clicks controls, then lets Host settle so started intents reach the service and the
 * main looper drains, and asserts on both views and service state. setUp installs a
 * ShadowMediaPlayer source description (DURATION long, optionally failing), counts created players
 * and binds the services before any screen connects; tearDown resets Host. Playback time moves
 * only when the main looper clock is advanced.
 */
package qq.abc4apps.esvaudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback through the screens, the service run as the host would run it (Host) and
 * ShadowMediaPlayer as the media engine: every source lasts DURATION ms and prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * 5000 ms appears as "0:05" in the total-time label.
     */
    private static final int DURATION = 5000;
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity screen;
    /**
     * Read inside the media info lambda each time a source is described, so setting it before
     * opening a screen makes every player created afterwards fail.
     */
    private boolean failing;
    /**
     * Counts every MediaPlayer created, retries included; JUnit makes a new test instance per
     * test, so it starts at zero.
     */
    private int players;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            if (failing) {
                // The error fires 100 ms into playback, so advancing 200 ms is enough to trigger
                // it.
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players++);
        Host.bindAll();
    }

    @After
    public void tearDown() {
        Host.reset();
    }

    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screenClass) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
        // setup() takes the activity through create, start and resume; settle then delivers
        // whatever it started.
        Host.settle();
        screen = controller.get();
        return controller;
    }

    private static void advance(long millis) {
        // idleFor moves the looper clock and runs the delayed tasks that fall due, which drives
        // playback position and timers; settle then handles the intents they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so this needs the row
        // to be on screen.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean marked(int position) {
        // Compares by identity with DEFAULT_BOLD, which is how a row is treated as marked.
        return ((TextView) row(position).findViewById(R.id.title)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int progress() {
        return ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.settle();
    }

    private void tap(int position) {
        row(position).performClick();
        Host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.settle();
    }

    private void toast(int id) {
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private static int playingIndex() {
        // Gives -1 whenever the service is not playing, whether it is paused or stopped.
        return service().isPlaying() ? service().getPlaylist().getCurrentIndex() : -1;
    }

    // Jobs 1 and 8: a tap plays the track; the screen shows its title, length, progress, Pause and
    // the marked row; the service is in the foreground with a notification that reopens the
    // screen. The other screen's list is expanded by its manager from an M3U.
    @Test
    public void tapPlaysTrack() {
        open(Audio345466.class);
        tap(1);
        // The foreground notification's content PendingIntent is unwrapped to the Intent it would
        // launch.
        Intent reopen = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio345466.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(visible(R.id.pause));
        // After 2100 ms the position passes 2000, shown as "0:02" in whole seconds.
        advance(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(progress() >= 2000);
        assertTrue(marked(1));

        open(Audio345472.class);
        tap(0);
        assertEquals("Tone G", text(R.id.track_title));
    }

    // Jobs 2, 5 and 3: Pause blinks the current time and leaves the foreground; Play resumes at the
    // same position; the seek bar seeks the service; Stop resets the controls.
    @Test
    public void pauseSeekAndStop() {
        open(Audio345466.class);
        tap(0);
        advance(1500);
        click(R.id.pause);
        assertTrue(shadowOf(service()).isForegroundStopped());
        int position = service().getCurrentPosition();
        assertTrue(visible(R.id.play));
        // The two samples 500 ms apart must differ, which shows the current-time label toggles
        // while paused.
        advance(600);
        boolean shown = visible(R.id.time_current);
        advance(500);
        assertNotEquals(shown, visible(R.id.time_current));
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Resuming must continue within 100 ms of the paused position rather than restart.
        assertTrue(service().getCurrentPosition() - position < 100);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, so the screen treats it as a user
        // seek; 3000 ms gives 3 whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.settle();
        assertEquals(3, service().getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(0, progress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    // Job 4: Next and Previous go to the service playing this list; otherwise they move the
    // selection; without a list they toast.
    @Test
    public void nextAndPrevious() {
        open(Audio345466.class);
        tap(0);
        click(R.id.next);
        assertEquals(1, playingIndex());
        click(R.id.prev);
        assertEquals(0, playingIndex());

        // The service now plays a list whose id differs from this screen's, so Next must move the
        // selection instead of starting the service; no started intent is queued before settling.
        Playlist other = new Playlist.PlaylistBuilder(app).build();
        other.id = "other";
        service().setPlaylist(other);
        screen.findViewById(R.id.next).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Host.settle();
        assertTrue(marked(1));

        // A fresh Audio345472 screen, clicked without settling, is expected to toast
        // error_no_playlist.
        Robolectric.buildActivity(Audio345472.class).setup().get().findViewById(R.id.next).performClick();
        toast(R.string.error_no_playlist);
    }

    // Job 6: the mode buttons and submenus set icons, toasts, the saved mode and the service's modes.
    @Test
    public void repeatAndShuffleModes() {
        open(Audio345466.class);
        tap(1);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            toast(toasts[i]);
            // values()[(i + 1) % 3] walks indexes 1, 2, 0, so the cycle begins from the first
            // declared mode.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], service().getRepeatMode());
        }
        menu(R.id.repeat_mode_single);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The mode is saved by its enum name under REPEAT_MODE in that preferences file.
        assertEquals("ONE_TRACK", app.getSharedPreferences("qq.abc4apps.esvaudio.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        toast(R.string.audio_shuffle_is_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    // Job 7: a failing track is retried, then its ERROR becomes the title; a cancelled retry does
    // not run.
    @Test
    public void failingTrackReportsError() {
        failing = true;
        open(Audio345466.class);
        tap(1);
        advance(200);
        // After 200 ms the first error has fired and one retry is counted.
        assertEquals(1, service().retryCount);
        // Cancelling the pending resume means advancing 3000 ms creates no further player: the
        // count stays at the first one.
        service().setResumePending(false);
        advance(3000);
        assertEquals(1, players);

        tap(1);
        advance(3000);
        // Four players in all: the two taps' players plus two retries for the second tap. The
        // service then stops and the title shows the loading error with the file name.
        assertEquals(4, players);
        assertTrue(service().isStopped());
        assertEquals(app.getString(R.string.problem_loading_track, "tone_c.wav"), text(R.id.track_title));
    }

    // Job 9: Share from the options menu and from a row's context menu; "go to current track".
    @Test
    public void shareAndGotoCurrentTrack() {
        open(Audio345466.class);
        tap(1);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone C"), share.getStringExtra(Intent.EXTRA_TEXT));

        // Share chosen from row 2's context menu must carry that row's title.
        TrackInfoTest.pick(screen, 2, R.string.audio_context_menu_share);
        Host.settle();
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Tone E"));

        menu(R.id.stop);
        // Go to current track after Stop has no track to go to, so it toasts.
        menu(R.id.goto_current_track);
        toast(R.string.no_current_track);
    }

    // Job 10: rotation keeps the status text and playback.
    @Test
    public void rotationKeepsPlayback() {
        ActivityController<? extends Activity> controller = open(Audio345466.class);
        tap(1);
        // Only the activity is recreated; the service instance stays in Host's map, so playback
        // and the status text must come back from it.
        screen = controller.recreate().get();
        Host.settle();
        assertEquals(1, playingIndex());
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
    }

    // The service's completion rules: repeat one, next then stop at the end, wrap, shuffle order.
    @Test
    public void completionFollowsPlaylistModes() {
        open(Audio345466.class);
        // Repeat one stays on row 1. OFF plays 1 then 2, then stops, giving -1 twice. ALL wraps 1,
        // 2, 0, 1. Shuffle with OFF visits each of the three rows once, then stops.
        assertEquals(List.of(1, 1, 1, 1), afterCompletion(Playlist.RepeatMode.ONE_TRACK, false));
        assertEquals(List.of(1, 2, -1, -1), afterCompletion(Playlist.RepeatMode.OFF, false));
        assertEquals(List.of(1, 2, 0, 1), afterCompletion(Playlist.RepeatMode.ALL_TRACKS, false));
        List<Integer> shuffled = afterCompletion(Playlist.RepeatMode.OFF, true);
        assertEquals(Set.of(0, 1, 2), new HashSet<>(shuffled.subList(0, 3)));
        assertEquals(-1, (int) shuffled.get(3));
    }

    /** The playing index from a tap on row 1 and after each of three completions (-1 once stopped). */
    private List<Integer> afterCompletion(Playlist.RepeatMode repeat, boolean shuffle) {
        // Stopping first clears the previous run's playback; the modes are then written straight
        // into the service's playlist fields.
        menu(R.id.stop);
        service().getPlaylist().repeatMode = repeat;
        service().getPlaylist().shuffleMode = shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        tap(1);
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            indexes.add(playingIndex());
            // Advancing 10 ms past the track's length makes its completion fire before the next
            // sample.
            advance(DURATION + 10);
        }
        return indexes;
    }
}
