/*
 * Runs as an AsyncTask: doInBackground turns the stream URL into its status-page URL, reads the
 * page whole and parses it, recording any failure in fields that onPostExecute reads on the main
 * thread. The listener then gets onFailure, when there was one, followed by onLoaded, so it always
 * receives a TrackInfo.
 */
package qq.abc4apps.esvaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's statistics from its SHOUTcast server's status page,
 * scheme://host:port/7.html. The page body is "current listeners,status,peak,max,unique,
 * bitrate,song title", where the song title may itself contain commas. A page that cannot be
 * read or parsed is reported to the listener's onFailure, then gives TrackInfo.empty(). A
 * cancelled task reports nothing.
 */
public class ItemLoadTask extends PendingLoadTask<String> {

    /**
     * Receives a status-page result, or the failing URL with a failure code.
     */
    public interface Listener {
        void onLoaded(TrackInfo info);

        void onFailure(String url, int code);
    }

    /** Failure codes: the page could not be read, or it could not be parsed. */
    static final int NOT_READ = -1;
    static final int NOT_PARSED = -3;

    private final Listener listener;
    /**
     * Set on the worker thread and read in onPostExecute; AsyncTask makes the write visible there.
     * Null means no failure.
     */
    private String failedUrl;
    private int failure;

    public ItemLoadTask(Listener listener) {
        // Results go to the listener, not to PendingLoadEvents.
        super(null);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (failedUrl != null) {
            listener.onFailure(failedUrl, failure);
        }
        // Called after a failure too, with the empty info.
        listener.onLoaded(info);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String body;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The whole body is buffered before parsing.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                body = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Malformed URLs and I/O failures are IOExceptions, while a non-HTTP URL fails the
            // cast with a RuntimeException; both count as NOT_READ.
            return fail(urls[0], NOT_READ);
        }
        // A body that was read but does not parse gives NOT_PARSED instead.
        try {
            return parse(body);
        } catch (RuntimeException e) {
            return fail(urls[0], NOT_PARSED);
        }
    }

    private TrackInfo fail(String url, int code) {
        failedUrl = url;
        failure = code;
        return TrackInfo.empty();
    }

    /**
     * For example "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>" gives 12
     * current listeners, online, peak 40, max 100, 9 unique, 128 kbps and the song title
     * "Artist - Song, Live". Throws on a page without a body or with too few or bad numbers.
     */
    static TrackInfo parse(String page) {
        // Tags are found in a lower-case copy, so <BODY> matches too.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // The closing tag is searched for from the opening one; when start is -1 the search starts
        // at 0 and the check below rejects the page.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("No body in status page");
        }
        // A limit of 7 keeps commas after the sixth inside the title; fewer than seven values, a
        // non-numeric value or spaces around a number throw, which the caller reports as
        // NOT_PARSED.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        TrackInfo info = new TrackInfo();
        info.currentListeners = Integer.parseInt(values[0]);
        info.serverStatus = Integer.parseInt(values[1]);
        info.peakListeners = Integer.parseInt(values[2]);
        info.maxListeners = Integer.parseInt(values[3]);
        info.uniqueListeners = Integer.parseInt(values[4]);
        info.bitrate = Integer.parseInt(values[5]);
        info.songTitle = values[6];
        return info;
    }
}
