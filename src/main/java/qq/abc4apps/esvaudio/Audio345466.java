package qq.abc4apps.esvaudio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import qq.abc4apps.esvaudio.AudioService.PlaybackState;
import qq.abc4apps.esvaudio.CacheItem.CacheState;
import qq.abc4apps.esvaudio.Playlist.AdvanceReason;
import qq.abc4apps.esvaudio.Playlist.PlaylistExpansion;
import qq.abc4apps.esvaudio.Playlist.RepeatMode;
import qq.abc4apps.esvaudio.Playlist.ShuffleMode;

/**
 * The activity is its own click listener for every control button and the item-click and
 * context-menu listener handed to PlaylistAdapter in refreshAdapter, so one instance routes all
 * user actions through onClick, onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings("unused")
public class Audio345466 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. DIALOG_GETTING_TRACK_INFO is
     * the indeterminate progress dialog shown while a lookup task runs; DIALOG_TRACK_INFO shows
     * the collected details once showTrackInfo has filled the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean debugEnabled = true;

    /**
     * Checks whether a parent activity is reachable.
     *
     * @see #isParentReachable()
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The swatch color applied to the music controls.
     */
    private int swatchColor;

    /**
     * -1 means the theme index has not been resolved yet; onCreate fills it from
     * AppUtils.getThemeIndex, and it is later passed to AppUtils.getAppName to build the fallback
     * share text.
     */
    int themeIndex = -1;

    /**
     * The title of the currently playing track, or another status string.
     */
    private String statusText;

    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm) and track index remembered while
     * the user is away in a permission dialog or the system settings screen. -1 in both means
     * nothing is pending; each path that completes, declines or cancels a request sets both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so rapid mode changes replace the text of a single toast
     * instead of queuing a new toast for each tap.
     */
    private Toast toast = null;

    /**
     * Both colors are recomputed by applyThemeColors. The default color tints the play, pause,
     * previous and next buttons and the title and time texts; the active color tints the shuffle
     * and repeat indicators and is reapplied to them when their mode is off.
     */
    private int defaultIconColor = 0xdfffffff;
    private int activeIconColor = 0xdfffffff;

    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected; onStop
     * unbinds the cache connection only while this is true.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceReference; the cast assumes the
            // cache service's binder is a ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The current cache file is selected before the activity-specific file is merged and
            // deleted, and the sync task is started only after both calls, so it works on the
            // combined cache data.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio345466_cache.dat");
            // A fresh task is built for each connection. Its activity field must be set before
            // execute, because doInBackground reaches the playlist and both services only through
            // that field. onStop cancels the task.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio345466.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioCacheService keeps its last reference.
            cacheBound = false;
            metadataTask = null;
        }
    };
    /**
     * The running cache reconciliation task, or null once onStop has cancelled it.
     */
    private CacheSyncTask cacheTask;


    /**
     * Track info dialog view.
     */
    private View trackInfoView;

    /**
     * Is the track info dialog showing?
     */
    boolean showingTrackInfo;

    /**
     * Track info dialog scroll position.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog: written by showTrackInfo, shown by updateTrackInfoViews,
     * cleared by resetTrackInfo and carried through onSaveInstanceState. A null or empty field
     * hides its whole section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the track whose info is being looked up; it must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the lookup.
     * pendingTask is that lookup, cancelled on destroy, on dialog cancel and by
     * dismissTrackInfoTask.
     */
    AudioItem pendingItem;
    PendingLoadTask pendingTask;
    /**
     * Compared by isNewSource: a live stream whose uri equals this value skips the network lookup
     * and shows empty info at once. The value is saved and restored with the instance state.
     */
    volatile String lastFailedUrl;

    /**
     * Is the playlist expandable?
     *
     * @see #onCreate(android.os.Bundle)
     * @see #onRestart()
     * @see #onSaveInstanceState(android.os.Bundle)
     */
    private boolean playlistExpandable;

    /**
     * Start playback as soon as the playlist service is bound.
     */
    private boolean autoPlayPending;

    /**
     * Has the onRetainCustomNonConfigurationInstance method been called?
     */
    private boolean retainingInstance;

    /**
     * The RecyclerView.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;


    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; showRefreshAction falls back
     * to setting progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Should the refresh action show the corresponding animation as soon as it is ready?
     */
    private boolean progressWhenReady;

    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists and it is restored from saved state.
     */
    private boolean needRefresh;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only while both are false, and onStop unbinds when either is true, so
     * a binding still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The current playlist.
     *
     * @see PlaylistAdapter
     */
    private Playlist playlist;
    /**
     * Feature switches for the track context menu: each gates both the entry added in
     * onCreateItemContextMenu and its handling in onContextItemSelected, while shareVisible
     * decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private CacheControl metadataTask;
    /**
     * Views found lazily with findViewById. onStop nulls seekBar and titleView, so they are looked
     * up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView totalTimeView;
    /**
     * Flipped on each blinker tick to alternate the current-time text while paused.
     */
    private boolean blinkVisible = false;

    /**
     * The AudioService object.
     */
    private AudioService audioService;
    /**
     * Null until the cache connection arrives; download and delete actions fall back to starting
     * AudioCacheService with an explicit Intent while it is null.
     */
    private AudioCacheService audioCacheService;

    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity, on the thread that constructs it; lookup results post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Local broadcasts stay inside the app process, so the receivers below only hear the app's own
     * services.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The index of the track to play automatically, or -1 if none was requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Turns AudioService broadcasts into UI updates for the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Any broadcast is ignored while the service is absent or playing a different
            // playlist, so another screen's playback never changes this screen's controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("qq.abc4apps.esvaudio.broadcast.STATE_CHANGED".equals(action)) {
                final String extraState = intent.getStringExtra("qq.abc4apps.esvaudio.extra.STATE");
                intent.getIntExtra("qq.abc4apps.esvaudio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so every STATE_CHANGED broadcast
                // has to carry a valid state name.
                final PlaybackState playbackState = PlaybackState.valueOf(extraState);
                switch (playbackState) {
                    // Preparing: the service's now-playing text becomes the title, the controls
                    // switch to the playing layout (updatePlayControls still checks the playlist),
                    // blinking stops and the position resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // refreshPlaybackUi reloads the duration and position and posts the one-second
                    // progress updater while the service reports playing.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so the view is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track string, which
                        // keeps that placeholder visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        // While paused the current-time label starts blinking; stopBlinking ends
                        // it on the next Preparing, Playing or Stopped state.
                        updatePlayControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                }
                // Every row is rebound after any state change so the list follows the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("qq.abc4apps.esvaudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int seekPosition = intent.getIntExtra("qq.abc4apps.esvaudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("qq.abc4apps.esvaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("qq.abc4apps.esvaudio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A non-empty text becomes ""
                // when the service is stopped and the title shows something other than no-track,
                // matching the Stopped branch above. For example, a stopped service sending "Song
                // A" while the title reads "Song B" clears the title.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else
                    if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            } else if ("qq.abc4apps.esvaudio.broadcast.TRACK_CHANGED".equals(action)) {
                // The TRACK_CHANGED action is not handled.
            } else if ("qq.abc4apps.esvaudio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("qq.abc4apps.esvaudio.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the outcome of the load, expand and save requests sent to
     * Audio345466_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionID = intent.getAction();

            if ("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionID)) {
                // Evaluated before the playlist field is replaced: true when a bound service has
                // no playlist or still holds the one this activity had, and false when no service
                // is bound. In the true case the service is handed the new playlist below.
                boolean sameFile = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, so the user's current choices override
                // whatever the loaded playlist carried.
                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                // The manager hands the result over through a static field; null means there is
                // nothing to apply and the screen is left as it is.
                Playlist loadedPlaylist = Audio345466_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The service is synchronised first, then the list, icons and saved copy
                    // follow from the new playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back through the manager, which also becomes its
                    // current playlist again.
                    savePlaylist();
                    if (sameFile) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // Mirrors onServiceConnected: a paused track of this playlist resumes blinking
                    // after the reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(actionID)) {
                // When loading yields no playlist, the screen falls back to expanding the track
                // resources, which also shows the refresh progress.
                expandPlaylist();
            } else if ("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(actionID)) {
                // Same hand-over as for PLAYLIST_LOADED, without a save here because
                // expandPlaylist asks the manager to save after expanding, and without restarting
                // the blinker.
                boolean sameFile = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                RepeatMode currentRepeatMode = getRepeatMode();
                ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio345466_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameFile) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress ends whether or not an expanded playlist was available.
                hideRefreshAction();
            } else if ("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(actionID)) {
                // Nothing to do when the playlist has been saved.
            } else if ("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.ERROR".equals(actionID)) {
                String extraStatus = intent.getStringExtra(
                        "qq.abc4apps.esvaudio.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // valueOf throws for a status name it does not know; only ERROR_EXPANDING has
                    // an effect, stopping the refresh progress.
                    switch (PlaylistStatus.valueOf(extraStatus)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the UI is refreshed from the service and a paused track of this
            // playlist resumes blinking.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // Reconciles the two playlists: an empty service takes this activity's playlist, a
            // service holding the same playlist lends its own instance so the current index and
            // shuffle order match what is playing, and a service holding another playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested track wins over the generic pending autoplay, which starts at track
                // 0; both requests are cleared so they fire only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The current-time text is toggled on each tick while paused. stopBlinking stops the
     * toggling and leaves the text visible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it; starting from false, the first
            // tick hides the label, the second shows it, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it is playing and reposts itself on the seek bar's
     * queue; the loop ends when the service stops playing, or when the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position, which is shown as
                    // 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio345466_activity_title);

        // The stub is replaced by the music controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout; if inflation returns nothing, the stub
        // is hidden.
        ViewStub trackControls = (ViewStub) findViewById(R.id.music_controls);
        if (trackControls != null) {
            trackControls.setLayoutResource(R.layout.music_controls);
            trackControls.setInflatedId(View.NO_ID);
            View layout = trackControls.inflate();
            if (layout == null) {
                trackControls.setVisibility(View.GONE);
            }
        }

        // Every control button shares this activity as its click listener and onClick tells them
        // apart by view id; buttons missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is required: it is used without null checks here and in several methods
        // below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeIndex(this);
        }

        // If the activity is being recreated, restore previous values.
        boolean retrievingInfo;
        // On recreation, the dialog, refresh and status state is restored. retrievingInfo becomes
        // true when the info dialog was showing or a lookup was pending, which selects a max age
        // of 0 for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    SavedState.SHOWING_TRACK_INFO);
            retrievingInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(
                    SavedState.LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(
                    SavedState.GETTING_TRACK_INFO);
            if (pendingItem != null) {
                retrievingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    SavedState.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                    SavedState.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                    SavedState.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                    SavedState.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    SavedState.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    SavedState.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    SavedState.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(
                    SavedState.STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(
                    SavedState.START_PROGRESS_WHEN_ACTIONBAR_READY);
            needRefresh = savedInstanceState.getBoolean(
                    SavedState.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(
                    SavedState.PLAYLIST_IS_EXPANDABLE);
        } else {
            retrievingInfo = false;
        }

        Intent initIntent = getIntent();
        if (initIntent != null) {
            // Index of the track to play once the service connects, or -1 when the Intent asks for
            // none.
            autoPlayTrack = initIntent.getIntExtra("AutoPlayTrack", -1);
            initIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already busy with this playlist, expandability is decided from
        // the track resources: expandable playlists are loaded from the saved JSON, and others are
        // built straight from the resource arrays.
        if (!Audio345466_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio345466_track_types, R.array.Audio345466_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The max age is one day, in milliseconds. While
                // retrieving track info after a recreate, 0 is passed instead.
                loadPlaylist(retrievingInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The same fixed playlist id is used by expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio345466/playlist_0";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this,
                        R.array.Audio345466_track_files,
                        R.array.Audio345466_track_titles,
                        R.array.Audio345466_track_descriptions,
                        R.array.Audio345466_track_types);
                filledBuilder.expansion = PlaylistExpansion.AUTOMATIC;
                // The modes come from the saved preferences or defaults, so a freshly built
                // playlist starts with the user's last choices.
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.className = getClass().getName();
                playlist = filledBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so the playlist stays null until PlaylistManagerReceiver
            // delivers it. On a fresh start expandability is still computed to decide whether the
            // refresh item is needed; on recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio345466_track_types, R.array.Audio345466_track_files);
                needRefresh = playlistExpandable;
            }

            // Keep showing the refresh progress while the playlist is still expanding.
            if (Audio345466_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon, or removed entirely when
        // sharing is hidden.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // :: Refresh
        if (needRefresh) {
            // A refresh that started before the menu existed (progressWhenReady) is shown as soon
            // as the item is available.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion replaces the list, and
                // expandPlaylist shows the refresh progress until the manager answers.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items count as unhandled and go to super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle mode is applied, and handled stays false so the item is also passed
                // on to super.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share: {
                // Built from what the service reports: "listening to" plus the now-playing text,
                // followed by the item's web uri when it has one. Without a loaded track, the
                // current playlist item is described instead, and an empty result falls back to
                // "listening to" plus the app name.
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stopping goes through the service's own stop action, started as an Intent.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        // Items handled here return true; all others return whatever super decides.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is stored so restoreListPosition can scroll back to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a dialog is shown. The info dialog is refilled from the fields only while
        // it is meant to be showing; the progress dialog starts the lookup for pendingItem.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                updateTrackInfoViews();
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are looked up only when their uri differs from lastFailedUrl;
                // otherwise the dialog shows the title and description without stream details.
                if (item.trackType.isLiveStream()) {
                    if (isNewSource(item.uri)) {
                        pendingItem = item;

                        ItemLoadTask itemLoadTask = new ItemLoadTask(new Audio345466TrackInfoListener(this, item));
                        pendingTask = itemLoadTask;
                        //noinspection unchecked
                        itemLoadTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Other tracks are read directly: packaged assets through an AssetLoadTask,
                    // everything else through a RemoteLoadTask, with both reporting to
                    // Audio345466TrackInfoCallback.
                    pendingItem = item;
                    PendingLoadEvents listener = new PendingLoadEvents() {
                        @Override
                        public void onFinish(final TrackInfo info) {
                            new Audio345466TrackInfoCallback(Audio345466.this, item).onTrackInfo(info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
                        pendingTask = assetLoadTask;
                        try {
                            String path = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder when one is set; folder
                            // "audio" with uri "a.mp3" opens "audio/a.mp3". This path reads
                            // playlist.folder, so it expects a playlist to be present.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            //noinspection unchecked
                            assetLoadTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // dialog removal and error toast are posted, so they run after
                            // onPrepareDialog has returned.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String errorText = getString(R.string.problem_loading_track, item.uri);
                                        Toast.makeText(Audio345466.this, errorText, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteLoadTask remoteLoadTask = new RemoteLoadTask(listener);
                        pendingTask = remoteLoadTask;
                        //noinspection unchecked
                        remoteLoadTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is closed on the next pass of the
                // message loop and a generic error is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String errorText = getString(R.string.error_getting_track_info);
                            Toast.makeText(Audio345466.this, errorText, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the track info fields.
     */
    void resetTrackInfo() {
        trackInfoTitle = null;
        trackInfoArtist = null;
        trackInfoAlbum = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
        // The scroll offset returns to the top so the next dialog does not reuse an old position.
        trackInfoScrollY = 0;
    }

    /**
     * Cancels and forgets the track info lookup, so no later result reaches the dialog.
     */
    void dismissTrackInfoTask() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields.
     */
    void updateTrackInfoViews() {
        // Does nothing until onCreateDialog has inflated trackInfoView. Each section (artist,
        // album, year, stream details, description) follows one rule: non-empty text shows its
        // heading, divider and text, while null or empty text hides all three with GONE so no
        // blank gap remains.
        if (trackInfoView != null) {
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // The title row is never hidden; a missing title shows a placeholder string.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeaderView != null) {
                    shoutcastHeaderView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeaderView != null) {
                    shoutcastHeaderView.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeaderView != null) {
                    descriptionHeaderView.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the description has been laid out,
                        // restoring the offset saved across recreation.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeaderView != null) {
                    descriptionHeaderView.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio item matching the current mode is checked, so the
        // menu follows changes made through the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int menuItemID = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(menuItemID);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Starts at the OFF item, which stays selected if the switch matches no case.
                int menuItemID = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        menuItemID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuItemID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemID = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem repeatModeItem = subMenu.findItem(menuItemID);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as denied.
        boolean permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        switch (requestCode) {
            // Codes 1 to 3 match those passed by requestStoragePermission; on a grant, the
            // remembered track is set as the matching sound.
            case 1: {
                if (permissionGranted) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (permissionGranted) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (permissionGranted) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared whether the permission was granted, denied or belonged to
        // another code.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's last recorded status
        // picks the action: EXPANDED expands again, SAVED reloads with a one-day max age, and any
        // other status changes nothing.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio345466_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundleState) {
        super.onSaveInstanceState(bundleState);

        // A pending lookup item is saved, so after recreation onCreate treats the info as still
        // being retrieved.
        if (pendingItem != null) {
            bundleState.putParcelable(SavedState.GETTING_TRACK_INFO,
                    pendingItem);
        }
        bundleState.putString(SavedState.LAST_BAD7_HTML,
                lastFailedUrl);
        bundleState.putBoolean(SavedState.SHOWING_TRACK_INFO,
                showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written, and restoring yields the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollableView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollableView != null) {
                trackInfoScrollY = scrollableView.getScrollY();
                bundleState.putInt(SavedState.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundleState.putString(SavedState.TRACK_INFO_TITLE, trackInfoTitle);
        bundleState.putString(SavedState.TRACK_INFO_ALBUM,
                trackInfoAlbum);
        bundleState.putString(SavedState.TRACK_INFO_ARTIST,
                trackInfoArtist);
        bundleState.putString(SavedState.TRACK_INFO_YEAR, trackInfoYear);
        bundleState.putString(SavedState.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundleState.putString(SavedState.TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        bundleState.putBoolean(SavedState.START_PROGRESS_WHEN_ACTIONBAR_READY,
                progressWhenReady);
        bundleState.putBoolean(SavedState.NEED_REFRESH_ACTION,
                needRefresh);
        bundleState.putBoolean(SavedState.PLAYLIST_IS_EXPANDABLE,
                playlistExpandable);
        bundleState.putString(SavedState.STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reloaded on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding; the START action carries player type
        // 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("qq.abc4apps.esvaudio.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("qq.abc4apps.esvaudio.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so onStop will not try to unbind it.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are registered only once and unregistered in onStop().
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("qq.abc4apps.esvaudio.broadcast.STATE_CHANGED");
            filter.addAction("qq.abc4apps.esvaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("qq.abc4apps.esvaudio.broadcast.POSITION_CHANGED");
            filter.addAction("qq.abc4apps.esvaudio.broadcast.TRACK_CHANGED");
            filter.addAction("qq.abc4apps.esvaudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("qq.abc4apps.esvaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("qq.abc4apps.esvaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("qq.abc4apps.esvaudio.Audio345466.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes with whatever service is available; before the connection arrives this shows
        // the no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int previousPrimaryColor) {
        // -1 means no swatch was found; the music controls keep their background and only the icon
        // colors are reapplied.
        if (color != -1) {
            swatchColor = color;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(previousPrimaryColor);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio345466_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the views are found again after a restart, and the refresh progress is
        // collapsed.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio345466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void applyThemeColors(int toolbarPrimaryColor) {
        // The default color is the supplied toolbar color or, for -1, the text color of the
        // toolbar theme; the active color is that theme's secondary text color, falling back to
        // the default color. For example, passing a previous primary color of 0xff336699 tints the
        // play button with that color.
        if (toolbarPrimaryColor == -1) {
            // No color was supplied, so take it from the toolbar theme.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, theme));
            }
        } else {
            defaultIconColor = toolbarPrimaryColor;
        }
        activeIconColor = defaultIconColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, theme),
                    defaultIconColor);
        }

        ImageView playControls = (ImageView) findViewById(R.id.play);
        if (playControls != null) {
            playControls.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControls = (ImageView) findViewById(R.id.pause);
        if (pauseControls != null) {
            pauseControls.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(defaultIconColor);
        }
        TextView trackCurrentTime = (TextView) findViewById(R.id.time_current);
        if (trackCurrentTime != null) {
            trackCurrentTime.setTextColor(defaultIconColor);
        }
        ImageView playControlsPrev = (ImageView) findViewById(R.id.prev);
        if (playControlsPrev != null) {
            playControlsPrev.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView playControlsNext = (ImageView) findViewById(R.id.next);
        if (playControlsNext != null) {
            playControlsNext.setColorFilter(defaultIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView playControlsIndicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playControlsIndicatorShuffle != null) {
            playControlsIndicatorShuffle.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView playControlsIndicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (playControlsIndicatorRepeat != null) {
            playControlsIndicatorRepeat.setColorFilter(activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView playControlsTimeTotal = (TextView) findViewById(R.id.time_total);
        if (playControlsTimeTotal != null) {
            playControlsTimeTotal.setTextColor(defaultIconColor);
        }
    }

    /**
     * Attempt to set the specified track as a system sound.
     *
     * @param track     the position of the track to set as a system sound.
     * @param soundType the type of system sound to set.
     * @see #requestWriteSettingsPermission(int, int)
     * @see #requestStoragePermission(int, int)
     */
    private void setTrackAsSound(int track, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone radio. Each failure shows a toast and nothing is set.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean okToProceed = true;
                        // Devices without telephony cannot take a ringtone, but notification and
                        // alarm sounds still go ahead.
                        if (!hasPhoneRadio()) {
                            if (soundType == RingtoneManager.TYPE_RINGTONE) {
                                okToProceed = false;
                                Toast.makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        if (okToProceed) {
                            // The actual work is done by SetRingtoneService, which receives the
                            // item, the playlist folder and the sound type.
                            Intent ringtoneIntent =
                                    new Intent(this,
                                            SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "qq.abc4apps.esvaudio.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            ringtoneIntent.putExtra(
                                    "qq.abc4apps.esvaudio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra(
                                    "qq.abc4apps.esvaudio.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Process the indicated action.
     *
     * @param view A reference to the View that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service first, so play always acts
                    // on this playlist, starting at its current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this,
                                    audioService.getClass());
                    playIntent.putExtra(
                            "qq.abc4apps.esvaudio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("qq.abc4apps.esvaudio.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as for previous: the service advances when it plays this playlist,
                // otherwise the local index advances as a manual step.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled order and confirms the new mode in a
                // toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent commandIntent;
        boolean reload;

        // Context menu items carry the track index as their item id and the action as their group
        // id; an id of -1 goes straight to super.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a system sound: when settings cannot be written, the user is
                // sent through the write-settings request first, and otherwise straight to the
                // storage permission check; both paths remember the request and track.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // Shares the chosen track's description, or the app name when the description is
                // empty, through a plain-text send chooser.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // pendingItem is set before the dialog because onPrepareDialog reads
                            // it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Group 11 downloads and then plays. Only downloadable tracks that are
                            // not live streams qualify.
                            if (audioItem.isDownloadable() && (!audioItem.trackType.isLiveStream())) {
                                // Fresh request codes keep this PendingIntent and the
                                // playlist-load one apart from earlier ones, since
                                // PendingIntent.getService with flags 0 returns an existing
                                // PendingIntent for an equal Intent and request code.
                                int requestCode = IdGenerator.nextId();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent loadIntent = new Intent(
                                        "qq.abc4apps.esvaudio.audio.action.PLAY",
                                        null, this,
                                        AudioService.class);
                                loadIntent.putExtra(
                                        "qq.abc4apps.esvaudio.extra.TRACK_INDEX",
                                        trackIndex);
                                loadIntent
                                        .putExtra(
                                                "qq.abc4apps.esvaudio.extra.PLAYER_TYPE",
                                                0);
                                if (playlist != null) {
                                    loadIntent.putExtra("qq.abc4apps.esvaudio.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                loadIntent
                                        .putExtra(
                                                "qq.abc4apps.esvaudio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio345466_PlaylistManager.getActionPrefix());
                                if (title != null && (!title.isEmpty())) {
                                    loadIntent.putExtra("qq.abc4apps.esvaudio.extra.TITLE",
                                            title);
                                }
                                // The play request also carries a PendingIntent for the manager's
                                // load of the saved playlist JSON.
                                Intent playlistLoadIntent = Audio345466_PlaylistManager.createLoadIntent(this,
                                        "Audio345466_playlist.json");
                                loadIntent.putExtra(
                                        "qq.abc4apps.esvaudio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                                PendingIntent playIntent = PendingIntent
                                        .getService(this,
                                                requestCode, loadIntent, 0);
                                if (playIntent != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise the same request goes out as a DOWNLOAD Intent
                                    // with autoplay set and the play PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService
                                                .startDownload(audioItem.uri,
                                                        false, true, playIntent);
                                    } else {
                                        commandIntent = new Intent(
                                                "qq.abc4apps.esvaudio.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        commandIntent.putExtra(
                                                "qq.abc4apps.esvaudio.extra.FROM_URI",
                                                audioItem.uri);
                                        commandIntent.putExtra(
                                                "qq.abc4apps.esvaudio.extra.AUTOPLAY",
                                                true);
                                        commandIntent
                                                .putExtra(
                                                        "qq.abc4apps.esvaudio.extra.AUTOPLAY_INTENT",
                                                        playIntent);
                                        startService(commandIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Group 12 downloads without autoplay, under the same conditions as
                            // group 11.
                            if (audioItem.isDownloadable()
                                    && (!audioItem.trackType.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    commandIntent = new Intent(
                                            "qq.abc4apps.esvaudio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    commandIntent.putExtra(
                                            "qq.abc4apps.esvaudio.extra.FROM_URI", audioItem.uri);
                                    commandIntent.putExtra(
                                            "qq.abc4apps.esvaudio.extra.AUTOPLAY", false);
                                    startService(commandIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null) {
                        // Cancelling a download needs the bound cache service; without it the
                        // choice does nothing.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both simply play the chosen track.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause acts only when the service holds this playlist and the chosen
                            // track is its current one; a pause chosen on another row does
                            // nothing.
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.retryCount = 0;
                                    audioService
                                            .setResumePending(false);
                                    commandIntent = new Intent(
                                            audioService.getPauseAction(),
                                            null, this,
                                            audioService.getClass());
                                    startService(commandIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Stop uses the same guard as pause.
                            if (playlist.isSameAs(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.retryCount = 0;
                                    audioService
                                            .setResumePending(false);
                                    commandIntent = new Intent(
                                            audioService.getStopAction(),
                                            null, this,
                                            audioService.getClass());
                                    startService(commandIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            // Restarting from the beginning seeks to 0 when the chosen track is
                            // the one loaded in the service, and also resets its saved position in
                            // the cache; the list is redrawn if either happened.
                            if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.retryCount = 0;
                                audioService.setResumePending(false);
                                audioService.seekTo(0);
                                reload = true;
                            } else {
                                reload = false;
                            }
                            if (audioCacheService != null) {
                                audioCacheService.setSavedPosition(playlist.getItemUri(trackIndex), 0);
                                reload = true;
                            }
                            if (reload) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached copy of the track, directly when the cache service
                // is bound and otherwise through a DELETE Intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                commandIntent = new Intent(
                                        "qq.abc4apps.esvaudio.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                commandIntent.putExtra(
                                        "qq.abc4apps.esvaudio.extra.FROM_URI", audioItem.uri);
                                startService(commandIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Does this device have a phone radio?
     *
     * @return No telephony manager was retrieved, or the device has a phone radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Can this app modify the system settings?
     *
     * @return Always true before Android 6.0; otherwise the result of Settings.System.canWrite(Context).
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted, writable state counts; a read-only mount fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request access to storage for writing audio files that can be set as system sounds.
     * If the permission was denied previously, the user is shown a rationale before
     * making a new request for the permission.
     *
     * @param requestCode identifies the permission request and the kind of system sound.
     * @param track       The index of the track to set as a system sound.
     * @see #setTrackAsSound(int, int)
     */
    private void requestStoragePermission(final int requestCode, int track) {
        // The request and track are stored first, because the rationale dialog and the system
        // permission result both continue from these fields.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = track;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int check = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (check != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, a rationale dialog comes first; OK starts the
            // system request with the stored code, and the negative button or cancelling clears
            // the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio345466.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // Already granted: the sound is set at once and the pending state cleared.
            switch (requestCode) {
                case 1: {
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        // Only the three RingtoneManager types used by setTrackAsSound have names; any other value
        // throws.
        throw new java.lang.IllegalArgumentException(
                "Invalid type: " + soundType);
    }


    /**
     * Ask the user to let this app modify the system settings, which is needed to set audio files
     * as system sounds.
     *
     * @param requestCode identifies the permission request and the kind of system sound.
     * @param track       The index of the track to set as a system sound.
     * @see #setTrackAsSound(int, int)
     */
    private void requestWriteSettingsPermission(final int requestCode, final int track) {
        // Stored here because the system settings screen returns through onActivityResult, which
        // continues with these values.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = track;

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system screen for this package's write-settings access;
                        // request code 50 is matched in onActivityResult.
                        Intent intent = new Intent(android.provider.Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:qq.abc4apps.esvaudio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Display an alert dialog requesting a permission.
     *
     * @param message        The permission rationale
     * @param clickListener  A listener for the OK and Cancel buttons
     * @param cancelListener A listener for the cancel event
     * @see #requestStoragePermission(int, int)
     * @see #requestWriteSettingsPermission(int, int)
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button constant it
        // receives.
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    private void refreshAdapter() {
        // Before the first call the adapter is created with this activity as its listeners; later
        // calls only swap in the current playlist, so the adapter instance and its listeners
        // persist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio345466));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs a bound service. A requested track, or track 0 for a generic pending
        // request, plays only when the service is stopped or is paused on another playlist, so
        // playback already running, or paused on this playlist, is never interrupted. The
        // requested index is cleared even when it did not play.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameFile = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!sameFile))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                // No autoplay was requested, so nothing else is done.
                return;
            } else {
                boolean sameFile = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!sameFile))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set even when no service is bound yet, so the row is selected for
            // later.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter, which shows the same playlist; an unknown index
            // yields no item and nothing is played.
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setResumePending(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("qq.abc4apps.esvaudio.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing titleView makes refreshPlaybackUi replace the title with the new
                // track's text.
                titleView = null;
                // Without a bound connection, the play Intent is also used to bind, and the UI
                // refreshes once onServiceConnected runs.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Returns the event name for analytics.
     *
     * @return event name
     */
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int trackIndex) {
        AudioItem audioItem = null;
        // Invalid indexes produce an empty menu. Each entry uses its action as group id and the
        // track index as item id, which is how onContextItemSelected decodes it; the ringtone
        // entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneRadio()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is bound, a playlist exists and the service holds the same
        // playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the selected track where possible.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers set the playlist field to loadedPlaylist first, so the match test compares the
        // service's playlist with the newly loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.getLock();
                if (!playingPlaylist.matches(playlist)) {
                    if (!playingPlaylist.isSameAs(loadedPlaylist)) {
                        // The service is playing a different playlist, so it is left untouched.
                        return;
                    }
                    // The service's selected index is kept when it still points at the item being
                    // played; otherwise the playing item is looked up in the loaded list, first as
                    // an item and then by uri. For example, a playing item at index 3 whose uri
                    // now sits at index 5 makes 5 the loaded playlist's current index.
                    int selectedIndex = playingPlaylist.getCurrentIndex();
                    if (selectedIndex == -1 ||
                            !AudioItem.areSame(playingPlaylist.getItem(selectedIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem itemPlaying = audioService.getCurrentItem();
                        if (itemPlaying != null) {
                            selectedIndex = loadedPlaylist.indexOf(itemPlaying);
                            if (selectedIndex == -1) {
                                selectedIndex = loadedPlaylist.indexOfUri(itemPlaying.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(selectedIndex)) {
                        loadedPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The loaded copy takes over the service's playback state so the list can show it.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Retrieve the saved repeat mode, or provide a default (current playlist, current audio service, OFF).
     * @return the current repeat mode: OFF, ONE_TRACK, or ALL_TRACKS.
     */
    private RepeatMode getRepeatMode() {
        // loadRepeatMode falls back to OFF when nothing was stored, so the playlist and service
        // fallbacks apply only when no preferences object is available.
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Retrieve the saved shuffle mode, or provide a default (current playlist, current audio service, SEQUENTIAL).
     * @return SEQUENTIAL or SHUFFLE.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Get the preferences that hold the repeat and shuffle modes.
     * @return The saved preferences
     */
    private SharedPreferences getSettingsPrefs() {
        // Shared across activities under one fixed name, holding the REPEAT_MODE and PLAYLIST_MODE
        // keys.
        return getSharedPreferences("qq.abc4apps.esvaudio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The mode is pushed to the service, the local playlist, the indicator and the
        // preferences, in that order; commit writes it to disk before returning.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Sequential order gets the shuffle drawable in the active color; shuffle keeps its
            // current drawable and takes the default color.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF uses the plain repeat drawable in the active color, ALL_TRACKS the same drawable
            // in the default color, and ONE_TRACK the repeat-one drawable in the default color.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Update play controls.
     * @param isPlaying Play button is visible when track is not playing
     */
    private void updatePlayControls(boolean isPlaying) {
        // A playing request is downgraded when the service is not playing this playlist, so
        // playback elsewhere still shows the play button. Exactly one of play and pause is
        // visible.
        if (isPlaying) {
            isPlaying = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        ShuffleMode loadedValue = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String defaultValue = ShuffleMode.SEQUENTIAL.name();
            String prefValue = prefs.getString(
                    "PLAYLIST_MODE", defaultValue);
            // Enum.valueOf throws for a stored name that no longer matches a constant.
            loadedValue = Playlist.ShuffleMode.valueOf(prefValue);
        }
        return loadedValue;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        RepeatMode loadedValue = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String defaultValue = RepeatMode.OFF.name();
            String prefValue = prefs.getString("REPEAT_MODE", defaultValue);
            loadedValue = Playlist.RepeatMode.valueOf(prefValue);
        }
        return loadedValue;
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Stored in the activity's private preferences; 0 when nothing was saved.
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    // The playback state and current track are saved alongside the scroll position
                    // when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isNewSource(String url) {
        boolean newSource = false;
        // A null url is never new, so a live stream without a uri skips the lookup.
        if (url != null) {
            newSource = !url.equals(lastFailedUrl);
        }
        return newSource;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // The pending lookup is cleared immediately, while the fields and dialogs are changed
        // inside the posted runnable on the handler's thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // With stream info, a non-empty song title follows the track title after a
                    // blank line ("Station", empty line, "Song"), and the stream details take five
                    // lines: status, current and unique listeners, peak, maximum and bitrate.
                    // Without info only the track title is used.
                    if (info != null && info != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcast = getString(
                                info.serverStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so those sections stay hidden for this
                    // kind of lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // Marked as showing before the dialog opens, so onPrepareDialog fills the
                    // views and onSaveInstanceState records it.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewSource(item.uri);
                }
            });
        }
    }

    private String describeTrack(AudioItem audioItem) {
        String trackInfoText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            // With a title, any of album, artist and year are appended in brackets in that order;
            // title "Intro", album "Live", artist "Band" gives "Intro (Live, Band)", followed by
            // the uri when the item has a web uri. Without a title only the uri is used.
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null &&
                        trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null &&
                        trackArtist.length() > 0;
                boolean hasYear = trackYear != null &&
                        trackYear.length() > 0;
                trackInfoText = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfoText += " (";
                    if (hasAlbum) {
                        trackInfoText += trackAlbum;
                        if (hasArtist) {
                            trackInfoText += ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackInfoText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackInfoText += trackArtist;
                        if (hasYear) {
                            trackInfoText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackInfoText += trackYear;
                    }
                    trackInfoText += ")";
                }
                if (audioItem.hasWebUri()) {
                    if (trackInfoText.length() > 0) {
                        trackInfoText += " ";
                    }
                    trackInfoText += audioItem.uri;
                }
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackInfoText = audioItem.uri;
                }
            }
        }
        // The text is always wrapped in the "listening to" string resource.
        return getString(R.string.listening_to, trackInfoText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running lookup, and removeDialog
                // makes the next showDialog build a fresh dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        };
                progressDialog.setOnCancelListener(onCancelListener);
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new info view is inflated each time this dialog is created, and it replaces
                // the reference used by updateTrackInfoViews and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.
                        audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancelling clears the flag, so the dialog
                                // is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. The result code is not used; the
        // permission is checked again, and on success the flow continues to the storage permission
        // with the stored request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPermissionTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "qq.abc4apps.esvaudio.Audio345466.PlaylistManager.action.SAVE",
                null, this,
                Audio345466_PlaylistManager.class);
        saveIntent.putExtra(
                "qq.abc4apps.esvaudio.PlaylistManager.extra.FILENAME",
                "Audio345466_playlist.json");

        // The playlist travels to the manager through its static field, which has to be set before
        // the save service starts.
        Audio345466_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void stopBlinking() {
        // The blinker is stopped and the label left visible, whichever phase the blink had
        // reached.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "qq.abc4apps.esvaudio.Audio345466.PlaylistManager.action.LOAD",
                null, this,
                Audio345466_PlaylistManager.class);
        loadIntent.putExtra(
                "qq.abc4apps.esvaudio.PlaylistManager.extra.FILENAME",
                "Audio345466_playlist.json");
        // The age limit is in milliseconds; onCreate passes 0 while track info is being retrieved
        // after recreation and a day otherwise.
        loadIntent.putExtra(
                "qq.abc4apps.esvaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "qq.abc4apps.esvaudio.Audio345466.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio345466_PlaylistManager.class);
        // Only an empty playlist shell with the fixed id and the current modes is handed over; the
        // tracks come from the resource array ids, and the manager is asked to save the result
        // after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio345466/playlist_0";
        builder.expansion = PlaylistExpansion.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio345466_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio345466_track_files);
        expandIntent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio345466_track_titles);
        expandIntent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio345466_track_descriptions);
        expandIntent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio345466_track_types);
        expandIntent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.FILENAME", "Audio345466_playlist.json");
        expandIntent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The refresh progress shows until the manager reports PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefreshAction();
    }

    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reshuffled every time shuffle is chosen.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when it does not already share its order
            // with the local one; when it does, it keeps the order just produced above.
            if ((servicePlaylist.shuffleMode == ShuffleMode.SHUFFLE) && ((playlist == null) ||
                    (!servicePlaylist.sharesOrderWith(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused by setting new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Show that a refresh action is currently running.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // With the item present the progress shows now; otherwise onCreateOptionsMenu shows it
            // when the menu is built.
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stop showing that a refresh action is currently running.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a later menu rebuild does not show progress again.
        progressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call; without it nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // With a loaded track, the maximum becomes the duration and the position and both time
            // labels are set; -1 from either call shows 0:00. The progress updater is posted only
            // while the service is playing.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached or the
                // current text is empty or the no-track string, so an error message or a newer
                // title is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                String currentPosition = "0:00";
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    currentPosition = TimeFormat.format(currentTime);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentPosition);
                String totalDuration = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    totalDuration = TimeFormat.format(duration);
                }
                setTotalTimeText(totalDuration);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // User drags seek the service only while it plays this playlist; the
                            // current-time label follows the drag in either case.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

            updatePlayControls(audioService.isPlaying());

        } else {
            // Without this playlist in the service, everything returns to the no-track state and
            // the list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The status text is stored even when the view is missing, so saved state and later checks
        // still see it.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Does the cached media file with the given name exist?
     */
    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name and a file at the service's path
        // for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * Keys for the values onSaveInstanceState writes and onCreate reads back.
     */
    protected static class SavedState {
        static final String GETTING_TRACK_INFO = "GettingTrackInfo";
        static final String LAST_BAD7_HTML = "LastBad7Html";
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

        static final String START_PROGRESS_WHEN_ACTIONBAR_READY = "StartProgressWhenActionReady";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String STATUS_TEXT = "StatusText";
    }

    /**
     * Brings each playlist item's cache entry into line with the files on disk and with the
     * service's playback, in the background; the result tells onPostExecute whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio345466 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean anyListChanged = false;

            // Nothing is done without a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameFile = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty()
                    // and sameFile is false, so the playing-state block below is skipped and any
                    // PLAYING or STREAMING entry is set to STOPPED.
                    AudioItem currentItem = sameFile ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Cancellation is checked before each track, so onStop can end the loop early.
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if (audioItem != null) {
                            String mediaURL = audioItem.uri;
                            boolean sameTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(mediaURL)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(mediaURL);
                                // A cached flag without an existing file, or with caching
                                // disabled, is cleared. A DOWNLOADED entry that is not flagged is
                                // flagged when its file exists and caching is on, and reset to
                                // NONE otherwise.
                                if (cachedItem.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cachedItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(mediaURL, false);
                                        anyListChanged = true;
                                    }
                                } else if (cachedItem.state == CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mediaURL, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaURL,
                                                CacheState.NONE);
                                    }
                                    anyListChanged = true;
                                }
                                CacheState cacheState = cachedItem.state;
                                // With downloads enabled, queued downloadable tracks that are not
                                // live streams are started again; tracks other than the current
                                // one still marked PLAYING or STREAMING become STOPPED.
                                if (downloadEnabled && cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && (!audioItem.trackType.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!sameFile || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(mediaURL, CacheState.STOPPED);
                                    anyListChanged = true;
                                }
                            }
                            if (sameFile && sameTrack) {
                                CacheState playingState;
                                // The current track is marked STREAMING or PLAYING while the
                                // service plays and PAUSED while paused; in any other state its
                                // entry is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheState.STREAMING;
                                    } else {
                                        playingState = CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(mediaURL, playingState);
                                anyListChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the cached flags and DOWNLOADED
                    // entries are checked, using the same file rules as above.
                    int trackCount = activity.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem audioItem = activity.playlist.getItem(track);
                        if (audioItem != null) {
                            String mediaURL = audioItem.uri;
                            if (activity.audioCacheService.containsItem(mediaURL)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(mediaURL);
                                if (cachedItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(mediaURL, false);
                                } else {
                                    if (cachedItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(mediaURL, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(mediaURL, CacheState.NONE);
                                    }
                                }
                                anyListChanged = true;
                            }
                        }
                    }
                }
            }

            return anyListChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // RecyclerView exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
