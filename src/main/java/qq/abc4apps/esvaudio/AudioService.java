/*
 * Plays one playlist at a time through a single MediaPlayer. Commands arrive as start intents;
 * startTrack and preparePlayer load the playlist's current item; the MediaPlayer callbacks move
 * playback on, retry a failing track or stop. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it; track, text, position and error changes are
 * broadcast as well. Bound screens read state through the package-private getters, and the static
 * instance lets the playlist managers swap in a reloaded list. Commands, player callbacks, retries
 * and playlist swaps all run on the main thread.
 */
package qq.abc4apps.esvaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays the items of its playlist with MediaPlayer. Screens bind it
 * to read its state and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports
 * back through local broadcasts and stays in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Stopped, Paused
    }

    private static final String ACTION_PREFIX = "qq.abc4apps.esvaudio.audio.action.";
    private static final String EXTRA_PREFIX = "qq.abc4apps.esvaudio.extra.";
    private static final String BROADCAST_PREFIX = "qq.abc4apps.esvaudio.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * A failing track is prepared again this many times, RETRY_DELAY_MS apart, before the error
     * is reported.
     */
    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MS = 1000;

    /**
     * The running instance, for the playlist managers' static hooks. Set and cleared on the main
     * thread.
     */
    private static volatile AudioService instance;

    /**
     * Retries of the current track so far; the screens reset it before each command.
     */
    int retryCount;

    /**
     * Bound to the main looper, so retries run on the same thread as commands and MediaPlayer
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            preparePlayer();
        }
    };

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so playlist swaps posted afterwards find no service. Any queued retry is
        // then cancelled before the player is released.
        instance = null;
        setResumePending(false);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, through which screens reach the
        // getters.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, gives a null action that matches no command, so
        // nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A missing TRACK_INDEX gives -1, which play turns into the first track.
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // NEXT and PREVIOUS start a track only when the playlist reports that it moved;
            // otherwise nothing changes here.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        }
        // With START_NOT_STICKY, a killed service is not recreated until the next command arrives.
        return Service.START_NOT_STICKY;
    }

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    /**
     * A loaded playlist replaces a same-id list held by the running service. Called on the
     * manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            // The identity check skips a list the service already holds, and isSameAs limits the
            // swap to the same playlist.
            if (service != null && service.playlist != loaded && loaded.isSameAs(service.playlist)) {
                service.takePlaylist(loaded);
            }
        });
    }

    /**
     * An expanded playlist replaces a same-id list held by the running service, as a loaded one
     * does. Called on the manager's worker thread.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * The loaded list keeps the playing track, the modes and the state of the one it replaces.
     */
    private void takePlaylist(Playlist loaded) {
        if (currentItem != null) {
            // The playing track is found again by uri; if it is gone from the new list, that
            // list's own index stays.
            int index = loaded.indexOfUri(currentItem.uri);
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
        }
        // Here playlist is still the old list; it is replaced last, after its modes have been
        // copied.
        loaded.repeatMode = playlist.repeatMode;
        loaded.shuffleMode = playlist.shuffleMode;
        loaded.playbackState = state;
        playlist = loaded;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Schedules (true) the retry of a failing track RETRY_DELAY_MS later, or cancels it (false).
     */
    void setResumePending(boolean pending) {
        // Removing first means at most one retry is ever queued.
        handler.removeCallbacks(retryRunnable);
        if (pending) {
            handler.postDelayed(retryRunnable, RETRY_DELAY_MS);
        }
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is loaded once prepared, while it plays or is paused.
     */
    boolean isTrackLoaded() {
        // Preparing is excluded because MediaPlayer does not report position or duration before it
        // is prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /**
     * Anything but a bundled asset is streamed from its URL.
     */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the position in ms, or -1 when no track is loaded
     */
    int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length in ms, or -1 when unknown (no track, or a live stream)
     */
    int getDuration() {
        int duration = isTrackLoaded() ? player.getDuration() : -1;
        // 0 and negative values both become -1, so callers test one sentinel.
        return duration > 0 ? duration : -1;
    }

    void seekTo(int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index (the first one if invalid). The loaded track resumes when paused and
     * goes on when already playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: play(-1), or an index past the end, plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // For the same track on an existing player, Paused resumes, Preparing or Playing is left
        // alone, and only Stopped loads it again.
        if (player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                // Resumes as a prepared track starts.
                onPrepared(player);
                return;
            }
            if (state != PlaybackState.Stopped) {
                return;
            }
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Loads the playlist's current item.
     */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // A retry queued for the previous track is cancelled and the count reset, so it cannot
        // prepare the new item early or use up its retries.
        setResumePending(false);
        retryCount = 0;
        currentItem = item;
        // A null or empty title falls back to the uri.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Broadcasts go out in this order: state, then text, then TRACK_CHANGED.
        setState(PlaybackState.Preparing);
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        preparePlayer();
    }

    private void preparePlayer() {
        // Each attempt uses a fresh player; the old one, failed or not, is released first.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Bundled tracks are under assets/[folder/]uri.
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open the asset music/a.mp3; with no
                // folder the uri alone is the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // it is closed before preparing.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures go through onError, so they are retried like playback errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Also reached to resume from Paused, where start continues from the paused position.
        mp.start();
        setState(PlaybackState.Playing);
        broadcastPosition(mp.getCurrentPosition());
        // Called on every start and every resume, so the service goes back into the foreground,
        // with fresh text, after pause took it out.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track; without one playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    /**
     * The track is prepared again after a delay until MAX_RETRIES; then playback stops and the
     * error is broadcast.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The failed player is released before a retry builds a new one.
        releasePlayer();
        // With MAX_RETRIES at 2 a track gets three attempts: counts 0 and 1 each schedule a retry,
        // and the third failure stops playback.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            setState(PlaybackState.Preparing);
            setResumePending(true);
        } else {
            stop();
            Intent errorIntent = new Intent(BROADCAST_PREFIX + "ERROR");
            errorIntent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                    getString(R.string.problem_loading_track, currentItem.uri));
            broadcastManager.sendBroadcast(errorIntent);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; in any other state the command does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
            // false keeps the notification showing while the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        setResumePending(false);
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // stopSelf ends the started service, which stays alive while screens are still bound.
        stopSelf();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so whoever holds it reads the current state.
            playlist.playbackState = newState;
        }
        Intent stateIntent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        stateIntent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        broadcastManager.sendBroadcast(stateIntent);
    }

    private void broadcastPosition(int ms) {
        Intent positionIntent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        positionIntent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
        broadcastManager.sendBroadcast(positionIntent);
    }

    /**
     * The notification's tap reopens the playlist's screen.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null ? playlist.name : null);
        if (playlist != null) {
            // The playlist's className names the screen to open, and the fromNotification extra
            // tells that screen where the tap came from.
            Intent screenIntent = new Intent().setClassName(this, playlist.className);
            screenIntent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, 0));
        }
        return builder.build();
    }
}
