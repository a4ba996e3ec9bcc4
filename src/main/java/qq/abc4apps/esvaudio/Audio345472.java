/*
 * Shows an audio playlist in a RecyclerView, with play, pause, previous, next, seek, shuffle and
 * repeat controls, while playback itself runs in a bound AudioService. The activity drives the
 * service by starting intents for its play, pause, stop, next and previous actions. Local
 * broadcasts come back to AudioServiceReceiver, which updates the controls. The playlist is built
 * straight from resource arrays, or, when its tracks need expanding, it is loaded, expanded and
 * saved through Audio345472_PlaylistManager, whose results PlaylistManagerReceiver reads from that
 * manager's static current playlist. Services are bound and receivers registered in onStart and
 * released in onStop. Context menu actions (track info, ringtone types, sharing, cache downloads)
 * pass through permission dialogs, the info dialogs and the cache service, and CacheSyncTask
 * brings cache states into line once the cache service connects.
 */
package qq.abc4apps.esvaudio;

import android.Manifest;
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

/**
 * Displays a list of audio tracks with music controls.
 */
public class Audio345472 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/***** CONSTANTS *****/

	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Keys for the state written in onSaveInstanceState and read back in onCreate. Each key must
	 * match in both places, or the restored value comes back as its default: null, false or 0.
	 */
	private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
	private static final String EXTRA_PENDING_ITEM = "GettingTrackInfo";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String EXTRA_STATUS_TEXT = "StatusText";

	/**
	 * Preferences file that holds only the repeat and shuffle modes, read by loadRepeatMode and
	 * loadShuffleMode. The list position, player state and current track go to the activity's own
	 * getPreferences file instead.
	 */
	private static final String PREFS_NAME = "qq.abc4apps.esvaudio.AudioActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Cache index file that cacheConnection merges into the shared audio_cache.dat and deletes
	 * each time the cache service connects.
	 */
	private static final String CACHE_FILENAME = "Audio345472_cache.dat";
	/**
	 * Saved playlist file named in every load, save and expand request to the playlist manager,
	 * and in the load callback attached to download-then-play intents.
	 */
	private static final String PLAYLIST_FILENAME = "Audio345472_playlist.json";
	/**
	 * Id given to every playlist this activity builds. Playlist.isSameAs comparisons against the
	 * service's playlist decide whether the service is playing "this" list.
	 */
	private static final String PLAYLIST_ID = "Audio345472/playlist_1";

	/***** VARIABLES *****/

	private static AndromoActivity.ParentChecker sThemeChecker = new AndromoActivity.ParentChecker();
	private static boolean sEnabled = true;

	// Lifecylce variables
	private boolean retainingInstance;

	/**
	 * Tint for the shuffle and repeat indicators when they are off. applyTheme replaces it at the
	 * end of onCreate and again when the toolbar swatch is ready.
	 */
	private int accentColor = -536870913;
	/**
	 * Request to start track 0 once both a playlist and the audio service exist. refreshList and
	 * onServiceConnected check it and clear it once acted on, and onCreate clears it on every
	 * creation.
	 */
	private boolean reloadPending;

	// App-specific variables
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
	 * refreshList or onServiceConnected first has both a playlist and a bound service consumes it
	 * and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Text for the track info dialog. onTrackInfoReady fills these fields and updateTrackInfoViews
	 * copies them into the views; they are saved in the instance state so a recreated dialog shows
	 * the same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info lookup is running or about to start. onPrepareDialog reads it to start the
	 * lookup for DIALOG_PROGRESS, and it is parcelled on save, so a recreated activity starts the
	 * lookup again.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track info dialog is open. It decides whether onPrepareDialog refills the
	 * views, and whether onCreate loads the saved playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is saved on rotation and
	 * reapplied by updateTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * The running lookup task. onDestroy, dismissTrackInfoTask and cancelling the progress dialog
	 * cancel it, and onTrackInfoReady clears it.
	 */
	PendingLoadTask pendingTask;
	/**
	 * Live-stream URL compared in isNewErrorHtml: when a stream's uri equals it, no page is
	 * fetched and empty info is shown. Being volatile, a value written on another thread is seen
	 * on the UI thread without locking.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text given to the track title view, even when the view was missing. It is saved in the
	 * instance state and compared against the no_track string to tell a placeholder from real
	 * text.
	 */
	private String statusText;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
	 * passed to showDialog and removeDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS = 3;

	/**
	 * Context menu group ids handled in onContextItemSelected. Each entry's item id carries the
	 * playlist position and its group id picks the action; groups 1 to 4, 11 to 13 and 19 appear
	 * there as literals.
	 */
	private static final int GROUP_START = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_SEEK_TO_BEGINNING = 18;
	private static final int MENU_ITEM_INFO = 6;
	private int toolbarColor;
	/**
	 * Switches for the context menu entries. Each is checked once when the menu is built and again
	 * when an entry is chosen.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;

	/**
	 * True when the resource track list holds tracks the playlist manager must expand. It switches
	 * the activity to the load, expand and save flow and survives recreation through the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Toolbar refresh item whose expanded action view shows progress. It is null when
	 * needRefreshAction is false, because the item is then removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress should show but the refresh item did not yet exist; onCreateOptionsMenu
	 * expands the item once it builds the menu.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item, true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Inflated content of the info dialog, kept so updateTrackInfoViews and onSaveInstanceState
	 * can reach its children.
	 */
	private View trackInfoView;

	private CacheSyncTask cacheTask;

	// Service variables
	private AudioService audioService;
	/**
	 * serviceBinding is true from bindService until onStop, so onStart does not bind twice while a
	 * connection is pending; serviceBound becomes true only in onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Each receiver is non-null exactly while it is registered: onStart registers it only when
	 * null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Theme index passed to AppUtils.getAppName when a share text has to fall back to the app
	 * name; -1 means not yet looked up.
	 */
	int themeIndex = -1;

	private boolean shareActionEnabled = true;

	// Views
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView totalTimeView;
	/**
	 * One Toast reused by showToast, so quick repeated messages replace its text instead of
	 * queuing separate toasts.
	 */
	private Toast toast = null;
	private CacheControl pendingCacheLoader;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread, so posted runnables run on that thread;
	 * onPrepareDialog and onTrackInfoReady use it to defer dialog work.
	 */
	private final Handler handler = new Handler();
	/**
	 * Runnable handed to Blinker, which is started while playback is paused and stopped by
	 * stopBlinking. Each run flips the current time text between visible and invisible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, copying the position to the seek bar and the
	 * time text. It reposts itself only while isPlaying is true, so polling ends by itself after a
	 * pause or stop; updateSeekBar posts the first run.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// -1 means the service has no position. The time then reads 0:00, and the bar's
				// own range limits the -1 progress to its minimum.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					// Check position again in one second.
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};
	/**
	 * Action and playlist position remembered while a permission dialog or the write settings
	 * screen is open, with -1 for none. Type 1 is ringtone, 2 notification sound and 3 alarm
	 * sound, and the type also serves as the permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	private int themeColor = -536870913;
	private int rotation = -1;

	@Override
	protected boolean isParentReachable() {
		return sThemeChecker.isReachable(this, "material");
	}

	/**
	 * Request codes are the permission types sent by checkStoragePermission, so 1, 2 and 3 map to
	 * the three RingtoneManager types. The position comes from pendingPermissionTrack because the
	 * result carries no extras.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Ringtone
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// Notification sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// Alarm sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared for every request code, including ones handed to the base class, so a later
		// result cannot reuse an old position.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks to see if app can write to external storage, showing rationale if needed.
	 */
	private void checkStoragePermission(int permissionType, int playlistPosition) {
		// Stored before any dialog opens, because the rationale dialog's positive button uses
		// pendingPermissionType as the request code and the result handler reads the track from
		// pendingPermissionTrack.
		pendingPermissionType = permissionType;
		pendingPermissionTrack = playlistPosition;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							// Requests the permission with the remembered type as request code, so
							// onRequestPermissionsResult can tell which sound type to set.
							ActivityCompat.requestPermissions(Audio345472.this, new String[]
									{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};
				// Both buttons share buttonListener, and a negative answer or a cancel drops the
				// pending action.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						buttonListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// Permission is already available, so we can proceed.
			switch (permissionType) {
			case 1:
				setAsRingtone(playlistPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(playlistPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared even for a type outside 1 to 3, which sets nothing, so no stale action is
			// left behind.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Lifecycle method. Called when the activity is first created.
	 * @param savedInstanceState Last saved state, or null the first time. Contains anything
	 * stored by {@link #onSaveInstanceState(Bundle)} in the last session.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers the three receivers with
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio345472_activity_title);
		boolean showingDialog = false;

		// Initialize music controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The music controls are inflated into the stub before any control lookup. With NO_ID the
		// inflated root keeps the id from its own layout rather than one taken from the stub.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// Looked up only while still null, since updatePlayPauseButtons fills the same fields
		// lazily.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Initialize RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore state if available
		if (themeIndex == -1) {
			themeIndex = AppUtils.getThemeIndex(this);
		}
		// Only a recreated activity has saved state; on a first start every field keeps its
		// initial value.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
			pendingItem = savedInstanceState.getParcelable(EXTRA_PENDING_ITEM);
			// A parcelled pending item means a lookup was in progress. The framework restores its
			// managed progress dialog, and onPrepareDialog then starts the lookup again.
			showingDialog = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			// Passed through setTrackTitle so the restored text reaches the title view at once,
			// not only after the service reports.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		}

		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			// -1 when the extra is absent, which leaves auto-play off.
			autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			callingIntent.getBooleanExtra("fromNotification", false);
		}

		// Get playlist
		reloadPending = false;
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// delivers the playlist to PlaylistManagerReceiver.
		boolean isServiceRunning = Audio345472_PlaylistManager.isLoadingOrExpanding(this);
		if (!isServiceRunning) {
			// Checks the track types and files arrays for tracks that must be expanded before they
			// can be listed.
			playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio345472_track_types, R.array.Audio345472_track_files);
			if (playlistExpandable) {
				// Restore last playlist
				needRefreshAction = true;
				long maxAgeMillis;
				// While a dialog is being restored a max age of 0 is requested. Otherwise the
				// saved playlist is accepted for one day.
				if (showingDialog || showingTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				// The answer arrives as PLAYLIST_LOADED, which installs the list, or
				// PLAYLIST_NOT_LOADED, which starts expandPlaylist instead.
				loadPlaylist(maxAgeMillis);
			} else {
				// Without expandable tracks the list is built at once from four parallel resource
				// arrays (files, titles, descriptions, types), using the persisted shuffle and
				// repeat modes.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = PLAYLIST_ID;
				Playlist.PlaylistBuilder trackBuilder = builder
						.fromResources(this, R.array.Audio345472_track_files,
								R.array.Audio345472_track_titles,
								R.array.Audio345472_track_descriptions,
								R.array.Audio345472_track_types);
				trackBuilder.expansion = Playlist.PlaylistExpansion.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// Only on a fresh start; after recreation these flags were already read from the saved
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio345472_track_types, R.array.Audio345472_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the refresh progress; if the menu is not built yet,
			// showRefreshAction leaves it pending for onCreateOptionsMenu.
			if (Audio345472_PlaylistManager.isExpanding(this)) {
				// Playlist is expanding
				showRefreshAction();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 takes the control colors from the toolbar theme; onToolbarSwatchReady may recolor
		// them later.
		applyTheme(-1);
	}

	/**
	 * Initialize and return new dialog box.
	 * @param which Which dialog to return.
	 * @return Dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog;
		switch (which) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so updateTrackInfoViews and onSaveInstanceState can reach the
			// dialog's children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Clearing the flag stops onPrepareDialog from refilling the views,
							// and onCreate no longer treats the dialog as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();

			break;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling abandons the lookup. removeDialog drops the managed dialog, so the
			// framework neither keeps nor restores it.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			dialog = progressDialog;

			break;
		default:
			dialog = super.onCreateDialog(which);
			break;
		}
		return dialog;
	}

	/**
	 * Let the activity prepare the dialog before it is shown.
	 * @param which Which dialog is about to be shown.
	 * @param dialog The dialog.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		// Prepare runs on every showDialog, including restores after recreation, so the progress
		// dialog starts its lookup here rather than in onCreateDialog.
		switch (which) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
			break;
		case DIALOG_PROGRESS:
			// Copied into a final local so the inner listener and runnables can read it after
			// pendingItem changes.
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are looked up by ItemLoadTask with a track info listener. Other
				// items read their metadata from an asset file descriptor or from the remote uri.
				if (item.trackType.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml is not fetched again, and the
					// info dialog opens with empty info instead.
					if (isNewErrorHtml(item.uri)) {
						pendingItem = item;
						ItemLoadTask itemLoadTask = new ItemLoadTask(new Audio345472TrackInfoListener(this, item));
						pendingTask = itemLoadTask;
						itemLoadTask.execute(item.uri);
					} else {
						// Don't try to load this page again until URL changes.
						onTrackInfoReady(item, TrackInfo.empty());
					}
				} else {
					pendingItem = item;
					PendingLoadEvents listener = new PendingLoadEvents() {
						@Override
						public void onFinish(TrackInfo result) {
							new Audio345472TrackInfoCallback(Audio345472.this, item).onTrackInfo(result);
						}
					};
					// Example: folder "audio" and uri "a.mp3" open asset "audio/a.mp3"; a null or
					// empty folder opens "a.mp3" as it is.
					if (item.isAsset()) {
						// Load from assets
						AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
						pendingTask = assetLoadTask;
						try {
							String audioFilename = item.uri;
							String audioFolder = playlist.folder;
							String fullPath = audioFilename;
							if (audioFolder != null && !"".equals(audioFolder)) {
								fullPath = audioFolder + "/" + audioFilename;
							}
							assetLoadTask.execute(getAssets().openFd(fullPath));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										onTrackInfoReady(item, TrackInfo.empty());
									}
								});
							}
						}
					} else {
						// Load from internet
						RemoteLoadTask remoteLoadTask = new RemoteLoadTask(listener);
						pendingTask = remoteLoadTask;
						remoteLoadTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item there is nothing to look up. The removal is posted so it
				// takes effect after the show in progress has finished.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
			break;
		default:

			break;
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
		// Nothing happens until onCreateDialog has inflated the view. Each optional section shows
		// its heading, divider and value together only for non-empty text, and otherwise hides all
		// three with GONE so no gap is left.
		if (trackInfoView != null) {
			// Show or hide sections
			TextView valueView;
			View headingView;
			View lineView;

			// Set title
			valueView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (valueView != null) {
				// A null or empty title shows the track_has_no_title string instead.
				valueView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
			}

			// Artist
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(trackInfoArtist);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}

			// Album
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(trackInfoAlbum);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}

			// Year
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(trackInfoYear);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}

			// Shoutcast
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(trackInfoShoutcast);
					valueView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}

			// Description
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (valueView != null) {
					valueView.setText(trackInfoDescription);
					valueView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout has measured the new text;
					// ScrollView limits scrollTo to the content height it currently knows.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (valueView != null) {
					valueView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Lifecycle method. Creates the single menu used by the activity.
	 * @param menu The menu to inflate.
	 * @return True to keep the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share becomes a toolbar action that is always shown with its icon, or is removed
		// entirely.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when a refresh makes sense. A progress display requested
		// before the menu existed (startProgressPending) is applied now that the item can be
		// found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Lifecycle method. Prepares the menu to be shown.
	 * @param menu The menu to prepare.
	 * @return Result of the base class.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the radio item matching the persisted mode is checked, so
		// changes made with the on-screen indicators show up here.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				int shuffleResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleResId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatResId = R.id.repeat_mode_off;
				switch (repeatMode) {
				// An unexpected mode falls through to OFF.
				default:
				case OFF:
					repeatResId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatResId = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatResId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Event handler for the option menu.
	 * @param item The selected menu item.
	 * @return True if the item was handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The list position is saved first, so restoreListPosition can return to it when the
		// expanded list arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// handled stays false for the shuffle items, so the base class's onOptionsItemSelected
		// also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Without a playlist the repeat items are left to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// This activity always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
			// The share text prefers the service's now-playing title plus the current item's web
			// uri, then the list's current item, then the app name. Example: title "Song" and web
			// uri U give listening_to formatted with "Song U".
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					// There is an audio service, and it has a track.
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track string is the placeholder, not a real title,
					// so it is left out.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeIndex));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);
				handled = true;
				break;
		default:
			break;
		}

		boolean result;

		if (handled) {
			result = true;
		} else {
			// Let base class handle it
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Called when the user is leaving the activity. Nothing to do here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Lifecycle method. Called when the app becomes visible to the user.
	 */
	@Override
	public void onStart() {
		// Binds both services and registers the three local receivers. Each step is guarded, so an
		// onStart without an onStop in between does nothing twice; updateSeekBar then resets the
		// controls until the service connects.
		super.onStart();

		// Set player type according to preference
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to Service
		if (!serviceBound && !serviceBinding) {
			// Set before bindService, so a second onStart during the pending bind does not bind
			// again.
			serviceBinding = true;

			Intent audioIntent = new Intent("qq.abc4apps.esvaudio.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("qq.abc4apps.esvaudio.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService's result records whether binding started, so onStop unbinds only when it
			// did.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Registered with LocalBroadcastManager, so only broadcasts sent through this process's
		// LocalBroadcastManager arrive.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("qq.abc4apps.esvaudio.broadcast.STATE_CHANGED");
			intentFilter.addAction("qq.abc4apps.esvaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("qq.abc4apps.esvaudio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("qq.abc4apps.esvaudio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("qq.abc4apps.esvaudio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("qq.abc4apps.esvaudio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("qq.abc4apps.esvaudio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		updateSeekBar();
	}

	/**
	 * Lifecycle method. Called when the app is no longer in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Saving here lets restoreListPosition scroll back to the same row when the list is shown
		// again.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Lifecycle method. Called when application is resuming from paused state.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Lifecycle method. Marks the instance as being retained across a configuration change.
	 * @return The non-configuration instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Lifecycle method. Called when the activity is saved on a state change.
	 * @param outState Container to save the state to.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when non-null, so the getParcelable call in onCreate returns null
		// otherwise.
		if (pendingItem != null) {
			outState.putParcelable(EXTRA_PENDING_ITEM, pendingItem);
		}
		outState.putString(EXTRA_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is written only while the dialog shows; otherwise the key is absent
		// and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
		outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	/**
	 * Lifecycle method. Cleans up before shutting down.
	 */
	@Override
	public void onDestroy() {
		// Cancelled so no lookup result tries to open a dialog on the destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Lifecycle method. Saves the playlist, unbinds from the audio service and unregisters the
	 * receivers.
	 */
	@Override
	public void onStop() {
		// Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
		// expanding, since expandPlaylist asks it to save after expanding; then the cache sync is
		// cancelled, both services are unbound and the receivers are released.
		super.onStop();
		if (playlistExpandable) {
			if (!Audio345472_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Also unbinds while binding is still pending, because bindService has already been
		// called.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false; // Service is no longer being bound
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped, so updateSeekBar and setTrackTitle look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;
		// Collapses any refresh progress and clears startProgressPending, so a stale pending
		// progress is not shown when the menu is rebuilt.
		hideRefreshAction();
	}

	/**
	 * Lifecycle method. Re-expands or reloads an expandable playlist when the activity restarts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. EXPANDED status expands again, SAVED reloads
		// the file if it is no more than a day old, and any other status does nothing here.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus playlistStatus = Audio345472_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write settings screen opened by requestWriteSettingsPermission.
		// If the user granted access, the remembered action continues with the storage permission
		// check; otherwise it is dropped.
		if (requestCode == 50) {
			// Returned from the write settings screen
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, and the controls keep their background. The text color is applied
		// either way, and a -1 text color makes applyTheme fall back to the toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(textColor);
	}

	/**
	 * Called when one of the onscreen buttons is pressed.
	 * @param view The button that was pressed.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Hands the activity's playlist to the service, then asks it to play the playlist's
		// current index, or 0 without a playlist. With no bound service the press does nothing.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				// Get intent
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null? playlist.getCurrentIndex(): 0;
				playIntent.putExtra("qq.abc4apps.esvaudio.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("qq.abc4apps.esvaudio.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, previous and next go to the service so
			// playback follows. Otherwise only the list's selection moves and the rows are
			// redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();

				// Refresh list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				// Refresh list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
			// mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Event handler for the track list.
	 * @param position The zero-based index of the track that was clicked on the list.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every entry stores the playlist position as its item id and its action as its group id,
		// which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification
		// sound, 3 alarm and 4 share.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only where hasTelephony reports a phone-capable device.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Event handler for context menu.
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Entries with item id -1 carry no playlist position and belong to the base class.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent = null;
		boolean logEvent = false;
		switch (menuItem.getGroupId()) {
		// pendingItem must be set before showDialog, because onPrepareDialog reads it to start the
		// lookup.
		case MENU_ITEM_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					pendingItem = item;
					showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		// Setting a sound needs write settings access first (a system screen on Android M and
		// later), then the storage permission, and only then setAsRingtone with the matching
		// RingtoneManager type.
		case 1:
			// Ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2:
			// Notifications
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3:
			// Alarm
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					checkStoragePermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		// Shares the chosen item's description, or the app name when that comes out empty.
		case 4:
			// Share
			if (shareMenuEnabled) {
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						String text = describeItem(item);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Download, then play: a PendingIntent for AudioService's PLAY action at this position
		// goes to the cache service, which receives it along with the download request. Live
		// streams and items that cannot be downloaded are skipped.
		case 11:
			// Download, then play
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
					// A fresh request code per download keeps the PendingIntents for different
					// tracks apart, since intents that differ only in extras would otherwise match
					// one existing PendingIntent.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = this.playlist;
					String title = item.title;
					Intent playIntent = new Intent("qq.abc4apps.esvaudio.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("qq.abc4apps.esvaudio.extra.TRACK_INDEX",
							position);
					playIntent.putExtra("qq.abc4apps.esvaudio.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("qq.abc4apps.esvaudio.extra.PLAYLIST_ID",
							currentPlaylist.id);
					}
					playIntent.putExtra(
							"qq.abc4apps.esvaudio.extra.PLAYLIST_MANAGER_PREFIX",
							Audio345472_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("qq.abc4apps.esvaudio.extra.TITLE",
								title);
					}
					// Wrapped in its own PendingIntent and attached, so the play request carries a
					// request that loads this activity's saved playlist file.
					Intent callBackIntent = Audio345472_PlaylistManager.createLoadIntent(
							this, PLAYLIST_FILENAME);
					playIntent.putExtra("qq.abc4apps.esvaudio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), callBackIntent, 0));
					PendingIntent autostartIntent = PendingIntent.getService(this, requestCode,
							playIntent, 0);
					if (autostartIntent != null) {
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY set starts the service with the same PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, autostartIntent);
						} else {
							// Start play after download is complete.
							Intent downloadIntent = new Intent(
								"qq.abc4apps.esvaudio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI",
								item.uri);
							downloadIntent.putExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY",
								true);
							downloadIntent.putExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY_INTENT",
								autostartIntent);
							startService(downloadIntent);
						}
						logEvent = true;
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only: through the bound cache service, or through a DOWNLOAD intent with
		// AUTOPLAY false when it is not bound.
		case 12:
			// Download
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
					if (cacheService == null) {
						// Launch intent
						intent = new Intent("qq.abc4apps.esvaudio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI",
								item.uri);
						intent.putExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY",
								false);
						startService(intent);
					} else {
						cacheService.downloadFile(item.uri);
					}
				}
			}
			break;
		// Cancelling a download needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		// Both groups start the track through playTrack and log the event.
		case GROUP_START:
		case GROUP_PLAY:
			playTrack(position);
			logEvent = true;
			break;
		// Acts only when the service is playing this playlist at this position, so pausing from
		// another row does nothing.
		case GROUP_PAUSE:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);

					// Get intent
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
		case GROUP_STOP:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);

					// Get intent
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		// For the playing track both the live position and the cache's saved position go back to
		// 0; for any other track only the saved position is cleared. The rows are redrawn only if
		// something changed.
		case GROUP_SEEK_TO_BEGINNING:
			if (audioService != null && playlist != null) {
				boolean needsRefresh = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setSavedPosition(playlist.getItemUri(position), 0);
					}
					needsRefresh = true;
				} else if (cacheService != null) {
					cacheService.setSavedPosition(playlist.getItemUri(position), 0);
					needsRefresh = true;
				}
				if (needsRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Removes the item from the cache, by a direct call when bound or by a DELETE intent when
		// not.
		case 19:
			// Delete from cache
			if (playlist != null) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					if (cacheService == null) {
						// Launch intent
						intent = new Intent("qq.abc4apps.esvaudio.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI",
								item.uri);
						startService(intent);
					} else {
						cacheService.deleteItem(item.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio345472_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Updates the music controls from the audio service's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts while the service plays another playlist are ignored, so this screen
			// reflects only its own list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("qq.abc4apps.esvaudio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("qq.abc4apps.esvaudio.extra.STATE");
				intent.getIntExtra("qq.abc4apps.esvaudio.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of a PlaybackState constant; valueOf
				// throws for anything else.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// A track is starting: the pause button shows, blinking stops and the progress is
				// reset to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();

					// Start progress
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// The seek bar may have been dropped in onStop, so it is looked up again. The
				// title is cleared only when it holds real text, so the no_track placeholder
				// stays.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// updateSeekBar sets max, progress and times and restarts the once-a-second
				// polling.
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();

					break;
				// Paused playback is shown by blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				default:
					break;
				}

				// Update list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The rows are redrawn after every state change, so their indicators follow
				// playback.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("qq.abc4apps.esvaudio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("qq.abc4apps.esvaudio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("qq.abc4apps.esvaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A missing or empty title becomes the no_track placeholder. A real title that
				// arrives while the service is stopped and real text is already shown is blanked
				// instead.
				String newTitle = intent.getStringExtra("qq.abc4apps.esvaudio.extra.NOW_PLAYING_TEXT");

				if (newTitle != null && newTitle.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// Don't set status text
						newTitle = "";
					}
				} else {
					newTitle = getString(R.string.no_track);
				}
				setTrackTitle(newTitle);
			} else if ("qq.abc4apps.esvaudio.broadcast.ERROR".equals(action)) {

				// Error messages replace the track title.
				String error = intent.getStringExtra("qq.abc4apps.esvaudio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. The playlist is not in the intent; it is read from
	 * the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the activity's list is replaced: the service counts as playing
				// this list when it has no playlist, or when its playlist is the same as the one
				// being replaced.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// The persisted modes override whatever modes the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio345472_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();

					// Resume blinking the time if playback is paused.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio345472_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			} else if ("qq.abc4apps.esvaudio.Audio345472.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING ends the
				// refresh progress here.
				String state = intent.getStringExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.STATUS");
				if (state != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the audio service is connected or disconnected.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service; the checks below allow for get()
			// yielding null.
			ServiceBinder playerBinder = (ServiceBinder)binder;
			audioService = (AudioService) playerBinder.serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Connect to service and initialize playlist
			if (!(playlist == null || audioService == null)) {
				// If the service has a non-empty playlist that is the same as this one, the
				// activity adopts the service's instance, so both share one current index and
				// order. If the service has no tracks, it receives the activity's list.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the audio service's copy
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setResumePending(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				}
				// Pending playback starts now that the service exists, and autoPlayTrack takes
				// precedence over a reload of track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					playTrack(0);
					reloadPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Called when the cache service is connected or disconnected.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// On connect, this activity's cache index is merged into the shared audio_cache.dat,
			// then CacheSyncTask brings the cache states of the current list up to date in the
			// background.
			ServiceBinder cacheBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete(CACHE_FILENAME);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio345472.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingCacheLoader = null;
		}
	};

	/**
	 * Shows the playlist in the list and starts any pending playback.
	 */
	private void refreshList() {
		// Creates the adapter on the first call and later only swaps its playlist, then scrolls to
		// the saved row. With the service bound, a pending auto-play or reload starts only if the
		// service is stopped, or paused on another playlist, so a paused session of this list is
		// not restarted.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this,
							this, playlist, R.layout.audio_list_row_audio345472));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				reloadPending = false;
			} else {
				if (!reloadPending) {
					return;
				}
				boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(0);
				}
				reloadPending = false;
			}
		}
	}

	/**
	 * Loads a playlist.
	 * @param maxAge The maximum age before a playlist should be flushed, in milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		// Only the file name and the age limit are sent; the outcome comes back as PLAYLIST_LOADED
		// or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent(
				"qq.abc4apps.esvaudio.Audio345472.PlaylistManager.action.LOAD",
				null, this, Audio345472_PlaylistManager.class);
		intent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * statusText is stored even when the view is missing, so the text is still saved in the
	 * instance state.
	 */
	private void setTrackTitle(String newTitle) {
		// Update status field
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Active modes are tinted with themeColor and OFF with accentColor, so the indicator's color
	 * tells whether repeat is on; only ONE_TRACK uses the single-repeat icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int tintColor = 0;
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator
						.setImageDrawable(
								getResources().getDrawable(
										R.drawable.ic_repeat_black_24dp));
				tintColor = accentColor;
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				tintColor = themeColor;
				break;
			case ALL_TRACKS:
				indicator
						.setImageDrawable(
								getResources().getDrawable(
										R.drawable.ic_repeat_black_24dp));
				indicator
						.setColorFilter(ThemeUtils.getThemeColor(this,
								R.attr.colorPrimary));
				tintColor = themeColor;
				break;
			default:
				indicator
						.setImageDrawable(
								getResources().getDrawable(
										R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int tintColor = 0;
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				tintColor = accentColor;
				break;
			case SHUFFLE:
				tintColor = themeColor;
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}
	/**
	 * Reads the activity-private preferences written by saveListPosition; with nothing stored,
	 * index 0 scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		int index = prefs.getInt(PREF_LIST_INDEX, 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Records the first fully visible row along with the playlist's state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, when no row is fully visible as with an empty list, is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt(PREF_LIST_INDEX, index);
				if (playlist != null) {
					prefsEditor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
					prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause or the
				// refresh continues.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns OFF when nothing is stored; a stored string that is not a RepeatMode name makes
	 * valueOf throw. The result is null only when getPrefs gives null, and getRepeatMode then
	 * falls back further.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatString = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatString);
		}
		return repeatMode;
	}

	/**
	 * Pushes the mode to the service, the activity's playlist, the indicator and the preferences
	 * in that order. The menu passes a null message, so only the on-screen indicator shows a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleString = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
		}
		return shuffleMode;
	}

	/**
	 * The activity's list is reshuffled on SHUFFLE. The service's list is shuffled separately only
	 * when sharesOrderWith reports that it does not share order with the activity's list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.sharesOrderWith(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns the repeat mode for this activity.
	 * @return Repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Precedence is the stored preference, then the playlist, then the service, then OFF.
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		// Default to playlist's repeat mode
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			// Default to audio service's repeat mode
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();

			// Default to no repeat mode
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Returns the shuffle mode for this activity.
	 * @return Shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		// Default to playlist's shuffle mode
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			// Default to audio service's shuffle mode
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();

			// Default to sequential
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Gate used throughout: true only while the bound service holds a playlist that isSameAs this
	 * activity's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns true if the disk is mounted for read/write.
	 * @return True if external storage can be read/write.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from Android M; earlier versions have no runtime
		// check here, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Remembers the action, then explains in a dialog. OK opens the system write settings screen
	 * for this package with request code 50, and onActivityResult resumes from there; Cancel or
	 * dismissal clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int playlistPosition) {
		pendingPermissionType = permissionType;
		pendingPermissionTrack = playlistPosition;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_POSITIVE:
					// Launch settings
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// A "package:" uri opens the settings page for this app only.
					intent.setData(Uri.parse("package:qq.abc4apps.esvaudio"));
					startActivityForResult(intent, 50);
					break;
				case Dialog.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				buttonListener, cancelListener);
	}

	/**
	 * Only the three RingtoneManager types have labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream, and for TYPE_RINGTONE that the device has telephony; each
	 * failure shows its own toast. On success SetRingtoneService is started with the item, folder
	 * and type.
	 */
	private void setAsRingtone(int playlistPosition, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				// An invalid position yields a null item and the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(playlistPosition) ?
					playlist.getItem(playlistPosition): null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
								getTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					} else {
						// A ringtone cannot be set on a device without phone service, while
						// notification and alarm sounds still can.
						boolean isInvalidAction = !hasTelephony()
								&& type == RingtoneManager.TYPE_RINGTONE;

						if (isInvalidAction) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent ringtoneIntent = new Intent(this,
									SetRingtoneService.class);
							ringtoneIntent.putExtra("qq.abc4apps.esvaudio.SetRingtoneService.AUDIO_ITEM",
									item);
							ringtoneIntent.putExtra("qq.abc4apps.esvaudio.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							ringtoneIntent.putExtra("qq.abc4apps.esvaudio.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
						getTypeLabel(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * A phone type of NONE means no telephony; when the TelephonyManager is unavailable the method
	 * returns true.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True for a non-null URL different from lastBadHtml; a null URL gives false.
	 */
	private boolean isNewErrorHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Expanding the refresh item's action view shows progress. Without the item,
	 * startProgressPending stays true and onCreateOptionsMenu applies it later.
	 */
	private void showRefreshAction() {
		boolean stillPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			stillPending = false;
		}
		startProgressPending = stillPending;
	}

	/**
	 * Ends the progress and always clears the pending flag, even if the menu item does not exist.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Places a playlist carrying only id, modes and class name in the manager's static slot, and
	 * sends the four resource array ids and the file name in the intent. The expanded result is
	 * read back from getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"qq.abc4apps.esvaudio.Audio345472.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio345472_PlaylistManager.class);

		// Describe the playlist to expand
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = PLAYLIST_ID;
		builder.expansion = Playlist.PlaylistExpansion.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// Set before startService, so it is in place when the manager handles the request.
		Audio345472_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio345472_track_files);
		intent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio345472_track_titles);
		intent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio345472_track_descriptions);
		intent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio345472_track_types);
		intent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * The playlist travels through the manager's static slot; only the file name goes in the
	 * intent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"qq.abc4apps.esvaudio.Audio345472.PlaylistManager.action.SAVE",
				null, this, Audio345472_PlaylistManager.class);
		saveIntent.putExtra("qq.abc4apps.esvaudio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio345472_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; Back or a
	 * touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the playing track selected.
	 * @param newPlaylist The loaded playlist.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		// With no service playlist, the new list is simply handed over. If the service holds a
		// different playlist, the method returns and leaves the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.getLock();
				// When the service's list does not match the playlist field, the playing track's
				// position is carried into the new list.
				if (!currentList.matches(playlist)) {
					if (!currentList.isSameAs(newPlaylist)) {
						return;
					}
					int selectedItemPosition = currentList.getCurrentIndex();
					// Example: the service's index 3 holds item A but the service plays B, so B is
					// looked up in the new list by identity, then by uri; found at 5, the new
					// list's index becomes 5. A result of -1 fails isValidIndex and leaves the
					// index as it was.
					if (selectedItemPosition == -1
							|| !AudioItem.areSame(currentList.getItem(selectedItemPosition),
									audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							selectedItemPosition = newPlaylist.indexOf(playingItem);
							if (selectedItemPosition == -1) {
								selectedItemPosition = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							selectedItemPosition = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedItemPosition)) {
						newPlaylist.setCurrentIndex(selectedItemPosition);
					}
				}
				// The new list takes the service's playback state so rows draw the right
				// indicator.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Returns true if the named file exists in the audio cache.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// A null or empty name, or no bound cache service, counts as not available.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	void onTrackInfoReady(final AudioItem item, final TrackInfo trackInfo) {
		// Cleared at once, so a restored progress dialog does not start the same lookup again.
		pendingTask = null;
		pendingItem = null;
		// The view work is posted to the handler's thread, the UI thread, whichever thread the
		// result arrives on.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					String shoutcastText;

					// TrackInfo.empty() is the marker for "no info" and is compared by reference.
					// Example: item title "Radio" with song "Tune" gives "Radio", two line breaks,
					// then "Tune".
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String lineBreak = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0?
							item.title + lineBreak + lineBreak + trackInfo.getSongTitle()
							: item.title;
						// A serverStatus of 0 reads as offline and any other value as online.
						String listenerStatus = getString(trackInfo.serverStatus != 0?
							R.string.metadata_status_online
							: R.string.metadata_status_offline);
						shoutcastText = listenerStatus + lineBreak
								+ getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners) + lineBreak
								+ getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastText = "";
					}

					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are always blank here, so updateTrackInfoViews hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Starts playing a track of the playlist.
	 * @param trackIndex The track to start playing.
	 */
	private void playTrack(int trackIndex) {
		// The list's current index moves first, even when nothing is started afterwards.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem selectedItem = null;
		// The item is taken from the adapter, and without one, or without a bound service, no
		// playback is started.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			selectedItem = adapter.getItem(trackIndex);
		}
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);

			// Get intent
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("qq.abc4apps.esvaudio.extra.TRACK_INDEX", trackIndex);

			startService(playIntent);
			// Dropped so the title view is looked up again on the next update.
			trackTitleView = null;

			// If service is not bound, wait for onServiceConnected()
			if (!serviceBound) {
				// Binding with the play intent means onServiceConnected finishes the setup once
				// the service is up.
				serviceBinding = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Leaves the time text visible, whichever phase the blinker stopped in; it does nothing until
	 * the time view has been found.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty messages are ignored; one Toast is reused so new text replaces the old at once.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTime(String timeText) {
		// Found lazily and kept, so later calls skip the lookup.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void updateSeekBar() {
		// Always looked up again, because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when nothing meaningful is shown: no view yet, no
					// status text, or the no_track placeholder.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekProgress = audioService.getCurrentPosition();
					String timeText;
					if (seekProgress != -1) {
						seekBar.setProgress(seekProgress);
						timeText = TimeFormat.format(seekProgress);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTime(timeText);
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						// Keep getting progress position
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call. fromUser separates drags from the
				// setProgress calls made by polling and broadcasts, which would otherwise send
				// every update back to the player as a seek.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int seekPosition,
							boolean fromUser) {
						// Skip if not user
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(seekPosition);
							}
							setCurrentTime(TimeFormat.format(seekPosition));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible; pause shows only when playing and this list is
	 * the service's.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Update play and pause buttons
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Example: title "Song", artist "Ann", number "3" and no album give "Song (Ann, 3)", wrapped
	 * in listening_to. An item without a title uses its uri, and an item without either gives
	 * listening_to with empty text.
	 */
	private String describeItem(AudioItem item) {
		String itemText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String number = item.trackNumber;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveNumber = number != null && number.length() > 0;

				// Start with title
				itemText += title;

				// Add artist and album, if available
				if (haveArtist || haveAlbum || haveNumber) {
					// The parentheses appear only when at least one of artist, album or number is
					// present, and the entries are comma-separated.
					itemText += " (";

					// Artist, if available
					if (haveArtist) {
						itemText += artist;

						if (haveAlbum) {
							itemText += ", " + album;
						}
						if (haveNumber) {
							itemText += ", " + number;
						}
					}

					// Album, if no artist
					else if (haveAlbum) {
						itemText += album;
						if (haveNumber) {
							itemText += ", " + number;
						}
					}

					// Track number, if no artist or album
					else if (haveNumber) {
						itemText += number;
					}

					itemText += ")";
				}

				// A web uri is appended after a space.
				if (item.hasWebUri()) {
					if (itemText.length() > 0) {
						itemText += " ";
					}
					itemText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					itemText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Colors the music controls.
	 * @param color The control color, or -1 to take it from the toolbar theme.
	 */
	private void applyTheme(int color) {
		// -1 takes the color from the toolbar theme's text color and keeps the previous color when
		// there is no toolbar theme.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		} else {
			themeColor = color;
		}
		// accentColor becomes the toolbar theme's secondary text color, or equals themeColor
		// without a toolbar theme. The shuffle and repeat indicators get it, so they look "off"
		// until their update methods run.
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), themeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(themeColor);
		}
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(themeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(themeColor);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"qq.abc4apps.esvaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"qq.abc4apps.esvaudio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's items up to date.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * Set by cacheConnection before execute; every check reads the activity's playlist and
		 * services through it.
		 */
		Audio345472 activity;
		@Override
		protected Boolean doInBackground(Object... params) {
			// Runs off the UI thread and checks isCancelled for each item, so the cancel in onStop
			// ends the loop early.
			boolean updated = false;
			Playlist activityPlaylist = activity.playlist;
			if (activityPlaylist != null && activity.cacheService != null) {
				boolean isCacheEnabled = CacheSettings.isEnabled();
				boolean autoCache = CacheSettings.isDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrentList = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					// A placeholder item stands in for "current" when the service is playing
					// another list, so the current-item test never compares against null.
					AudioItem currentItem = playingCurrentList?
						activity.audioService.getCurrentItem(): AudioItem.empty();

					int listLength = activity.playlist.size();
					for (int i = 0; i < listLength && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheInfo = activity.cacheService.getItem(url);
								// An item flagged as cached whose file is missing, or whose
								// caching is disabled, loses the flag.
								if (cacheInfo.cached) {
									// Cache file is unusable
									if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheInfo.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && activity.isCachedFileAvailable(cacheInfo.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// Item is queued for caching
								CacheItem.CacheState state = cacheInfo.state;
								// With automatic download on, QUEUED items that can be downloaded
								// are fetched. Items still marked PLAYING or STREAMING that are no
								// longer current become STOPPED.
								if (autoCache
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}

								// No longer playing
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentList || !isCurrentItem)) {
									activity.cacheService.setItemStatus(url,
										CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current item takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and any other service
							// state leaves it as it was.
							if (playingCurrentList && isCurrentItem) {
								CacheItem.CacheState setState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										setState = CacheItem.CacheState.STREAMING;
									} else {
										setState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									setState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setItemStatus(url, setState);
								updated = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the cached files are checked, and no
					// playback states change.
					int listLength = activity.playlist.size();
					for (int i = 0; i < listLength && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheInfo = activity.cacheService.getItem(url);
								if (cacheInfo.cached) {
									if (isCacheEnabled && activity.isCachedFileAvailable(cacheInfo.fileName)) {
										// An item that is cached and still usable counts as no
										// change.
										continue;
									}

									// Cache file is unusable
									activity.cacheService.setItemFlag(url, false);
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCacheEnabled && activity.isCachedFileAvailable(cacheInfo.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread and redraws the rows only when something changed and the task
			// was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
