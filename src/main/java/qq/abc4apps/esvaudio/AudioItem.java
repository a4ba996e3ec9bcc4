/*
 * Parcelable value object for one track. Playlists build it with a TrackType parsed by fromString,
 * services pass it between components in a Parcel, and isSameAs decides whether two items are the
 * same track. Type checks such as isAsset and isDownloadable steer whether a track is read from
 * assets, streamed or cached.
 */
package qq.abc4apps.esvaudio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is the asset path (under the playlist's folder) for bundled
 * tracks and the URL for web files and live streams; it is also the cache key.
 */
public class AudioItem implements Parcelable {
    /**
     * The track kinds, named in the track-types arrays as "asset", "web", "live" and "m3u".
     */
    public enum TrackType {
        ASSET, WEB_FILE, LIVE_STREAM, M3U_PLAYLIST;

        /**
         * Indexed by ordinal, so its order must match the constants above.
         */
        private static final String[] NAMES = {"asset", "web", "live", "m3u"};

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Throws IllegalArgumentException for a name that is not one of the four.
         */
        static TrackType fromString(String name) {
            for (TrackType type : values()) {
                // Example: "web" matches NAMES[1], the ordinal of WEB_FILE; the match is
                // case-sensitive.
                if (NAMES[type.ordinal()].equals(name)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + name);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String trackNumber;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A placeholder that is the same as no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean hasWebUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Only web files can be downloaded into the cache; live streams never end.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.WEB_FILE;
    }

    public boolean isSameAs(AudioItem other) {
        // Artist, album, year and track number are not compared, so items that differ only there
        // count as the same; a null field matches null through TextUtils.equals.
        return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not, whichever side holds the null.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel; the type travels as its constant name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackNumber);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is null until the last string is read; valueOf throws for a name that is
            // not a constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackNumber = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
