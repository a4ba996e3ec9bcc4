/*
 * Declares the cache service's operations, all keyed by a track's URL: queuing a download, asking
 * whether a record's file is cached or downloaded and where it lives, reading or deleting the
 * record, and setting its status, local-file flag and size, singly or together, with status
 * changes reported through StatusListener.
 */
package qq.abc4apps.esvaudio;

/**
 * The operations AudioCacheService offers on the current audio cache. Every URL names one cache
 * record.
 */
public interface CacheControl {
    /**
     * Told of every record status change; fileName is the record's key, its URL.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }

    void setCurrentFile(String fileName);

    String getCacheDirectory();

    boolean downloadFile(String fromURL);

    boolean isCached(String fromURL);

    boolean isDownloaded(String fromURL);

    String getFilePath(String fromURL);

    CacheItem getItem(String fromURL);

    String getItemInfo(String fromURL);

    boolean deleteItem(String fromURL);

    void setItemStatus(String fromURL, CacheItem.CacheState status);

    void setItemFlag(String fromURL, boolean localExists);

    void setItemSize(String fromURL, int size);

    void setItemSizeAndStatus(String fromURL, int size, CacheItem.CacheState status);

    void mergeAndDelete(String fromFileName);
}
