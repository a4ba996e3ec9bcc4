/*
 * Checks the Track info entry of a row's context menu on both screens in SCREENS. A loopback
 * HttpServer answers /7.html from the mutable page field and counts requests in hits. Each test
 * opens a screen with open and reaches into its private playlist by reflection to set an item's
 * type and uri. It then long-presses the row, clicks the menu entry, waits for the info dialog and
 * reads its sections. The page field chooses the reply: a body, a 404 for null, or, for "hang", a
 * wait on the release latch. unreadableStatusPages drives ItemLoadTask directly, without a screen.
 */
package qq.abc4apps.esvaudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.google.common.util.concurrent.Uninterruptibles;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Track info from a row's context menu on both screens; the test plays the host. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog text is built with the platform line separator, so exact comparisons assume
     * the dialog joins its lines the same way.
     */
    static final String NL = System.getProperty("line.separator");
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio345466.class, Audio345472.class);
    /**
     * The handler blocks on this latch while page is "hang"; counting down a second time in
     * tearDown has no effect once it is open.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * The default reply, traced through liveStreamShowsStatusPage's expectations: the 1st and 5th
     * values fill the current-listeners line (12, 9), the 3rd is the peak (40), the 4th the
     * maximum (100), the 6th the bitrate (128), and the rest after the 7th value's start,
     * including its comma, is the song text.
     */
    private String page = "<HTML><BODY>12,1,40,100,9,128,Artist - Song, Live</BODY></HTML>";
    /**
     * Incremented on the server's handler thread and read on the test thread;
     * failedStatusPageIsNotRequestedAgain resets it for each screen.
     */
    private int hits;

    @Before
    public void setUp() throws Exception {
        server = serve();
        server.createContext("/7.html", exchange -> {
            hits++;
            if ("hang".equals(page)) {
                Uninterruptibles.awaitUninterruptibly(release);
            }
            // A null page gives a 404; a length of 0 makes HttpServer send a chunked body, and
            // because nothing is written, that body is empty.
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        // Opens the latch first, so a handler still blocked on "hang" can return, because stop(0)
        // does not wait for running exchanges.
        release.countDown();
        server.stop(0);
        Host.reset();
    }

    static HttpServer serve() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    static ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        // A fresh host, so no screen opened before in the test receives broadcasts.
        Host.reset();
        Host.bindAll();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Host.settle();
        return controller;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones; a name missing there throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static AudioItem item(Activity screen, int index) throws Exception {
        return ((Playlist) field(screen, "playlist")).getItem(index);
    }

    /** Long-presses the row; the index of the context menu entry with that title, or -1. */
    static int find(Activity screen, int row, int title) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 1000 by 2000 layout gives the RecyclerView child views, so getChildAt(row) is
        // not null; measure(0, 0) passes UNSPECIFIED specs.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        // A true result means a long-click listener handled the press; the context menu dialog it
        // opens is then the latest dialog.
        assertTrue(recycler.getChildAt(row).performLongClick());
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches by the resolved string resource text, so entries are found by the same
            // string the app shows.
            if (s(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                return i;
            }
        }
        return -1;
    }

    static void pick(Activity screen, int row, int title) {
        int index = find(screen, row, title);
        // The entry's text is the assertion message, so a failure names the entry that was
        // missing.
        assertTrue(s(title), index >= 0);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    static String s(int res, Object... args) {
        return RuntimeEnvironment.getApplication().getString(res, args);
    }

    /** Opens the screen, makes row 1 that kind of track and picks Track info: the progress shows. */
    private static Activity trackInfo(Class<? extends Activity> screenClass, AudioItem.TrackType type, String uri)
            throws Exception {
        Activity screen = open(screenClass).get();
        // Fields are changed after setup and before the click, so the load reads the new type and
        // uri; row 1 needs a playlist of at least two items.
        item(screen, 1).trackType = type;
        item(screen, 1).uri = uri;
        pick(screen, 1, R.string.audio_context_menu_track_info);
        // The progress dialog must already be the latest dialog right after the click, before any
        // result arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return screen;
    }

    private static Dialog infoDialog() {
        // Polls until the latest dialog has a title_text view, which the progress dialog lacks;
        // fails if waitFor reports it never appeared.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** The section's text, or null when the section is hidden. */
    private static String section(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both INVISIBLE and GONE count as hidden here.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // Job 1: a live stream shows the song title and the five server lines from /7.html.
    @Test
    public void liveStreamShowsStatusPage() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = trackInfo(screenClass, AudioItem.TrackType.LIVE_STREAM, url(server, "/stream;"));
            Dialog dialog = infoDialog();
            // The expected title section is the item's title, a blank line, then the song text
            // from the page, comma included.
            assertEquals(item(screen, 1).title + NL + NL + "Artist - Song, Live", section(dialog, R.id.title_text));
            assertEquals(s(R.string.metadata_status_online) + NL + s(R.string.metadata_current_listeners, 12, 9)
                    + NL + s(R.string.metadata_peak_listeners, 40) + NL + s(R.string.metadata_max_listeners, 100)
                    + NL + s(R.string.metadata_bitrate, 128), section(dialog, R.id.shoutcast_text));
        }
    }

    // Jobs 2 and 3: the metadata of a bundled asset (read through its file descriptor) and of a
    // web file (read from its URL) fill artist, album and year, with the track's title and
    // description and no server section; an empty one is hidden.
    @Test
    public void fileMetadataFillsDialog() throws Exception {
        // Maps every file descriptor to the data-source key "asset", so the shadow retriever finds
        // the metadata registered under that key for row 0's bundled asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        String uri = url(server, "/song.mp3");
        for (String source : new String[] {"asset", uri}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Meta title");
            // The artist equals the source key, so the assertion shows which source was read:
            // "asset" for row 0, the URL for the web file.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, source);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        }
        // Only the asset gets a year, so the web file's year section must be hidden.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass).get();
            pick(screen, 0, R.string.audio_context_menu_track_info);
            Dialog dialog = infoDialog();
            // The title section shows the track's own title, not the "Meta title" from the
            // metadata.
            assertEquals(item(screen, 0).title, section(dialog, R.id.title_text));
            assertEquals(Arrays.asList("asset", "Album", "1999", null, item(screen, 0).description),
                    Arrays.asList(section(dialog, R.id.artist_text), section(dialog, R.id.album_text),
                            section(dialog, R.id.year_text), section(dialog, R.id.shoutcast_text),
                            section(dialog, R.id.description_text)));

            screen = trackInfo(screenClass, AudioItem.TrackType.WEB_FILE, uri);
            dialog = infoDialog();
            assertEquals(item(screen, 1).title, section(dialog, R.id.title_text));
            assertEquals(uri, section(dialog, R.id.artist_text));
            assertNull(section(dialog, R.id.year_text));
        }
    }

    // Job 4: an asset that cannot be opened, and no pending item, each as the screen's code says.
    @Test
    public void unopenableAssetAndNoPendingItem() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = open(screenClass).get();
            AudioItem item = item(screen, 0);
            item.uri = "missing.wav";
            pick(screen, 0, R.string.audio_context_menu_track_info);
            // The two screens differ here: Audio345466 shows a problem_loading_track toast; the
            // other shows the title-only dialog with the description.
            if (screen instanceof Audio345466) {
                Host.settle();
                assertEquals(s(R.string.problem_loading_track, "missing.wav"), ShadowToast.getTextOfLatestToast());
            } else {
                Dialog dialog = infoDialog();
                assertEquals(item.title, section(dialog, R.id.title_text));
                assertEquals(item.description, section(dialog, R.id.description_text));
            }
            // Clears earlier toasts, so the next check sees only what showDialog(3) produces.
            ShadowToast.reset();
            // Dialog 3 with no pending item creates no dialog; Audio345466 toasts
            // error_getting_track_info, and the other shows nothing.
            screen.showDialog(3);
            Host.settle();
            assertNull(shadowOf(screen).getDialogById(3));
            assertEquals(screen instanceof Audio345466 ? s(R.string.error_getting_track_info) : null,
                    ShadowToast.getTextOfLatestToast());
        }
    }

    // Job 4: cancelling the progress dialog cancels the loader, so no info dialog follows.
    @Test
    public void cancellingProgressCancelsLoader() throws Exception {
        page = "hang";
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = trackInfo(screenClass, AudioItem.TrackType.LIVE_STREAM, url(server, "/"));
            // Read before cancelling, so the check below refers to the task that was running when
            // the dialog was cancelled.
            PendingLoadTask task = (PendingLoadTask) field(screen, "pendingTask");
            ShadowDialog.getLatestDialog().cancel();
            Host.idle();
            assertTrue(task.isCancelled());
            // A cancelled load is not recorded as a failure on either screen.
            assertNull(field(screen, screen instanceof Audio345466 ? "lastFailedUrl" : "lastBadHtml"));
        }
        // Lets the blocked handler answer only now; the same latest dialog after settling shows
        // that the cancelled task opened no info dialog.
        release.countDown();
        Dialog last = ShadowDialog.getLatestDialog();
        Host.settle();
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    // Jobs 4 and 5: an unreadable status page gives the title-only dialog; empty sections are
    // hidden, no title shows track_has_no_title; the dialog survives rotation with its scroll.
    @Test
    public void titleOnlyDialogSurvivesRotation() throws Exception {
        page = null;
        // Two hundred lines make the content tall enough for the scroll view to reach 120.
        String description = String.join(NL, Collections.nCopies(200, "A long description"));
        for (Class<? extends Activity> screenClass : SCREENS) {
            ActivityController<? extends Activity> controller = open(screenClass);
            AudioItem item = item(controller.get(), 1);
            // An empty title must show the track_has_no_title text instead of a blank section.
            item.title = "";
            item.description = description;
            item.trackType = AudioItem.TrackType.LIVE_STREAM;
            item.uri = url(server, "/");
            pick(controller.get(), 1, R.string.audio_context_menu_track_info);
            Dialog dialog = infoDialog();
            assertEquals(s(R.string.track_has_no_title), section(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
            Host.idle();
            dialog.findViewById(R.id.scrollview).scrollTo(0, 120);

            // Destroys and rebuilds the activity, passing its saved state to the new instance.
            controller.recreate();
            Host.settle();
            // Robolectric restores no managed dialog: the test re-shows dialog 2, as the platform does.
            controller.get().showDialog(2);
            Host.settle();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertTrue(restored != dialog && restored.isShowing());
            assertEquals(s(R.string.track_has_no_title), section(restored, R.id.title_text));
            assertEquals(description, section(restored, R.id.description_text));
            // The scroll position saved before the rebuild must come back in the re-shown dialog.
            assertEquals(120, restored.findViewById(R.id.scrollview).getScrollY());
        }
    }

    // Job 5: a stream whose status page failed is not requested again, also after rotation; the
    // title-only dialog shows at once. Another stream's page is requested.
    @Test
    public void failedStatusPageIsNotRequestedAgain() throws Exception {
        page = null;
        for (Class<? extends Activity> screenClass : SCREENS) {
            hits = 0;
            ActivityController<? extends Activity> controller = open(screenClass);
            // Trace: the first "/a" fails and counts one hit; the second "/a" is not requested,
            // not even after the rebuild; "/b" counts the second hit, so hits ends at 2.
            for (String path : new String[] {"/a", "/a", "rotate", "/a", "/b"}) {
                if (path.equals("rotate")) {
                    controller.recreate();
                    Host.settle();
                    continue;
                }
                AudioItem item = item(controller.get(), 1);
                item.trackType = AudioItem.TrackType.LIVE_STREAM;
                item.uri = url(server, path);
                pick(controller.get(), 1, R.string.audio_context_menu_track_info);
                Dialog dialog = infoDialog();
                assertEquals(item.title, section(dialog, R.id.title_text));
                // Every request gets a 404, so the server section stays hidden each time.
                assertNull(section(dialog, R.id.shoutcast_text));
            }
            assertEquals(2, hits);
        }
    }

    // The /7.html rules: too few values, a value that is not a number, or no body give empty()
    // after a failure "not parsed" (-3); a page that cannot be read, after "not read" (-1).
    @Test
    public void unreadableStatusPages() {
        // The four pages have six values only, a non-numeric "x", no body tags, or no page at all
        // (404).
        for (String bad : new String[] {"<body>1,1,5,50,2,64</body>", "<body>1,x,5,50,2,64,t</body>",
                "1,1,5,50,2,64,t", null}) {
            page = bad;
            List<Object> reported = new ArrayList<>();
            ItemLoadTask task = new ItemLoadTask(new ItemLoadTask.Listener() {
                @Override
                public void onLoaded(TrackInfo info) {
                    reported.add(info);
                }

                @Override
                public void onFailure(String url, int code) {
                    reported.add(url + " " + code);
                }
            });
            // Calls both steps directly on the test thread, so the listener runs before the
            // assertion without any executor.
            task.onPostExecute(task.doInBackground(url(server, "/")));
            // For example, the null page reports the URL with " -1" and then TrackInfo.empty();
            // the list comparison relies on TrackInfo.equals, and the bad page serves as the
            // failure message.
            assertEquals(bad, Arrays.asList(url(server, "/") + (bad == null ? " -1" : " -3"), TrackInfo.empty()),
                    reported);
        }
    }
}
