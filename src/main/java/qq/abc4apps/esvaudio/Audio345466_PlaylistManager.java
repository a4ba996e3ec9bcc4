/*
 * Loads, expands and saves the shared current playlist on the IntentService worker thread, one
 * queued intent at a time. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll it through the static readers without a service
 * instance. Outcomes are reported with local broadcasts. Successful loads and expansions replace
 * the static currentPlaylist, which is in turn the input for expand and save. A cancel request is
 * handled in onStartCommand on the main thread, which sets flags that onHandleIntent checks after
 * each long step.
 */
package qq.abc4apps.esvaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio345466_PlaylistManager extends IntentService {
    /**
     * The same prefix names the actions, the broadcast actions and the SharedPreferences file.
     */
    private static final String TAG = "qq.abc4apps.esvaudio.Audio345466.PlaylistManager";
    private static final String EXTRA_PREFIX = "qq.abc4apps.esvaudio.PlaylistManager.extra";
    /**
     * Static, so it outlives each service instance for as long as the process lives and is visible
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * loader and expander are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistTask loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio345466_PlaylistManager() {
        super("Audio345466_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; intents without this
     * extra default to 24 hours in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent rv = new Intent(TAG + ".action.LOAD", null, context, Audio345466_PlaylistManager.class);
        rv.putExtra(EXTRA_PREFIX + ".FILENAME", path);
        rv.putExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 0l);
        return rv;
    }
    
    /**
     * Returns the playlist only when opening succeeds and the saved copy is young enough;
     * otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left
     * at LOADING when the task reports itself cancelled or failed.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist rv = null;
        loader = new Playlist.PlaylistTask();
        if (loader != null) {
            try {
                long load_start_time = System.currentTimeMillis();
                loader.open(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // diff is the age of the saved copy; e.g. saved at 1,000 and started at
                    // 1,801,000 gives 1,800,000 ms, well within the 86,400,000 ms default. A
                    // negative diff counts as stale unless maxAge is zero or less.
                    long diff = load_start_time - loader.savedAtMillis;
                    if (maxAge <= 0L ||(diff >= 0 && diff <= maxAge) ) {
                        rv = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the load before onHandleIntent checks for
                        // cancellation or replaces currentPlaylist.
                        AudioService.onPlaylistLoaded(rv);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it has to be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return rv;
    }
    
    public static String getActionPrefix() {
        return TAG + ".";
    }
    
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from putStatus through
     * name(), which valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                rv = PlaylistStatus.valueOf(s);
            }
        }
        return rv;
    }
    
    private void broadcastSaved(String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(TAG + ".broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * The broadcast carries the current status, so callers set the status before calling this.
     */
    private void broadcastError(String path, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(TAG + ".broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
        if (path != null) {
        	broadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", path);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable through readStatus as
                // soon as this returns.
                prefsEditor.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty path goes straight to ERROR_SAVING; success returns
     * early, and an IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist existing, String path) {
    	if (existing != null && path != null && ! "".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistTask(existing);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, path);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(path);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }
    
    /**
     * The field feeds onDestroy and the broadcasts, while the preference feeds the static readers,
     * so both are always updated together.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(PREF_STATUS, s);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These readers use the stored preference, so after an interrupted run they can report a
     * status left over from that run.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If saving, do not interrupt
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistTask.TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending()  || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((TAG + ".action.LOAD").equals(action)) {
                // LOADING is stored before the path is checked, so pollers see work in progress at
                // once.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String path = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                // 24*60*60*1000 is one day, 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + ".MAX_AGE_MILLISECS", 24*60*60*1000);
                if (path != null && ! "".equals(path)){
                    playlist = loadPlaylist(path, maxAge);
                } else {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }
                // Check that we were not cancelled if service is about to shutdown
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(TAG + ".broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", path);
                    broadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(TAG + ".broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the task stopped without an exception.
                    broadcastIntent.putExtra(EXTRA_PREFIX + ".STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + ".FILENAME", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((TAG + ".action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist;
                // A local snapshot, so the whole expansion works on one playlist even if the
                // static field changes.
                Playlist existingPlaylist = currentPlaylist;
                String playlistId = null;
                if (existingPlaylist != null) {
                    playlistId = existingPlaylist.id;
                    // The expand intent has to carry all four string-array resource ids, since
                    // each is passed to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra(EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra(EXTRA_PREFIX + ".TRACK_TYPES_RES_ID", 0);
                    String path = intent.getStringExtra(EXTRA_PREFIX + ".FILENAME");
                    // A null path still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (! "".equals(path) && intent.getBooleanExtra(EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descs = r.getStringArray(descsResId);
                                String[] types = r.getStringArray(typesResId);
                                expander.description = existingPlaylist.description;
                                expander.created = existingPlaylist.created;
                                expander.author = existingPlaylist.author;
                                expander.modified = existingPlaylist.modified;
                                expander.className = existingPlaylist.className;
                                // The playlist-level fields are copied onto the expander, so the
                                // built playlist keeps the id, name and other metadata of the one
                                // it expands.
                                playlist = expander.expand(files, titles, descs, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked after expansion and before anything is published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Gets the expanded playlist; currentPlaylist is swapped after this call.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(TAG + ".broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + ".PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            // Saving sets its own SAVING, then SAVED or ERROR_SAVING status,
                            // replacing EXPANDED.
                            savePlaylist(playlist, path);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ((TAG + ".action.SAVE").equals(action)) {
                // With no current playlist this ends in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + ".FILENAME"));
            } else if ( (TAG + ".action.CANCEL").equals(action)) {
                // We don't know about cancel here; it goes to onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when the intent arrives, so a cancel takes effect at once
        // instead of waiting behind queued work.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && (TAG + ".action.CANCEL").equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistTask.TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        } 
        // The cancel intent is still handed to super, which queues it; onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent,  flags,  startId);
    }
}
