/*
 * Holds one cache file's records in a LinkedHashMap kept in access order, so every lookup through
 * get moves a record to the newest end and eviction takes the least recently touched one. Setters
 * create missing records through itemFor. State changes are announced to statusListener after the
 * lock is released. Evictions delete files through FileDeleteTask and report to deleteListener.
 * writeTo and readFrom turn the records into a JSON array and back, and the loader, saver and
 * updater services move that array to and from app files.
 */
package qq.abc4apps.esvaudio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory index of one cache file: records keyed by URL, least recently used first. When more
 * than capacity records are held the eldest is dropped, and its cached file is deleted and
 * reported to deleteListener. Worker services and tasks use maps too, so access is synchronized.
 */
public class AudioCacheMap {
    /** Shared empty map; nothing writes to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set from outside the class; volatile so worker threads see the latest listener without
     * taking the lock.
     */
    volatile CacheControl.StatusListener statusListener;
    volatile CacheDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    /** Told when the file of a dropped record was deleted, or could not be. */
    public interface CacheDeleteListener {
        void onFileDeleted(String fromURL, String path, boolean success);
    }

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // 16 and 0.75 are HashMap's usual initial capacity and load factor; the true argument
        // selects access order.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insert, it drops at most one record. With capacity 2,
                // inserting A and B, reading A, then inserting C gives size 3, so B, the least
                // recently touched, goes.
                if (size() <= capacity) {
                    return false;
                }
                // Only records whose file exists have a file deleted; the record is dropped either
                // way.
                if (eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), pathOf(eldest.getValue().fileName));
                }
                return true;
            }
        };
    }

    /**
     * The cache file name of a URL: a hash of the URL and its last path segment. A name without
     * '/' is already a cache file name and is returned unchanged.
     */
    static String fileNameFor(String url) {
        if (url.indexOf('/') < 0) {
            return url;
        }
        String path = url.replaceFirst("[?#].*$", "");
        return Integer.toHexString(url.hashCode()) + "_" + path.substring(path.lastIndexOf('/') + 1);
    }

    private static String pathOf(String fileName) {
        return new File(CacheSettings.getCacheDirectory(), fileName).getPath();
    }

    private void deleteFile(final String url, final String path) {
        new FileDeleteTask((success) -> {
            // The listener is read when the deletion finishes, so it may be one set after the
            // eviction; reading it into a local avoids calling through a field cleared in between.
            CacheDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(url, path, success);
            }
        }).execute(path);
    }

    /** The record of the URL, created when missing. */
    private CacheItem itemFor(String url) {
        // This get, like the get in every getter, counts as a use and moves the record to the
        // newest end.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(url);
            items.put(url, item);
        }
        return item;
    }

    private void notifyStatus(String url, CacheItem.CacheState state) {
        CacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    /** Copies of all records, in order. */
    private synchronized Map<String, CacheItem> snapshot() {
        // Each record is copied, so callers can read or serialize the result without the lock
        // while other threads change the originals.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /** Copies the other map's records into this one; the other map's record wins. */
    void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock first, so the two locks are never held
        // together. putAll then replaces same-URL records and may evict this map's eldest ones
        // past its capacity.
        Map<String, CacheItem> copy = other.snapshot();
        synchronized (this) {
            items.putAll(copy);
        }
    }

    String getCacheDirectory() {
        return CacheSettings.getCacheDirectory();
    }

    synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    synchronized boolean isDownloaded(String url) {
        CacheItem item = items.get(url);
        return item != null && (item.cached || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        // For an unknown URL the path is derived from fileNameFor without adding a record.
        return pathOf(item != null ? item.fileName : fileNameFor(url));
    }

    /** The file a download writes before it is renamed to getFilePath. */
    String getTempPath(String url) {
        return getFilePath(url) + ".part";
    }

    synchronized void setTempPath(String url, String path) {
        itemFor(url).tempPath = path;
    }

    /** A copy of the record, or an empty record for an unknown URL. */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getItemStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized String getItemInfo(String url) {
        CacheItem item = items.get(url);
        // Example: a cached DOWNLOADED record of 1024 bytes gives "DOWNLOADED, cached, 1024
        // bytes"; an unknown URL gives an empty string.
        return item != null ? item.state.name() + (item.cached ? ", cached, " : ", ") + item.size + " bytes" : "";
    }

    void setItemStatus(String url, CacheItem.CacheState state) {
        synchronized (this) {
            itemFor(url).state = state;
        }
        // The listener is called outside the lock, so its code cannot hold up other threads using
        // this map.
        notifyStatus(url, state);
    }

    synchronized void setItemFlag(String url, boolean localExists) {
        itemFor(url).cached = localExists;
    }

    synchronized void setItemSize(String url, int size) {
        itemFor(url).size = size;
    }

    void setItemSizeAndStatus(String url, int size, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = itemFor(url);
            item.size = size;
            item.state = state;
        }
        notifyStatus(url, state);
    }

    /** Stores the position in the URL's record; a URL without a record is ignored. */
    synchronized void setSavedPosition(String url, int ms) {
        CacheItem item = items.get(url);
        if (item != null) {
            item.savedPosition = ms;
        }
    }

    /** Writes the records as a JSON array. */
    void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Works on a snapshot, so the lock is held only while copying, not while JSON is built
            // or bytes are written.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                        .put("cached", item.cached).put("state", item.state.name())
                        .put("size", item.size).put("position", item.savedPosition));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Nothing is written until every record has converted, so a JSONException leaves the
        // stream untouched.
        out.write(array.toString().getBytes("UTF-8"));
    }

    /** Reads a map written by writeTo; it has no listeners. */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The whole stream is buffered before parsing; read returns -1 at the end, which stops the
        // loop.
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        // The capacity is AudioCacheService's default, not that of the saved map. Putting into
        // items triggers eviction, so a file with more records keeps only the last ones and
        // deletes the files of dropped cached records.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.cached = object.getBoolean("cached");
                // An unknown state name makes valueOf throw IllegalArgumentException. That, and a
                // missing key, become IOException, so callers see one failure type.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.size = object.getInt("size");
                item.savedPosition = object.getInt("position");
                map.items.put(object.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
