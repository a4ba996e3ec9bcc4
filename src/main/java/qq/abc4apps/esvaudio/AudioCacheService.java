/*
 * Keeps an in-memory map of cached audio items for the selected cache file and drives the separate
 * services that load, save, update and download it, all through local broadcasts. setCurrentFile
 * saves the outgoing map. It then either reuses a map from the static registry or creates one and
 * starts the loader. Four receivers fold loader, saver, updater and downloader results back into
 * currentCache and rebroadcast them as AudioCache events. Item changes reported through
 * statusListener stamp lastChangeTime, and saveIfChanged compares that stamp with lastSaveTime to
 * decide whether to write. Each started download raises activeDownloads and keeps the service in
 * the foreground; when tracked downloads end the count drops, and at zero the cache is saved and
 * the foreground notification removed.
 */
package qq.abc4apps.esvaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves CacheControl calls both through the binder returned by onBind and through start intents
 * handled in onStartCommand; both paths end in the same methods on this instance.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * Registry from cache file name to its in-memory map, shared by every instance and by the
     * static helpers; it is created on the first registerCache and backed by a ConcurrentHashMap.
     * Because it is static it outlives a destroyed service, so a later instance can pick a map up
     * again through switchCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast this service sends and every receiver it registers goes
     * through this in-process manager.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Optional extra listener; statusListener forwards each item status change to it when it is
     * non-null.
     */
    private CacheControl.StatusListener externalListener;
    /**
     * Reports the outcome of file deletions started by a map: success becomes a DELETED broadcast,
     * failure an ERROR broadcast carrying the formatted unable_to_delete_file text. It is declared
     * before currentCache because field initializers run in textual order, so moving it below
     * would hand the first map a null listener.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = (String fromURL, String path, boolean success) -> {
        if (success) {
            AudioCacheService.this.broadcastDeleted(fromURL, path);
        } else {
            AudioCacheService.this.broadcastErrorMessage(fromURL, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Starts out with the delete listener only, since statusListener is declared further down;
     * onCreate attaches it. switchCache and the merge path replace this map, and onDestroy sets it
     * to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, cacheDeleteListener);
    /**
     * Name of the cache file a saver is writing, or empty; startSaver will not start a second save
     * of the same name while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the file whose map is currentCache; empty until the first setCurrentFile.
     * saveIfChanged writes under it, and the loader receiver accepts plain loads only for it.
     */
    private String currentFileName = "";
    /**
     * Name last passed to the loader by loadFile and not yet answered; loadFile will not restart a
     * load for the same name, and cancelled, not-found and error results are matched against it.
     */
    private String loadingFileName;
    /**
     * A load deferred until a save ends; the saver receiver starts it after any saver result, and
     * loadFile and the loader receiver clear it once it is under way or done.
     */
    private String pendingLoadFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * lastSaveTime and lastChangeTime are compared by hasChangedSinceSave. A change stamped after
     * the start of the last completed save means the cache still needs writing. saveStartTime is
     * when the save in flight was started.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private long saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads that put the service in the foreground and have not yet reported an end; raised
     * only by startForegroundWith, lowered in the receivers and clamped at zero, where the cache
     * is saved and the foreground is dropped.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight; created on the first add and reset to null when the last one
     * is removed, so null and empty mean the same and isPendingDownload handles both.
     */
    private Set<String> pendingDownloads;

    /**
     * Handles AudioCacheSaver results. Each of the three results is acted on only when its file
     * name matches savingFileName, so a late result for an earlier save cannot clear the marker of
     * the one now running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("qq.abc4apps.esvaudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
                if(fileName!= null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Uses the time the save started, not now, so changes made while the saver was
                    // writing still count. Example: save started at 1000 ms, an item changed at
                    // 1005 ms; after this line lastSaveTime is 1000, 1005 > 1000, and
                    // hasChangedSinceSave stays true.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(fileName);
                    // Clearing the marker lets startSaver accept the next save for the same file.
                    savingFileName = "";
                    // A load that was held back is started only after the saver has reported, so
                    // it does not overlap the save.
                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if("qq.abc4apps.esvaudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
                if(fileName!= null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            } else if("qq.abc4apps.esvaudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
                if(fileName!= null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if(AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
                        AudioCacheService.this.loadFile(pendingLoadFileName);
                        AudioCacheService.this.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service makes current. Each status change stamps lastChangeTime,
     * which is what later makes saveIfChanged write the cache, and is then rebroadcast as
     * STATUS_CHANGE.
     */
    private CacheControl.StatusListener statusListener = (fromURL, state) -> {
        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
        // Broadcast an intent with info about status change
        broadcastStatusChange(fromURL, state);
        // Notify external listener
        if(externalListener != null) {
            externalListener.onStatusChanged(fromURL, state);
        }
    };

    /**
     * Handles AudioCacheLoader results for two kinds of load: plain loads started by loadFile and
     * merge loads started by mergeAndDelete, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
                if(fileName!= null && fileName.length() > 0) {
                    // Merge path: the loaded file's map is given the current map, takes its place
                    // under currentFileName, and the loaded file itself is deleted and marked not
                    // found so mergeAndDelete skips it from then on.
                    if(intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeAndDeleteSuccess = false;
                        // A merge into the current file itself would delete the current file, so
                        // the current name is refused here as it is in mergeAndDelete.
                        if(fileName.length() > 0 && !fileName.equals(AudioCacheService.this.currentFileName)) {
                            // Needs the map to be in the registry under the loaded file's name;
                            // when it is not there nothing is switched and no LOADED broadcast is
                            // sent.
                            AudioCacheMap otherCache = getRegisteredCache(fileName);
                            if(otherCache != null) {
                                // Rebinding both listeners first makes later status changes and
                                // deletions in this map report to this service.
                                otherCache.deleteListener = cacheDeleteListener;
                                otherCache.statusListener = statusListener;
                                if(otherCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                    // The current map is passed to the loaded map's mergeFrom;
                                    // this is skipped when both are the same object or there is no
                                    // current map.
                                    otherCache.mergeFrom(AudioCacheService.this.currentCache);
                                }
                                AudioCacheService.this.currentCache = otherCache;
                                // The merged map now stands for the current file, so a later save
                                // writes it under currentFileName rather than under the merged
                                // file's name. Example: current file a, merge of b; b's map ends
                                // up registered as a and saveIfChanged writes it as a.
                                registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.currentCache);
                                // Delete the merged cache file and mark it as not found
                                File file = getFileStreamPath(fileName);
                                String path =  file.getAbsolutePath();
                                if(file.exists()) {
                                    // Deletion runs in the background and its result is not
                                    // checked; the not-found mark below is set either way.
                                    FileDeleteTask fdt = new FileDeleteTask((success) -> {
                                        // result is ignored
                                    });
                                    fdt.execute(path);
                                }
                                // The mark is kept in preferences, so it survives a restart of the
                                // service.
                                markNotFound(AudioCacheService.this, fileName);
                                if(cacheMaps != null) {
                                    // Removed from the registry so a later switch to this name
                                    // creates a fresh map and starts a load instead of reusing the
                                    // merged one.
                                    cacheMaps.remove(fileName);
                                }
                                mergeAndDeleteSuccess = true;
                            }
                        }
                        // broadcast only after current cache has been switched
                        if(mergeAndDeleteSuccess) {
                            // The switch changed what the current map holds, so this stamp makes
                            // the next saveIfChanged persist the merged result; the broadcast
                            // follows only after currentCache points at it.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if(fileName.equals(AudioCacheService.this.currentFileName)){
                        // With forceUpdate, when the registered map differs from currentCache, the
                        // current map is passed to its mergeFrom before the registered map becomes
                        // current; when switchCache itself registered currentCache, the two are
                        // the same and nothing is merged.
                        switchCache(fileName, true);
                        if(fileName.equals(AudioCacheService.this.pendingLoadFileName)) {
                            AudioCacheService.this.pendingLoadFileName = "";
                        }
                        // Stamped so hasChangedSinceSave is true and the loaded state is written
                        // back by a later saveIfChanged.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        // Cleared last so loadFile accepts this name again.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
                // Matched against loadingFileName, so a cancel for an older load is ignored.
                if(fileName!= null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
                // A missing merge source is only remembered, with no error broadcast, so
                // mergeAndDelete does not ask for it again.
                if(intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
                // Errors of merge loads are dropped; only a plain load being waited on produces an
                // error broadcast.
                if(!intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that finished after the user switched to another cache file. Keys are the download URLs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("qq.abc4apps.esvaudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("qq.abc4apps.esvaudio.extra.KEY");
                if(key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("qq.abc4apps.esvaudio.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT are among the downloader extras copied into the
                    // updater's start intent; a cancelled PendingIntent is ignored.
                    if(intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }
                    // Only a URL still in pendingDownloads lowers activeDownloads. If the
                    // downloader receiver already removed and counted it, this result only
                    // rebroadcasts, so a download handed to the updater is counted down in only
                    // one of the two places.
                    if(isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            // With no tracked download left, the possibly changed cache is saved
                            // before the foreground state ends.
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true); // also removes notification
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if("qq.abc4apps.esvaudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("qq.abc4apps.esvaudio.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true); // also removes notification
                        }
                    }
                }
            } else if("qq.abc4apps.esvaudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("qq.abc4apps.esvaudio.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(AudioCacheService.this.isPendingDownload(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true); // also removes notification
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. The cache file name attached by startDownload says which map
     * the download was started for; forCurrentFile is true only while that file is still selected.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            if("qq.abc4apps.esvaudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURL = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FROM_URI");
                if(fromURL != null && fromURL.length() > 0) {
                    // An event is applied to currentCache when the download belongs to the
                    // selected file or when the current map answers true to isDownloaded for the
                    // URL.
                    if(forCurrentFile || AudioCacheService.this.currentCache.isDownloaded(fromURL)) {
                        String toPath = intent.getStringExtra("qq.abc4apps.esvaudio.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setItemStatus(fromURL, CacheItem.CacheState.DOWNLOADING);
                        // Make sure that we mark the item as pending
                        AudioCacheService.this.addPendingDownload(fromURL);
                        broadcastDownloading(fromURL, toPath);
                    }
                }
            }
            if("qq.abc4apps.esvaudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURL = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FROM_URI");
                if(fromURL != null && fromURL.length() > 0) {
                    if(forCurrentFile || AudioCacheService.this.currentCache.isDownloaded(fromURL)) {
                        String toPath = intent.getStringExtra("qq.abc4apps.esvaudio.extra.TO_PATH");
                        // This is the localExists value of setItemFlag; deleteItem sets it back to
                        // false once the file is gone.
                        AudioCacheService.this.currentCache.setItemFlag(fromURL, true);
                        AudioCacheService.this.currentCache.setItemStatus(fromURL, CacheItem.CacheState.DOWNLOADED);
                        if(intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to do
                                }
                            }
                        }
                        // Read before the removal below; after it isPendingDownload would be false
                        // and a tracked download of another file would not be counted down.
                        boolean countedAsActive = forCurrentFile || AudioCacheService.this.isPendingDownload(fromURL);
                        if(AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromURL);
                            if(AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURL, toPath);
                        // A download that was neither for the current file nor tracked leaves
                        // activeDownloads alone, since startForegroundWith was not called for it
                        // here.
                        if(countedAsActive) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true); // also removes notification
                            }
                        }
                    }
                    if(!forCurrentFile) { // download belongs to another cache file, let the updater store it
                        String fromUrl = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FROM_URI");
                        String toPath = intent.getStringExtra("qq.abc4apps.esvaudio.extra.TO_PATH");
                        // All three values must be non-empty, so an event without a cache file
                        // name is not handed over.
                        if(fileName != null && !fileName.isEmpty() && fromUrl != null && !fromUrl.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // Create a new Service invocation for the updater
                            Intent updateIntent = new Intent("qq.abc4apps.esvaudio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying all downloader extras first passes AUTOPLAY and
                                // AUTOPLAY_INTENT along; the three puts after it add the cache
                                // file name, KEY and PATH.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("qq.abc4apps.esvaudio.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("qq.abc4apps.esvaudio.extra.KEY", fromUrl);
                            updateIntent.putExtra("qq.abc4apps.esvaudio.extra.PATH", toPath);
                            // Started through ContextCompat, which uses startForegroundService on
                            // Android 8 and later; the started service is then expected to call
                            // startForeground soon.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if("qq.abc4apps.esvaudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0) {
                    if(forCurrentFile || AudioCacheService.this.currentCache.isDownloaded(fileUrl)) {
                        long progressSoFar = intent.getLongExtra("qq.abc4apps.esvaudio.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("qq.abc4apps.esvaudio.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("qq.abc4apps.esvaudio.extra.TO_PATH");
                        // Shows only the last path segment. Example: /data/cache/abc.mp3 becomes
                        // abc.mp3; a path with neither slash nor backslash is shown whole, and a
                        // null path shows empty text.
                        String fileTitle = "";
                        if(toPath != null) {
                            fileTitle = toPath;
                            int idx = toPath.lastIndexOf('/'); // linux path
                            if(idx < 0) {
                                idx = toPath.lastIndexOf('\\'); // Windows path
                            }
                            if(idx >= 0) {
                                idx++;
                                fileTitle = fileTitle.substring(idx);
                            }
                        }
                        // Reuses the shared builder and posts under the same id as the foreground
                        // notification, so the progress bar updates that notification instead of
                        // adding another. Both byte counts are cast to int for setProgress.
                        NotificationCompat.Builder builder = getNotificationBuilder().setContentText(fileTitle)
                                .setProgress((int)totalSize, (int)progressSoFar, false);
                        Notification notification = builder.build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("qq.abc4apps.esvaudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0) {
                    // Status and count are decided separately: the status needs the item in the
                    // current map, the count only needs the download to be for the current file or
                    // tracked.
                    if(forCurrentFile || AudioCacheService.this.currentCache.isDownloaded(fileUrl)) {
                        AudioCacheService.this.currentCache.setItemStatus(fileUrl, CacheItem.CacheState.CANCELLED);
                    }
                    if(forCurrentFile || AudioCacheService.this.isPendingDownload(fileUrl)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUrl);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // Each terminal branch repeats this release step: remove the URL, lower
                        // the count, and at zero save if changed and leave the foreground.
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true); // also removes notification
                        }
                    }
                }
            } else if("qq.abc4apps.esvaudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FROM_URI");
                if(fileUrl != null && fileUrl.length() > 0) {
                    // The error status is set only for an item in the current map; the count is
                    // handled below in the same way as for cancels.
                    if(forCurrentFile || AudioCacheService.this.currentCache.isDownloaded(fileUrl)) {
                        AudioCacheService.this.currentCache.setItemStatus(fileUrl, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("qq.abc4apps.esvaudio.extra.ERROR_MESSAGE");
                        if(errorMessage != null && errorMessage.length() > 0) {
                            // The error message is sent in the file extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("qq.abc4apps.esvaudio.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // A current-file or tracked download gives back its count whether or not the
                    // item was in the current map.
                    if(forCurrentFile || AudioCacheService.this.isPendingDownload(fileUrl)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fileUrl);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true); // also removes notification
                        }
                    }
                }
            }
        }
    }
    /*
     * Constructors, cache registry
     */

    public AudioCacheService() {
    }

    /**
     * Value passed as the first AudioCacheMap constructor argument by switchCache and onCreate;
     * the field initializer of currentCache writes the same number directly.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /** Register cache with backend */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // A null or empty name is ignored; a null cache removes the entry instead of storing it,
        // since ConcurrentHashMap does not accept null values.
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /** Get preregistered cache for file */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        // Returns null for a null or empty name, when nothing has been registered yet, or when the
        // name has no map.
        AudioCacheMap rv = null;
        if(fileName != null && fileName.length() > 0) {
            if(cacheMaps != null) {
                rv = cacheMaps.get(fileName);
            }
        }
        return rv;
    }

    /**
     * Persists a not-found mark for a cache file name in the service's private preferences, under
     * notfound_ followed by the name; apply writes it asynchronously. isMarkedNotFound reads it
     * back for mergeAndDelete.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pedit = prefs.edit();
                if (pedit != null) {
                    // Remember that this cache file could not be found
                    pedit.putBoolean("notfound_" + fileName, true);
                    pedit.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name and for names not marked; this class only sets the mark and
     * has no call that clears it.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean rv = false;
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                rv = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return rv;
    }

    /**
     * Each call must be balanced by one later decrement in a receiver, or activeDownloads stays
     * above zero and the service stays in the foreground. The notification id is the one progress
     * updates post to.
     */
    private void startForegroundWith(Notification notification) {
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /*
     * Cache file I/O and switching
     */

    /** Start persisting the in-memory cache */
    private void startSaver(String fileName, AudioCacheMap cache) {
        // Needs a non-empty name and a map. A save already running for the same name is not
        // started twice, but a save of another name replaces savingFileName, so only the later
        // save's result is matched.
        if(fileName != null && fileName.length() > 0 && cache != null) {
            if(!fileName.equals(this.savingFileName)) {
                // Start saving in foreground
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // Register temporarily, persist in-memory representation to local private file using save intent
                AudioCacheService.registerCache(fileName, cache);
                // Prepare Intent for saver
                saverIntent.putExtra("qq.abc4apps.esvaudio.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Stamped before the saver starts, so any change made while it runs is later than
                // this time.
                saveStartTime = System.currentTimeMillis();
                // Started through ContextCompat, which uses startForegroundService on Android 8
                // and later.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Always saves currentCache, under whatever name it is given; onStartCommand can pass a name
     * other than currentFileName.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, this.currentCache);
    }

    /**
     * Writes the current map under currentFileName only when a change was stamped after the last
     * completed save's start; with an empty current name startSaver does nothing.
     */
    private void saveIfChanged() {
        if(this.hasChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }
    /** Start loading the named cache */
    final void loadFile(String fileName) {
        // Null or empty names and a repeat of the load already waiting are ignored. The loader
        // runs as an ordinary started service and answers through the loader receiver.
        if(fileName != null && fileName.length() > 0) {
            if(!fileName.equals(loadingFileName)) {
                // Start loading audio cache file
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                // Prepare Intent for loader
                loaderIntent.putExtra("qq.abc4apps.esvaudio.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                if(fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Registering before saving keeps the map reachable by name, so switching back to this file
     * reuses it instead of reloading it.
     */
    private void saveCurrent() {
        // Register the current cache and save it
        AudioCacheService.registerCache(this.currentFileName, this.currentCache);
        this.saveFile(this.currentFileName);
    }

    /**
     * Makes newFileName current. A map already in the registry is reused, and with forceUpdate the
     * current map is first passed to its mergeFrom; otherwise a new map is registered and a load
     * is started to fill it.
     */
    private void switchCache(String newFileName, boolean forceUpdate) {
        // Check if we already have the cache in memory.
        AudioCacheMap otherCache = getRegisteredCache(newFileName);
        if(otherCache != null) {
            // Replace callbacks
            otherCache.deleteListener = cacheDeleteListener;
            otherCache.statusListener = statusListener;
            if(forceUpdate && this.currentCache != null) {
               // Merge values of the current cache into the registered one
               if(otherCache != this.currentCache) {
                   otherCache.mergeFrom(this.currentCache);
               }
            }
            this.currentCache = otherCache;
        } else {
            // Need to create a new cache
            this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheDeleteListener);
            this.currentCache.statusListener = statusListener;
            // Registered before loadFile so the loader receiver's switchCache call finds this map
            // when LOADED arrives.
            AudioCacheService.registerCache(newFileName, this.currentCache);
            // Start loading audio cache file
            loadFile(newFileName);
        }
        // Set last; the loader receiver applies a plain LOADED result only when its name equals
        // currentFileName.
        this.currentFileName = newFileName;
    }

    /**
     * ArraySet holds each URL once, so a DOWNLOADING event for a URL startDownload already added
     * does not add it twice.
     */
    private void addPendingDownload(String key) {
        if(this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /*
     * Status change and error broadcasts
     */

    /** Notify receiver of status change */
    private void broadcastStatusChange(String fromURL, CacheItem.CacheState newStatus) {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent as its enum name, which receivers can turn back into a CacheState with
        // valueOf.
        intent.putExtra("qq.abc4apps.esvaudio.extra.STATUS", newStatus.name());
        intent.putExtra("qq.abc4apps.esvaudio.extra.FILE", fromURL);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Notify receiver that we have started downloading an audio asset */
    final void broadcastDownloading(String fromURL, String saveToFilename) {
        // Carries the source URL and the local target path, the same pair broadcastDownloaded
        // sends.
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI", fromURL);
        intent.putExtra("qq.abc4apps.esvaudio.extra.TO_PATH", saveToFilename);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Notify receiver that we have downloaded an audio asset */
    final void broadcastDownloaded(String fromURL, String saveToFilename) {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI", fromURL);
        intent.putExtra("qq.abc4apps.esvaudio.extra.TO_PATH", saveToFilename);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Notify receiver that the file has been loaded from the index */
    final void broadcastLoaded(String forFile) {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("qq.abc4apps.esvaudio.extra.FILENAME", forFile);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Notify receiver that we have saved the file to the index */
    final void broadcastSaved(String forFile) {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("qq.abc4apps.esvaudio.extra.FILENAME", forFile);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Notify receiver that we have successfully deleted the cache file */
    final void broadcastDeleted(String fromURL, String fileName) {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI", fromURL);
        intent.putExtra("qq.abc4apps.esvaudio.extra.TO_PATH", fileName);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Notify receiver that loading or saving of a cache file has been cancelled */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("qq.abc4apps.esvaudio.extra.FILENAME", fileName);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Send default error message */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No file name, so we can't detect out-of sync condition
        intent.putExtra("qq.abc4apps.esvaudio.extra.FILE", "");
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Send customized error message */
    final void broadcastErrorMessage(String forFileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("qq.abc4apps.esvaudio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("qq.abc4apps.esvaudio.extra.FILE", forFileName);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Local private API
     */

    private boolean hasChangedSinceSave() {
        // Changes stamped in the same millisecond as the start of the last save do not count as
        // changes.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /** Check if a URL is currently being downloaded */
    final boolean isPendingDownload(String fromURL) {
        // False for a null URL or when no download is tracked.
        return this.pendingDownloads != null && fromURL != null && this.pendingDownloads.contains(fromURL);
    }

    /**
     * Built once and reused, so every progress update changes the same builder; callers set the
     * content text on each use because the previous text stays. The channel id must match the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()  {
        if(this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /*
     * CacheControl Methods
     */

    @Override
    public void setCurrentFile(String fileName) {
        // An empty name does nothing, and so does the current name. With no file selected yet, the
        // new file is switched to with forceUpdate. Otherwise the outgoing file is saved and
        // registered before a plain switch.
        if(fileName.length() > 0) {
            if (this.currentCache != null) {
                if (fileName.equals(this.currentFileName)) {
                    // NOOP
                    return;
                }
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    this.saveCurrent();
                } else {
                    // forceUpdate only matters when a map is registered under the name; when none
                    // is, the unnamed map is replaced by a fresh one and a load is started.
                    this.switchCache(fileName, true);
                    return;
                }
            }
            // Reached after saveCurrent, or when there is no current map at all; no merge happens
            // on this switch.
            this.switchCache(fileName, false);
        }
    }

    @Override
    public String getCacheDirectory() {
        // Like the other queries below, answers from currentCache and falls back to a fixed value
        // once onDestroy has set it to null.
        return this.currentCache != null ? this.currentCache.getCacheDirectory() : "";
    }

    @Override
    public boolean downloadFile(String fromURL) {
        // Plain download with no overwrite and no autoplay; the return value follows
        // startDownload.
        return this.startDownload(fromURL, false, false, null);
    }

    /**
     * Returns true when the URL is already being downloaded, already present on disk, or a new
     * download was started. It returns false when the URL is null or empty, there is no current
     * map, or CacheSettings reports caching disabled. Only the third true case starts the
     * downloader and raises activeDownloads.
     */
    public boolean startDownload(String fromURL, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean rv = false;
        if(this.isPendingDownload(fromURL)) {
            rv = true;
        } else {
            if (this.currentCache != null && fromURL != null && fromURL.length() > 0) {
                // If not overwriting, check if the file exists
                if (!overwrite) {
                    // An item the map counts as cached but whose file is gone falls through to a
                    // new download.
                    if (this.currentCache.isCached(fromURL)) {
                        String path = this.currentCache.getFilePath(fromURL);
                        File file = new File(path);
                        if (file.exists()) {
                            // file exists, do not overwrite, return a flag
                            this.currentCache.setItemStatus(fromURL, CacheItem.CacheState.READY);
                            this.broadcastAlreadyInCache(fromURL, path);
                            return true;
                        }
                    }
                }
                if(CacheSettings.isEnabled()) {
                    // Counted only when the downloader is started, whose terminal event lowers the count.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    this.startForegroundWith(notification);
                    // Update Cache
                    this.currentCache.setItemStatus(fromURL, CacheItem.CacheState.QUEUED);
                    // Make sure that cache directory exists
                    File cacheDir = new File(this.currentCache.getCacheDirectory());
                    // The mkdirs result is ignored; it also returns false when the directory
                    // already exists.
                    cacheDir.mkdirs();

                    // The temp path is stored in the map before the downloader starts, while
                    // TO_PATH carries the final file path.
                    String tempPath = this.currentCache.getTempPath(fromURL);
                    this.currentCache.setTempPath(fromURL, tempPath);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);

                    // Prepare Intent for downloader
                    downloaderIntent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI", fromURL);
                    downloaderIntent.putExtra("qq.abc4apps.esvaudio.extra.TO_PATH", this.currentCache.getFilePath(fromURL));
                    downloaderIntent.putExtra("qq.abc4apps.esvaudio.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY", autoplay);
                    // We also attach the current audio cache filename as this may switch during downloading
                    downloaderIntent.putExtra("qq.abc4apps.esvaudio.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    // Request time; cancelDownload sends a TIMESTAMP as well.
                    downloaderIntent.putExtra("qq.abc4apps.esvaudio.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        downloaderIntent.putExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloaderIntent.putExtra("qq.abc4apps.esvaudio.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("qq.abc4apps.esvaudio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(downloaderIntent);
                    // Tracked so a second request for the same URL returns true at once, and so
                    // the receivers count it down when it ends.
                    this.addPendingDownload(fromURL);
                    rv = true;
                }
            }
        }
        return rv;
    }

    /** Ask the downloader to cancel a queued or running download */
    public void cancelDownload(String fromURL) {
        // Only a QUEUED or DOWNLOADING item is cancelled. The counters are not touched here; the
        // downloader receiver adjusts them when the CANCELLED event arrives.
        if (this.currentCache != null && fromURL != null && fromURL.length() > 0) {
            CacheItem.CacheState status = this.currentCache.getItemStatus(fromURL);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("qq.abc4apps.esvaudio.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI", fromURL);
                cancelIntent.putExtra("qq.abc4apps.esvaudio.extra.TIMESTAMP", System.currentTimeMillis());
                // Sent with the current file name, like the download request.
                cancelIntent.putExtra("qq.abc4apps.esvaudio.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public boolean isCached(String fromURL) {
        // Each query here returns false, an empty string or CacheItem.empty() when currentCache is
        // null.
        return this.currentCache != null && this.currentCache.isCached(fromURL);
    }

    /** True when the current cache holds a record for the URL */
    public boolean containsItem(String fromURL) {
        // Answers whether a record exists, which is separate from isCached.
        return this.currentCache != null && this.currentCache.containsItem(fromURL);
    }

    /** Stores the playback position in the URL's cache record */
    public void setSavedPosition(String fromURL, int ms) {
        // Ignored without a current map, like the setters further down.
        if(this.currentCache != null) {
            this.currentCache.setSavedPosition(fromURL, ms);
        }
    }

    @Override
    public boolean isDownloaded( String fromURL) {
        return this.currentCache != null && this.currentCache.isDownloaded(fromURL);
    }

    @Override
    public String getFilePath(String fromURL) {
        return this.currentCache != null ? this.currentCache.getFilePath(fromURL) : "";
    }

    @Override
    public CacheItem getItem( String fromURL) {
        return this.currentCache != null ? this.currentCache.getItem(fromURL) : CacheItem.empty();
    }

    @Override
    public String getItemInfo(String fromURL) {
        return this.currentCache != null ? this.currentCache.getItemInfo(fromURL) : "";
    }

    @Override
    public boolean deleteItem(String fromURL) {
        // Returns true once the request is accepted, before the background deletion finishes;
        // false when caching is disabled, the URL is empty or the item is not cached.
        boolean rv = false;
        if (this.currentCache != null && fromURL != null && fromURL.length() > 0
                && CacheSettings.isEnabled() && this.currentCache.isCached(fromURL)) {
            // Delete cache file
            final String path = this.currentCache.getFilePath(fromURL);
            final AudioCacheMap cache = this.currentCache;
            if(path != null && path.length() > 0) {
                final File file = new File(path);
                if(file.exists()) {
                    // The callback runs later and updates the map that held the item, even after
                    // a switch or destroy.
                    FileDeleteTask fdt = new FileDeleteTask((success) -> {
                        if (success) {
                            cache.setItemFlag(fromURL, false);
                            cache.setItemStatus(fromURL, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(fromURL, path);
                        } else {
                            // Failure leaves the item's flag and status unchanged.
                            broadcastErrorMessage(fromURL, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    fdt.execute(path);
                } else {
                    // A file already missing is marked as deleted at once, without a DELETED
                    // broadcast.
                    this.currentCache.setItemFlag(fromURL, false);
                    this.currentCache.setItemStatus(fromURL, CacheItem.CacheState.READY);
                }
            }
            // assume success
            rv = true;
        }
        return rv;
    }

    @Override
    public void setItemStatus(String fromURL, CacheItem.CacheState status) {
        if(this.currentCache != null) {
            this.currentCache.setItemStatus(fromURL, status);
        }
    }

    @Override
    public void setItemFlag(String fromURL, boolean localExists) {
        if(this.currentCache != null) {
            this.currentCache.setItemFlag(fromURL, localExists);
        }
    }

    @Override
    public void setItemSize( String fromURL, int size) {
        // As with the other setters, nothing happens without a current map.
        if(this.currentCache != null) {
            this.currentCache.setItemSize(fromURL, size);
        }
    }

    @Override
    public void setItemSizeAndStatus(String fromURL, int size, CacheItem.CacheState status) {
        if(this.currentCache != null) {
            this.currentCache.setItemSizeAndStatus(fromURL, size, status);
        }
    }

    @Override
    public void mergeAndDelete(String fromFileName) {
        // An empty name, a name marked not found, or the current file name starts nothing; the
        // result arrives in the loader receiver's merge branch.
        if(fromFileName.length() > 0) {
            if (!AudioCacheService.isMarkedNotFound(this, fromFileName) && !fromFileName.equals(this.currentFileName)) {
                // start load in background with MergeAndDelete flag set
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                // Prepare Intent for loader
                loaderIntent.putExtra("qq.abc4apps.esvaudio.extra.FILENAME", fromFileName);
                // loadingFileName is not set for merge loads, so they neither block nor are
                // blocked by loadFile; the receiver tells them apart by this extra.
                loaderIntent.putExtra("qq.abc4apps.esvaudio.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Sent by startDownload when the file is already on disk, with its path in TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromURL, String path) {
        Intent intent = new Intent();
        intent.setAction("qq.abc4apps.esvaudio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("qq.abc4apps.esvaudio.extra.FROM_URI", fromURL);
        intent.putExtra("qq.abc4apps.esvaudio.extra.TO_PATH", path);
        // Send broadcast
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Android Service overrides
     */

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();

        // Needed before the receivers below are registered and before anything is broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Cache maps have no Context, so they find the cache directory in CacheSettings.
        CacheSettings.setCacheDirectory(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8 on; the id audio_cache is the one
        // getNotificationBuilder uses. Low importance with lights, vibration and badge off keeps
        // download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String description = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    description, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create internal cache controller
        if(this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheDeleteListener);
        }
        // Attached here rather than in the field initializer because statusListener is declared
        // after currentCache.
        this.currentCache.statusListener = statusListener;

        // Initiate downloader receiver
        if(downloaderReceiver == null) {
            // Create downloader receiver
            IntentFilter intentFilter = new IntentFilter("qq.abc4apps.esvaudio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("qq.abc4apps.esvaudio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("qq.abc4apps.esvaudio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("qq.abc4apps.esvaudio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("qq.abc4apps.esvaudio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listens for the five downloader events: downloading, downloaded, progress, cancelled
            // and error.
            this.downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null){
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Initiate saver receiver
        if(saverReceiver == null) {
            // Create saver receiver
            IntentFilter intentFilter = new IntentFilter("qq.abc4apps.esvaudio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("qq.abc4apps.esvaudio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("qq.abc4apps.esvaudio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts with no save in flight.
                this.savingFileName = "";
            }
        }

        // Initiate loader receiver
        if(loaderReceiver == null) {
            // Create loader receiver
            IntentFilter intentFilter = new IntentFilter("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("qq.abc4apps.esvaudio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load being waited on.
                this.loadingFileName = "";
            }
        }

        // Initiate updater receiver
        if(updaterReceiver == null) {
            // Create updater receiver
            IntentFilter intentFilter = new IntentFilter("qq.abc4apps.esvaudio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("qq.abc4apps.esvaudio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("qq.abc4apps.esvaudio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listens for the three results of the updater started by the downloader receiver.
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null){
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        // shut down receivers
        if(this.downloaderReceiver != null) {
            // Receivers are removed first so no loader, saver or downloader result reaches a
            // service being torn down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if(this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if(this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if(this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }
        // Starts a last save of the current map if it changed; its SAVED result is no longer
        // received here, so lastSaveTime is not updated.
        this.saveIfChanged();
        if(this.currentCache != null) {
            // The map may stay in the static registry, so its listeners are cleared to stop it
            // calling into this destroyed instance; switchCache in a later instance attaches new
            // ones.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
      // Registry maps are kept; only the base behaviour runs.
      super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; an unlisted action falls through to the return.
        String action = intent.getAction();
        if (action.equals("qq.abc4apps.esvaudio.AudioCache.action.START")) {
            // Nothing to do, the service is running
        } else if (action.equals("qq.abc4apps.esvaudio.AudioCache.action.SAVE_CACHE")) {
            // Write cache to file
            String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
            // A missing or empty name falls back to the current file; saveFile then writes
            // currentCache under the chosen name.
            if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped unless hasChangedSinceSave is true.
            boolean onlyIfChanged = intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || this.hasChangedSinceSave()) {
                this.saveFile(fileName);
            }
        } else if (action.equals("qq.abc4apps.esvaudio.AudioCache.action.LOAD_CACHE")) {
            // Load the named cache file, or the current one if none is given
            String fileName = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FILENAME");
            // Same fallback to the current file as for saving; loadFile ignores an empty result.
            if((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            this.loadFile(fileName);
        } else if (action.equals("qq.abc4apps.esvaudio.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("qq.abc4apps.esvaudio.AudioCache.action.DOWNLOAD")) {
            String fromURL = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("qq.abc4apps.esvaudio.extra.AUTOPLAY_INTENT");
            // The boolean result is not reported to the sender of the intent; listeners learn the
            // outcome from the broadcasts.
            startDownload(fromURL, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("qq.abc4apps.esvaudio.AudioCache.action.DELETE")) {
               // Delete a single cached file
                final String fromURL = intent.getStringExtra("qq.abc4apps.esvaudio.extra.FROM_URI");
                // The result is discarded as well; an actual deletion reports through a DELETED or
                // ERROR broadcast.
                deleteItem(fromURL);
        }
        // With START_NOT_STICKY, Android does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Nothing beyond the base behaviour runs when the task is removed; saves and downloads
        // already started are not cancelled here.
        super.onTaskRemoved(rootIntent);
    }

}
