/*
 * Drives AudioCacheService through start intents and direct calls against a local HttpServer on a
 * loopback port. It checks outcomes through the local broadcasts it records, the files on disk,
 * the saved index files and the shadowed notification and foreground state. setUp passes the four
 * index names to registerCache with null, turns caching on, starts the server and registers one
 * receiver for every cache and downloader action. tearDown releases any slow response, unregisters
 * the receiver, resets Host and stops the server. Because downloads and saves finish on other
 * threads, tests poll with Host.waitFor and then call Host.settle before checking final state.
 */
package qq.abc4apps.esvaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import qq.abc4apps.esvaudio.CacheItem.CacheState;

/** The audio cache's jobs through AudioCacheService and its workers, then the map's and downloader's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key, as in X + "FROM_URI"; CACHE prefixes both "action." and
     * "broadcast." names, and FD prefixes the downloader's broadcasts.
     */
    private static final String X = "qq.abc4apps.esvaudio.extra.";
    private static final String CACHE = "qq.abc4apps.esvaudio.AudioCache.";
    private static final String FD = "qq.abc4apps.esvaudio.FileDownloader.broadcast.";
    /**
     * Served for every plain path; its 20000 bytes are what PROGRESS_BYTES and TOTAL_BYTES must
     * reach after a full download.
     */
    private static final byte[] BODY = new byte[20000];

    /**
     * Every recorded broadcast in arrival order; events(action, url) filters it.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Requests per path, written from server threads, so an absent entry or an empty map proves a
     * URL was never fetched.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The Accept header of the latest request, volatile because the server thread writes it and
     * the test thread reads it.
     */
    private volatile String accept;
    /**
     * Set to end /slow responses early; volatile for the same reason.
     */
    private volatile boolean release;
    private HttpServer server;
    private Application app;
    private AudioCacheService cache;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Every index name used below is passed to registerCache with null before each test.
        for (String name : new String[] {"audio_cache.dat", "Audio345466_cache.dat", "first.dat", "second.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        CacheSettings.enabled = true;
        // Port 0 lets the system choose a free port, which url() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        // A thread pool lets a /slow response keep streaming while other requests are answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String kind : new String[] {"DOWNLOADED", "LOADED", "SAVED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(CACHE + "broadcast." + kind);
        }
        for (String kind : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FD + kind);
        }
        // An intent that carries categories matches only a filter listing all of them, so this
        // lets broadcasts sent with CATEGORY_DEFAULT reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The recorder is already registered when the service is obtained, so none of its
        // broadcasts are missed.
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Set before the server stops, so a /slow handler leaves its loop instead of running on
        // toward its 10-second limit.
        release = true;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        Host.reset();
        server.stop(0);
    }

    /** /missing* 404, /page* HTML, /slow* streams until released, anything else BODY as audio. */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.merge(path, 1, Integer::sum);
        accept = exchange.getRequestHeaders().getFirst("Accept");
        // Headers must be set before sendResponseHeaders; /missing and /slow also answer as
        // audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/missing")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // Length 0 means a chunked body of unknown total size; 512 bytes go out every 20
                // ms until release is set or 10 seconds pass.
                exchange.sendResponseHeaders(200, 0);
                long end = System.currentTimeMillis() + 10000;
                while (!release && System.currentTimeMillis() < end) {
                    out.write(new byte[512]);
                    out.flush();
                    Thread.sleep(20);
                }
            } else {
                // A fixed length sends Content-Length 20000, which the download test expects back
                // as TOTAL_BYTES.
                exchange.sendResponseHeaders(200, BODY.length);
                out.write(BODY);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private List<Intent> events(String action, String url) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : events) {
            // A null url matches every broadcast of the action; otherwise FROM_URI must equal it.
            if (intent.getAction().equals(action) && (url == null || url.equals(intent.getStringExtra(X + "FROM_URI")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private void start(String action, String extra, String value) {
        app.startService(new Intent(CACHE + "action." + action).setClass(app, AudioCacheService.class).putExtra(X + extra, value));
    }

    private File fileOnDisk(String url) throws IOException {
        // Writes BODY where the cache would keep that URL's file, creating parent folders, as if
        // the track had been downloaded.
        File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        return file;
    }

    private void assertNoFile(String url) {
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Checks the partial .part name as well as the final one.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
    }

    @Test
    public void openingScreenLoadsIndexMergesOldOneAndSyncsRecords() throws Exception {
        // Two index files are on disk before the screen opens: audio_cache.dat holding tone_a.wav,
        // and the screen's own older file holding one queued URL.
        AudioCacheMap index = new AudioCacheMap(16, null);
        index.setItemFlag("tone_a.wav", true); // a bundled track marked cached, with no file
        index.setItemStatus("tone_a.wav", CacheState.DOWNLOADED);
        AudioCacheSaver.writeFile(app, "audio_cache.dat", index);
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemStatus(url("/old.mp3"), CacheState.QUEUED);
        AudioCacheSaver.writeFile(app, "Audio345466_cache.dat", old);
        Host.bindAll();
        ActivityController<Audio345466> screen = Robolectric.buildActivity(Audio345466.class).setup();
        // Opening the screen loads the current index first and the screen's older one second, and
        // both records end up in the one cache.
        assertTrue(Host.waitFor(() -> events(CACHE + "broadcast.LOADED", null).size() == 2));
        assertEquals("audio_cache.dat", events(CACHE + "broadcast.LOADED", null).get(0).getStringExtra(X + "FILENAME"));
        assertEquals("Audio345466_cache.dat", events(CACHE + "broadcast.LOADED", null).get(1).getStringExtra(X + "FILENAME"));
        assertTrue(cache.containsItem("tone_a.wav"));
        assertEquals(CacheState.QUEUED, cache.getItem(url("/old.mp3")).state);
        Host.settle();
        // Once settled, the older index file no longer exists, while its record lives on in the
        // merged cache.
        assertFalse(app.getFileStreamPath("Audio345466_cache.dat").exists());
        // Coming back to the screen syncs the loaded records with the disk.
        screen.pause().stop().start().resume();
        assertTrue(Host.waitFor(() -> !cache.getItem("tone_a.wav").cached));
        // Destroying the screen ends the lifecycle the controller started.
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadIntentFetchesFileSavesIndexAndAutoplays() throws Exception {
        // Every downloader broadcast below must carry this index name as AUDIO_CACHE_FILENAME.
        cache.setCurrentFile("audio_cache.dat");
        String url = url("/a.mp3");
        // An immutable broadcast PendingIntent as the autoplay target; it counts as played once a
        // test.PLAY broadcast shows up among those the app sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(CACHE + "action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        assertTrue(Host.waitFor(() -> !events(CACHE + "broadcast.SAVED", null).isEmpty()));
        assertEquals("audio/*", accept);
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
        assertTrue(cache.getItem(url).cached);
        assertEquals(CacheState.DOWNLOADED, cache.getItem(url).state);
        List<Intent> progress = events(FD + "PROGRESS", url);
        // The last progress event reports the whole body in both counts, 20000 of 20000.
        assertEquals(BODY.length, progress.get(progress.size() - 1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.get(progress.size() - 1).getLongExtra(X + "TOTAL_BYTES", 0));
        // Collapses repeats so that a run of events of one kind counts once: DOWNLOADING, many
        // PROGRESS, DOWNLOADED gives three entries.
        List<String> order = new ArrayList<>();
        for (Intent intent : events) {
            if (intent.getAction().startsWith(FD)) {
                assertEquals("audio_cache.dat", intent.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
                String kind = intent.getAction().substring(FD.length());
                if (order.isEmpty() || !order.get(order.size() - 1).equals(kind)) {
                    order.add(kind);
                }
            }
        }
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED]", order.toString());
        assertEquals(1, events(CACHE + "broadcast.DOWNLOADED", url).size());
        // With its only download done, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Reads the saved index back from disk, proving the SAVED broadcast followed a real write.
        assertTrue(AudioCacheLoader.readFile(app, "audio_cache.dat").isCached(url));
        boolean played = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            played |= "test.PLAY".equals(intent.getAction());
        }
        assertTrue(played);
    }

    @Test
    public void cancelDownloadEndsQueuedAndRunningDownloadsWithoutFiles() {
        // The slow download runs first and holds the queued one back, so the queued one is
        // cancelled before any request for it.
        String slow = url("/slow.mp3");
        String queued = url("/queued.mp3");
        assertTrue(cache.downloadFile(slow));
        assertTrue(cache.downloadFile(queued));
        // Waiting for progress makes sure the slow transfer is under way, so its cancel hits a
        // running download; the notification then shows progress above 0.
        assertTrue(Host.waitFor(() -> !events(FD + "PROGRESS", slow).isEmpty()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Cancels the waiting download before the running one; each must end with exactly one
        // CANCELLED and no DOWNLOADED or ERROR.
        cache.cancelDownload(queued);
        cache.cancelDownload(slow);
        assertTrue(Host.waitFor(() -> events(FD + "CANCELLED", null).size() == 2));
        Host.settle();
        for (String url : new String[] {slow, queued}) {
            assertEquals(1, events(FD + "CANCELLED", url).size());
            assertTrue(events(FD + "DOWNLOADED", url).isEmpty() && events(FD + "ERROR", url).isEmpty());
            assertEquals(CacheState.CANCELLED, cache.getItem(url).state);
            assertNoFile(url);
        }
        // The queued URL was never requested from the server.
        assertNull(hits.get("/queued.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesCachedFileOrReportsWhyNot() throws Exception {
        String url = url("/a.mp3");
        File file = fileOnDisk(url);
        cache.setItemFlag(url, true);
        String stuck = url("/dir.mp3"); // a non-empty directory cannot be deleted
        File dir = new File(cache.getFilePath(stuck));
        new File(dir, "inside").mkdirs();
        cache.setItemFlag(stuck, true);
        start("DELETE", "FROM_URI", url);
        start("DELETE", "FROM_URI", stuck);
        // The two deletes may finish in either order, so the wait needs one DELETED and one ERROR.
        assertTrue(Host.waitFor(() -> !events(CACHE + "broadcast.DELETED", null).isEmpty()
                && !events(CACHE + "broadcast.ERROR", null).isEmpty()));
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).cached);
        // A deleted item stays in the map, uncached and READY.
        assertEquals(CacheState.READY, cache.getItem(url).state);
        assertEquals(url, events(CACHE + "broadcast.DELETED", null).get(0).getStringExtra(X + "FROM_URI"));
        Intent error = events(CACHE + "broadcast.ERROR", null).get(0);
        assertEquals(stuck, error.getStringExtra(X + "FILE"));
        // The message is the unable_to_delete_file string filled with the directory path, and the
        // failed item stays flagged cached.
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()), error.getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(cache.getItem(stuck).cached);
        // The item's own map is updated, though another index became current meanwhile.
        cache.setCurrentFile("first.dat");
        Host.settle();
        String moved = url("/b.mp3");
        fileOnDisk(moved);
        cache.setItemFlag(moved, true);
        // Flagged while first.dat was current, then deleted; switching to second.dat right after
        // checks that the flag is cleared in first.dat's registered map, not in whichever map is
        // current.
        assertTrue(cache.deleteItem(moved));
        cache.setCurrentFile("second.dat");
        assertTrue(Host.waitFor(() -> events(CACHE + "broadcast.DELETED", null).size() == 2));
        assertFalse(AudioCacheService.getRegisteredCache("first.dat").isCached(moved));
        assertFalse(cache.containsItem(moved));
    }

    @Test
    public void saveAndLoadCacheIntentsWriteAndReadTheIndex() throws Exception {
        cache.setCurrentFile("audio_cache.dat");
        Host.settle(); // no index yet: it starts empty
        String url = url("/a.mp3");
        cache.setItemStatus(url, CacheState.QUEUED);
        // QUEUED and a saved position of 1234 are the unsaved changes that make the
        // ONLY_IF_CHANGED save write.
        cache.setSavedPosition(url, 1234);
        app.startService(new Intent(CACHE + "action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        assertTrue(Host.waitFor(() -> !events(CACHE + "broadcast.SAVED", null).isEmpty()));
        AudioCacheMap saved = AudioCacheLoader.readFile(app, "audio_cache.dat");
        assertEquals(CacheState.QUEUED, saved.getItemStatus(url));
        assertEquals(1234, saved.getItem(url).savedPosition);
        // A change made while a save runs is written by the next save.
        start("SAVE_CACHE", "FILENAME", "");
        // Lets the started save begin, then changes the status 5 ms in, while that save may still
        // be running.
        Host.deliverStarted();
        Thread.sleep(5);
        cache.setItemStatus(url, CacheState.DOWNLOADING);
        Thread.sleep(5);
        assertTrue(Host.waitFor(() -> events(CACHE + "broadcast.SAVED", null).size() == 2));
        app.startService(new Intent(CACHE + "action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        // A third save with ONLY_IF_CHANGED must still write, since the mid-save change counts as
        // unsaved; the file then shows DOWNLOADING.
        assertTrue(Host.waitFor(() -> events(CACHE + "broadcast.SAVED", null).size() == 3));
        assertEquals(CacheState.DOWNLOADING, AudioCacheLoader.readFile(app, "audio_cache.dat").getItemStatus(url));
        String other = url("/b.mp3");
        // Adds a cached URL to the index file directly, so loading it back shows both the new
        // cached URL and the earlier record.
        saved.setItemFlag(other, true);
        AudioCacheSaver.writeFile(app, "audio_cache.dat", saved);
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(Host.waitFor(() -> !events(CACHE + "broadcast.LOADED", null).isEmpty()));
        assertTrue(cache.isCached(other));
        assertTrue(cache.containsItem(url));
        // A corrupt index is an error.
        Files.write(app.getFileStreamPath("audio_cache.dat").toPath(), "[{".getBytes("UTF-8"));
        int errors = events(CACHE + "broadcast.ERROR", null).size();
        start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        assertTrue(Host.waitFor(() -> events(CACHE + "broadcast.ERROR", null).size() == errors + 1));
        // The corrupt load added an ERROR and no LOADED.
        assertEquals(1, events(CACHE + "broadcast.LOADED", null).size());
    }

    @Test
    public void downloadFinishingAfterIndexSwitchIsStoredByUpdater() throws Exception {
        // first.dat is current when the slow download starts, and second.dat by the time it ends.
        cache.setCurrentFile("first.dat");
        Host.settle();
        String url = url("/slow.mp3");
        assertTrue(cache.downloadFile(url));
        assertTrue(Host.waitFor(() -> !events(FD + "PROGRESS", url).isEmpty()));
        String missing = url("/missing.mp3"); // fails after the switch: it waits behind the slow one
        assertTrue(cache.downloadFile(missing));
        cache.setCurrentFile("second.dat");
        // Waits for the save that follows the switch before releasing the slow download.
        assertTrue(Host.waitFor(() -> !events(CACHE + "broadcast.SAVED", null).isEmpty()));
        release = true;
        assertTrue(Host.waitFor(() -> !events(CACHE + "broadcast.DOWNLOADED", url).isEmpty()
                && !events(FD + "ERROR", missing).isEmpty()));
        Host.settle();
        // Reading first.dat from disk shows the download recorded there as cached and DOWNLOADED,
        // while the now-current map lacks the URL even though the file exists.
        AudioCacheMap first = AudioCacheLoader.readFile(app, "first.dat");
        assertTrue(first.isCached(url));
        assertEquals(CacheState.DOWNLOADED, first.getItemStatus(url));
        assertFalse(cache.containsItem(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
        // Both downloads have ended, one with an error, and the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloaderRefusesErrorStatusAndHtml() {
        String missing = url("/missing.mp3");
        String page = url("/page.mp3");
        cache.downloadFile(missing);
        cache.downloadFile(page);
        assertTrue(Host.waitFor(() -> events(FD + "ERROR", null).size() == 2));
        Host.settle();
        // The error messages are exact: the status code for /missing, and for /page only the type,
        // without its charset parameter.
        assertEquals("HTTP 404", events(FD + "ERROR", missing).get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals("Unacceptable MIME type text/html", events(FD + "ERROR", page).get(0).getStringExtra(X + "ERROR_MESSAGE"));
        // Each downloader ERROR is matched by one cache ERROR broadcast.
        assertEquals(2, events(CACHE + "broadcast.ERROR", null).size());
        for (String url : new String[] {missing, page}) {
            assertEquals(CacheState.ERROR, cache.getItem(url).state);
            assertTrue(events(FD + "DOWNLOADED", url).isEmpty());
            assertNoFile(url);
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void fileAlreadyOnDiskIsNotFetchedAndDisabledCacheQueuesNothing() throws Exception {
        String cached = url("/a.mp3");
        File file = fileOnDisk(cached);
        cache.setItemFlag(cached, true);
        // Marked cached with its file present, so the cache answers ALREADY_IN_CACHE with the
        // file's path and leaves the item READY.
        assertTrue(cache.downloadFile(cached));
        String unmarked = url("/b.mp3"); // on disk, but not marked cached: the downloader keeps it
        fileOnDisk(unmarked);
        assertTrue(cache.downloadFile(unmarked));
        assertTrue(Host.waitFor(() -> !events(FD + "DOWNLOADED", unmarked).isEmpty()));
        Intent already = events(CACHE + "broadcast.ALREADY_IN_CACHE", cached).get(0);
        assertEquals(file.getPath(), already.getStringExtra(X + "TO_PATH"));
        assertEquals(CacheState.READY, cache.getItem(cached).state);
        assertTrue(cache.getItem(unmarked).cached);
        // Neither URL reached the server.
        assertTrue(hits.isEmpty());
        CacheSettings.enabled = false;
        String off = url("/c.mp3");
        // With caching off, downloadFile returns false and adds no record.
        assertFalse(cache.downloadFile(off));
        Host.settle();
        assertFalse(cache.containsItem(off));
        assertTrue(hits.isEmpty());
        // OVERWRITE fetches a file on disk again.
        CacheSettings.enabled = true;
        // A one-byte file that OVERWRITE must replace with the full BODY.
        Files.write(file.toPath(), new byte[1]);
        app.startService(new Intent(CACHE + "action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", cached).putExtra(X + "OVERWRITE", true));
        assertTrue(Host.waitFor(() -> !events(FD + "DOWNLOADED", cached).isEmpty()));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // Only the downloads that were started were counted.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void mapNamesFilesByUrlAndEvictsLeastRecentlyUsedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The map holds two items; its listener logs each URL it reports with the success flag.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        String a = "http://host/x/song.mp3?id=1";
        String b = "http://host/y/song.mp3";
        // Both URLs end in song.mp3 yet get different file paths.
        assertNotEquals(map.getFilePath(a), map.getFilePath(b));
        map.setItemFlag(a, true);
        // The file name ends with _song.mp3, so the query string is not part of it, and
        // getFilePath gives the same path for the URL or for that name.
        assertTrue(map.getItem(a).fileName.endsWith("_song.mp3"));
        assertEquals(map.getFilePath(a), map.getFilePath(map.getItem(a).fileName));
        File file = new File(map.getFilePath(a));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setItemStatus(b, CacheState.QUEUED);
        // Touching a makes b the least recently used item.
        map.getItem(a);
        map.setItemStatus("http://host/c.mp3", CacheState.QUEUED); // drops b, used least recently
        assertFalse(map.containsItem(b));
        map.setItemStatus("http://host/d.mp3", CacheState.QUEUED); // drops a and its file
        // Only a is reported, with success true, though b was dropped too.
        assertTrue(Host.waitFor(() -> !deleted.isEmpty()));
        assertEquals("[" + a + " true]", deleted.toString());
        assertFalse(file.exists());
        // A merge keeps the merged map's record of a URL.
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemStatus("http://host/d.mp3", CacheState.DOWNLOADED);
        map.mergeFrom(other);
        assertEquals(CacheState.DOWNLOADED, map.getItemStatus("http://host/d.mp3"));
        // c survives the merge: only d's record was taken from the other map.
        assertTrue(map.containsItem("http://host/c.mp3"));
    }
}
