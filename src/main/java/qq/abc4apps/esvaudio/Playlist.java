/*
 * Holds the tracks and navigation state of one playlist. A playlist is built either from parallel
 * resource arrays by PlaylistBuilder or, with M3U entries read and replaced by their tracks, by
 * PlaylistExpander, whose builder returns null on failure or cancel. next() and previous() walk
 * the play order, either the list order or a lazily made shuffled order, honouring the repeat
 * mode. PlaylistTask saves and restores the fields and tracks as JSON in app-private storage; the
 * playback state and shuffled order are not saved. None of the instance state is synchronized.
 */
package qq.abc4apps.esvaudio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import qq.abc4apps.esvaudio.AudioItem.TrackType;

/**
 * An ordered list of tracks with a current track and repeat and shuffle modes. Tracks are played
 * in the play order: the list order, or while shuffling the random order made by shuffle().
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Why the current track moves on: a user's request, or the end of the track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * How M3U entries become tracks: AUTOMATIC, by the playlist manager's EXPAND.
     */
    public enum PlaylistExpansion { AUTOMATIC }

    /**
     * Handed out by getLock(); nothing in this class synchronizes on it, so its callers decide
     * what it guards.
     */
    private static final Object LOCK = new Object();
    /**
     * The application, recorded by PlaylistBuilder, from which PlaylistExpander reads bundled M3U
     * files.
     */
    private static Context appContext;
    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random random = new Random();

    public String id, name, folder, description, created, author, modified, version, copyright;
    /**
     * The screen that shows this playlist.
     */
    public String className;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by toJson, so a restored playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex and fromJson store any value unchecked, and
     * getCurrentItem gives null for one out of range.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order (item indexes); null until shuffle() makes one.
     */
    private int[] order;

    static Object getLock() {
        return LOCK;
    }

    /**
     * True when one of the tracks is an M3U playlist, which the playlist manager must expand.
     */
    static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        // Each entry of the types array is mapped by TrackType.fromString; the first M3U_PLAYLIST
        // ends the search.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (TrackType.fromString(type) == TrackType.M3U_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * No range check: an index that is not in the play order makes move() start from position -1,
     * so next() then goes to the first track of the order.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first track for which isSameAs holds, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id. Null gives false.
     */
    public boolean isSameAs(Playlist other) {
        // Two distinct playlists with null ids are never the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Stricter than isSameAs: also the same tracks in the same order and the same current track.
     */
    public boolean matches(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Cheap checks first; the per-track comparison below uses AudioItem.isSameAs in list order
        // and ignores the shuffle order.
        if (!isSameAs(other) || currentIndex != other.currentIndex || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the next track in the play order and returns true, or returns false with the
     * current track unchanged when there is none. A completed track is repeated in ONE_TRACK;
     * ALL_TRACKS wraps round at the end.
     */
    public boolean next(AdvanceReason reason) {
        // Only a completed track repeats in ONE_TRACK; a MANUAL advance moves on, and with no
        // valid current track the call falls through to move.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /**
     * As next, backwards; ALL_TRACKS wraps round at the start.
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Finds the current track's position in the play order and steps from it. A current index not
     * in the order counts as position -1, so a forward step lands on the first entry. Example:
     * three tracks in list order, current 2, step 1 gives position 3, which wraps to track 0 with
     * ALL_TRACKS and otherwise returns false with the index unchanged.
     */
    private boolean move(int step) {
        int[] playOrder = playOrder();
        if (playOrder.length == 0) {
            return false;
        }
        int position = -1;
        // Each index appears once in the order, so at most one position matches.
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                position = i;
            }
        }
        position += step;
        if (position < 0 || position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wrapping goes to the opposite end: forward to the first entry, backward to the last.
            position = step > 0 ? 0 : playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * SEQUENTIAL builds a fresh identity order on each call; SHUFFLE returns the stored order,
     * making one on first use.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null) {
                shuffle();
            }
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Makes a new random play order, starting with the current track.
     */
    public void shuffle() {
        // Inside-out Fisher–Yates: each index i is placed at a random slot j ≤ i and the previous
        // occupant of j moves to i, giving every permutation an equal chance. Example with three
        // tracks and draws j = 0, 1, 1: [0], then [0,1], then [0,2,1].
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            int j = random.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // Swaps the current track into the first slot, so it leads the new order and next() moves
        // on from it; the slot it leaves then holds a different index, so no second swap occurs.
        // With no current track (-1) nothing matches. Continuing the example with current 2:
        // [0,2,1] becomes [2,0,1].
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /**
     * True when both play their tracks in the same order.
     */
    public boolean sharesOrderWith(Playlist other) {
        // Calling playOrder() may create a shuffled order for either playlist as a side effect.
        // Two SEQUENTIAL playlists of the same length always share their order.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Writes the settings, currentIndex and each track's fields; null values are left out, since
     * JSONObject.put removes a key given null, which is why fromJson reads them with a null
     * fallback.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year)
                    .put("trackNumber", item.trackNumber).put("trackType", item.trackType.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("folder", folder)
                .put("description", description).put("created", created).put("author", author)
                .put("modified", modified).put("version", version).put("copyright", copyright)
                .put("className", className).put("repeatMode", repeatMode.name())
                .put("shuffleMode", shuffleMode.name()).put("currentIndex", currentIndex)
                .put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.created = json.optString("created", null);
        playlist.author = json.optString("author", null);
        playlist.modified = json.optString("modified", null);
        playlist.version = json.optString("version", null);
        playlist.copyright = json.optString("copyright", null);
        playlist.className = json.optString("className", null);
        // An unknown enum name throws IllegalArgumentException and a missing key JSONException;
        // PlaylistTask.read turns both into an IOException.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        // Restored as saved, with no check against the number of tracks.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("uri", null),
                    track.optString("title", null), track.optString("description", null),
                    TrackType.valueOf(track.getString("trackType")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            item.trackNumber = track.optString("trackNumber", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Gathers a playlist's tracks and settings; build() gives the playlist, or null when an
     * expansion failed or was cancelled.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public PlaylistExpansion expansion;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;
        private final Playlist playlist = new Playlist();
        private boolean failed;

        public PlaylistBuilder(Context context) {
            // A null context, as PlaylistExpander passes, leaves an earlier application context in
            // place, so a builder made with a Context must come before any asset M3U is expanded.
            if (context != null) {
                appContext = context.getApplicationContext();
            }
        }

        /**
         * Adds one track per entry of the four arrays, as they are (M3U entries are not read).
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            // The titles, descriptions and types arrays must be at least as long as the files
            // array; each call appends, so calling it twice gives both sets of tracks.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        TrackType.fromString(types[i])));
            }
            return this;
        }

        /**
         * Each call returns the same Playlist object. Unset shuffle and repeat modes keep
         * SEQUENTIAL and OFF, and the current index stays -1.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            playlist.id = playlistId;
            playlist.className = className;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }
    }

    /**
     * Reads or writes a playlist as JSON in the app's private files. CANCELLED, set from another
     * thread, is never overwritten, so the manager reads nothing after a cancel.
     */
    public static class PlaylistTask {
        public enum TaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because a cancel may be written from another thread while open or save runs.
         */
        public volatile TaskState state = TaskState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long savedAtMillis;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistTask() {
        }

        public PlaylistTask(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == TaskState.FAILED;
        }

        /**
         * Once CANCELLED, later transitions are ignored, so a cancel during open or save is still
         * visible afterwards.
         */
        private void setState(TaskState newState) {
            if (state != TaskState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its savedAtMillis. A missing file throws FileNotFoundException, an
         * unreadable one IOException.
         */
        public void open(Context context, String path) throws IOException {
            // The whole file is read into memory before parsing.
            setState(TaskState.RUNNING);
            try (InputStream in = context.openFileInput(path)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The file must be a JSON object with savedAtMillis and playlist, the layout save
                // writes; a missing savedAtMillis fails the open.
                json = new JSONObject(bytes.toString("UTF-8"));
                savedAtMillis = json.getLong("savedAtMillis");
                setState(TaskState.FINISHED);
            } catch (IOException | JSONException e) {
                setState(TaskState.FAILED);
                // Parse errors are wrapped so callers handle a single exception type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The playlist of the opened file.
         */
        public Playlist read(Context context) throws IOException {
            // Call only after open succeeded; json is set there. Parsing the playlist is left to
            // this step, so a file can open and still fail here.
            try {
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist with the current time as savedAtMillis.
         */
        public void save(Context context, String path) throws IOException {
            setState(TaskState.RUNNING);
            // Set before writing, so it holds the attempted time even if the write fails.
            savedAtMillis = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file under the same name.
            try (OutputStream out = context.openFileOutput(path, Context.MODE_PRIVATE)) {
                out.write(new JSONObject().put("savedAtMillis", savedAtMillis)
                        .put("playlist", playlist.toJson()).toString().getBytes("UTF-8"));
                setState(TaskState.FINISHED);
            } catch (JSONException e) {
                setState(TaskState.FAILED);
                throw new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist from the track arrays with each M3U entry replaced by the tracks it lists.
     * An M3U is read from the assets or, for an http(s) URL, from the web. cancel() may be called
     * from another thread and stops a download under way.
     */
    public static class PlaylistExpander {
        public String description, created, author, modified, version, copyright, className;
        private final String id;
        private final String name;
        /**
         * Uses PlaylistTask's states; volatile so a cancel from another thread is seen by the
         * loops in expand and readM3u.
         */
        private volatile PlaylistTask.TaskState state = PlaylistTask.TaskState.PENDING;
        /**
         * The web connection being read, or null; volatile so cancel can disconnect it from
         * another thread.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistTask.TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistTask.TaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistTask.TaskState.CANCELLED;
        }

        public void cancel() {
            // The state is set before disconnecting, so whatever error the disconnect causes is
            // met with a cancelled state and the builder is marked failed.
            state = PlaylistTask.TaskState.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /**
         * The returned builder builds null when an M3U could not be read or the expansion was
         * cancelled.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                                      String[] types) {
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.playlistId = id;
            builder.className = className;
            // Fills the builder's playlist directly; the builder's id and class name are applied
            // only in build().
            Playlist playlist = builder.playlist;
            playlist.name = name;
            playlist.description = description;
            playlist.created = created;
            playlist.author = author;
            playlist.modified = modified;
            playlist.version = version;
            playlist.copyright = copyright;
            // A cancel made before expand started is kept.
            if (!isCancelled()) {
                state = PlaylistTask.TaskState.RUNNING;
            }
            try {
                // The cancel check runs between entries, so tracks added so far stay in the
                // playlist but build() returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromString(types[i]);
                    if (type == TrackType.M3U_PLAYLIST) {
                        // An M3U entry's description goes to every track it lists; its title is
                        // not used.
                        readM3u(files[i], descriptions[i], playlist.items);
                    } else {
                        playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // One unreadable M3U ends the whole expansion; the entries after it are not read.
                e.printStackTrace();
                builder.failed = true;
            }
            // A cancelled expansion always builds null, even if every entry had been read, and
            // keeps the CANCELLED state.
            if (isCancelled()) {
                builder.failed = true;
            } else {
                state = builder.failed ? PlaylistTask.TaskState.FAILED : PlaylistTask.TaskState.FINISHED;
            }
            return builder;
        }

        /**
         * Adds a track for each entry; the #EXTINF line before it gives its title, and a negative
         * duration there marks a live stream. Relative entries are resolved against the M3U's own
         * location.
         */
        private void readM3u(String file, String description, List<AudioItem> items)
                throws IOException {
            // Only http and https count as web; anything else is opened as an asset path.
            boolean web = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            if (web) {
                // Stored before connecting, since openConnection does not connect and
                // getInputStream does; a cancel that has already happened returns here before any
                // request is sent.
                connection = (HttpURLConnection) new URL(file).openConnection();
                if (isCancelled()) {
                    return;
                }
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(file);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String title = null;
                boolean live = false;
                // The cancel check between lines stops a long list early.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Text after the first comma is the title: "#EXTINF:-1,Radio One" gives
                        // "Radio One" and marks a live stream, while "#EXTINF:215,Song" gives
                        // "Song" and not live. No comma leaves no title.
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                        live = line.startsWith("#EXTINF:-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = web ? new URL(new URL(file), line).toString()
                                : line.contains("://") ? line
                                : file.substring(0, file.lastIndexOf('/') + 1) + line;
                        // An entry with no scheme separator is an asset; otherwise the preceding
                        // #EXTINF decides between live stream and web file.
                        TrackType type = !uri.contains("://") ? TrackType.ASSET
                                : live ? TrackType.LIVE_STREAM : TrackType.WEB_FILE;
                        // Without a title the entry line itself is shown.
                        items.add(new AudioItem(uri, title != null ? title : line, description, type));
                        // Reset so an entry without its own #EXTINF does not inherit the previous
                        // one's title or live flag.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                // Cleared so a later cancel does not disconnect a connection whose list is
                // finished.
                connection = null;
            }
        }
    }
}
