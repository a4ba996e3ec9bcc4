/*
 * Loads, expands and saves a single playlist kept in a static field, running each request intent
 * in turn on the IntentService worker thread and reporting each outcome through a local broadcast.
 * Every step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so the static isExpanding-style helpers can read the last status without a service instance.
 * LOAD reads a file through PlaylistTask and may reject it as too old. EXPAND rebuilds the current
 * playlist from four string-array resources through PlaylistExpander and can then save it. SAVE
 * writes the current playlist. CANCEL is acted on in onStartCommand, before queuing, by setting a
 * flag and cancelling the live tasks, which the worker's later checks turn into a cancelled
 * status.
 */
package qq.abc4apps.esvaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import qq.abc4apps.esvaudio.Playlist.PlaylistExpander;
import qq.abc4apps.esvaudio.Playlist.PlaylistTask;
import qq.abc4apps.esvaudio.Playlist.PlaylistTask.TaskState;

public class Audio345472_PlaylistManager extends IntentService {

	/**
	 * Action names share getPrefix(), which is a static method, so these initialisers can call it.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	/**
	 * Key under which setStatus stores the status name in the preferences file.
	 */
	public static final String STATUS = "STATUS";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
			"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix() +
			"broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +
			"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +
			"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
			"broadcast.PLAYLIST_LOADED";
	
	public static final String EXTRA_FILENAME = "qq.abc4apps.esvaudio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"qq.abc4apps.esvaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"qq.abc4apps.esvaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"qq.abc4apps.esvaudio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"qq.abc4apps.esvaudio.PlaylistManager.extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"qq.abc4apps.esvaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"qq.abc4apps.esvaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILES_RES_ID =
			"qq.abc4apps.esvaudio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_STATUS =
			"qq.abc4apps.esvaudio.PlaylistManager.extra.STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status set through setStatus; broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel whichever task the worker is
	 * running.
	 */
	private volatile PlaylistTask playlistTask;
	private volatile PlaylistExpander expandTask;
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The preferences file name is this prefix with its trailing dot removed.
	 */
	public static String getPrefix() {
		return "qq.abc4apps.esvaudio.Audio345472.PlaylistManager.";
	}

	public Audio345472_PlaylistManager() {
		super("Audio345472_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; the 24-hour default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent result = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio345472_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME,
				filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0L);
		
		return result;
	}
	
	/**
	 * Returns null without changing the status when open is cancelled or fails, so the status
	 * stays LOADING. Example: maxAgeMillis 86,400,000 and a file saved 90,000,000 ms earlier gives
	 * age > max, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillis) {
		Playlist result = null;
		
		playlistTask = new PlaylistTask();
		
		if (playlistTask != null) {
			try {
				// Taken before open, so time spent opening the file is not counted in the age.
				long currentTime = System.currentTimeMillis();
				
				playlistTask.open(this,
						filename);
				
				if (!playlistTask.isCancelled() && 
						!playlistTask.hasFailed()) {
					long age = currentTime - playlistTask.savedAtMillis;
					
					// A negative age, a save time later than now, also counts as stale unless
					// maxAgeMillis <= 0.
					if ((maxAgeMillis <= 0) ||
							((age >= 0) && (age <= maxAgeMillis))) {
						result = playlistTask.read(this);
					
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				result = null;
				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				result = null;
				
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status, so it works from any component. A stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				getPrefix().substring(0,
						getPrefix().length() - 1),
						Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Receivers tell the failure kind from EXTRA_STATUS, so setStatus must run before each call;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit() writes synchronously, so once setStatus returns, readStatus in another component
	 * sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus statusValue) {
		SharedPreferences prefs = this.getSharedPreferences(
				getPrefix().substring(0,
						getPrefix().length() - 1),
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, statusValue.name());
				
				editor.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio345472_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING.
	 * Success returns early; an IOException falls through to the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistTask = new PlaylistTask(playlist);
			
			if (playlistTask == null) {
				return;
			}
			
			try {
				playlistTask.save(this,
						filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus(STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers compare the stored status, not the field, because they run without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) ==
				PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
				
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
				
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager =
				LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish, while loads are marked cancelled; an expansion is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistTask != null) {
				if (playlistTask.isRunning() || playlistTask.isPending()) {
					playlistTask.state = TaskState.CANCELLED;
				}
			}
		}

		if (expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Outcomes: cancelled gives an error broadcast; a playlist gives LOADED; an empty
			// filename gives ERROR_LOADING; not found, stale, failed or unreadable give NOT_LOADED
			// carrying the status.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Default 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24L * 60L * 60L * 1000L);
				Playlist playlist = null;
				
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename,
							maxAgeMillis);
					
					// Checked after the load because a CANCEL can arrive on the main thread while
					// loadPlaylist runs.
					if (Audio345472_PlaylistManager.this.cancelled ||
							(playlistTask != null && playlistTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
						return;
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before sending, so receivers that call getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
					return;
				}
				
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	
				broadcastManager.sendBroadcast(broadcastIntent);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist orig = currentPlaylist;
				
				if (orig != null) {
					// A missing extra leaves id 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					
					Playlist expanded = null;
					
					if (Audio345472_PlaylistManager.this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, orig.id);
						
						return;
					} else if (orig != null) {
						Resources res = getResources();
						
						if (res != null) {
							expandTask = new PlaylistExpander(orig.id,
									orig.name);
							
							if (expandTask != null) {
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] typesArray = res.getStringArray(typesResId);
								
								// Copies the metadata so the expanded playlist keeps the
								// original's details.
								expandTask.description = orig.description;
								expandTask.author = orig.author;
								expandTask.version = orig.version;
								expandTask.copyright = orig.copyright;
								expandTask.className = orig.className;
								
								expanded = expandTask.
										expand(filesArray,
										titlesArray,
										descriptionsArray,
										typesArray).
										build();
							}
						}
					}
					
					// Checked after expand, since onStartCommand may cancel expandTask while it
					// runs.
					if ((expandTask != null) && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, orig.id);
						
						return;
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is told about the expanded playlist before
							// currentPlaylist is replaced by it.
							AudioService.onPlaylistExpanded(expanded);
							
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before the broadcast so receivers reading getCurrentPlaylist see
							// the expanded list.
							currentPlaylist = expanded;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
							
							// The status then moves on to SAVING and then SAVED or ERROR_SAVING,
							// with a second broadcast.
							if (saveAfterExpanding) {								
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, orig.id);
						}
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and replaces it with ERROR_SAVING when the
				// inputs are missing.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
								
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (playlistTask != null) {
					playlistTask.state = TaskState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on and queued; onHandleIntent does
		// nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
