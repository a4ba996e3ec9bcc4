/*
 * Holds one record's public and package-visible fields with no synchronization; empty() gives a
 * default record and copy() a detached duplicate.
 */
package qq.abc4apps.esvaudio;

/**
 * One record of the audio cache, kept by AudioCacheMap under the URL of its track.
 */
public class CacheItem {
    /**
     * The persisted form is name(), so constants must not be renamed.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The local file exists. */
    public boolean cached;
    /**
     * A new record is NONE, not cached, with an empty file name and zero size and saved position.
     */
    public CacheState state = CacheState.NONE;
    /** Bare name of the file in the cache directory. */
    public String fileName = "";
    int size;
    String tempPath;
    /** Saved playback position in milliseconds. */
    int savedPosition;

    /** A record for a URL the cache does not know. */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Changing the copy never changes this record, since every field is a primitive, an enum
     * constant or an immutable String.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.state = state;
        item.fileName = fileName;
        item.size = size;
        item.tempPath = tempPath;
        item.savedPosition = savedPosition;
        return item;
    }
}
