/*
 * Mutable result holder: loaders fill either the server fields or the tag fields, and the rest
 * keep their defaults of 0 or null.
 */
package qq.abc4apps.esvaudio;

/**
 * What a track-info loader found: the stream server's statistics for a live stream, or the file's
 * metadata for other tracks. The screens compare results with empty() by reference, so it is one
 * shared instance and means "nothing found".
 */
public class TrackInfo {
    /**
     * Holds only defaults: every number 0 and every string null.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Non-zero while the stream server is online. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle;
    public String artist;
    public String album;
    public String year;

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** Never null; "" when there is no song title. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
