/*
 * Runs as a started service: each start command either queues a download request or cancels the
 * requests for a URL, and a single-thread executor performs the downloads in arrival order. The
 * requests list, guarded by its own monitor, links the two paths: onStartCommand adds to it,
 * cancel removes requests not yet started, and download removes its own when finished, stopping
 * the service once the list is empty. Progress and results go out as in-process local broadcasts
 * built by result().
 */
package qq.abc4apps.esvaudio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files for the audio cache, one at a time on a worker thread. A download is written to
 * TO_PATH + ".part" and renamed to TO_PATH when complete. A started request sends DOWNLOADING and
 * PROGRESS; every request ends with exactly one DOWNLOADED, CANCELLED or ERROR broadcast. All carry
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. A CANCEL is handled at once: a queued request is
 * dropped, a running one stops at its next read.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every extra name, both in incoming intents and in the broadcasts.
     */
    private static final String EXTRA = "qq.abc4apps.esvaudio.extra.";
    /** Requests not finished yet, in arrival order; also the lock for their flags. */
    private final List<Request> requests = new ArrayList<>();
    /**
     * Single thread, so only one transfer runs at a time and later requests wait in the executor's
     * queue.
     */
    private ExecutorService worker;
    /**
     * Latest startId seen, written under the lock; stopSelf(lastStartId) stops the service only if
     * no newer start command has been delivered since.
     */
    private int lastStartId;

    private static final class Request {
        final Intent intent;
        final String fromUri;
        final String toPath;
        /**
         * Not final: cancel replaces it so the final broadcast carries the canceller's name.
         */
        String cacheFileName;
        /**
         * Set by download under the lock; decides whether cancel reports the request itself or
         * leaves that to download.
         */
        boolean started;
        /**
         * Volatile because transfer polls it on the worker thread outside the lock.
         */
        volatile boolean cancelled;

        Request(Intent intent) {
            this.intent = intent;
            this.fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            this.toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            this.cacheFileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the start id and adding the request under one lock means download either sees
        // the new request or stops with an older id, which stopSelf(int) ignores once a newer
        // start has arrived.
        synchronized (requests) {
            lastStartId = startId;
            if ("qq.abc4apps.esvaudio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                cancel(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
                // A cancel adds no work, so with nothing queued or running the service stops here;
                // otherwise the last download to finish stops it.
                if (requests.isEmpty()) {
                    stopSelf(startId);
                }
            } else {
                final Request request = new Request(intent);
                requests.add(request);
                // The request is in the list before it is queued, so a cancel arriving at any
                // later time finds it.
                worker.execute(() -> download(request));
            }
        }
        // Not restarted after its process is killed; requests in flight are then lost and get no
        // final broadcast.
        return START_NOT_STICKY;
    }

    /**
     * Marks the requests for the URL cancelled; queued ones are dropped and reported here. The
     * CANCELLED carries the cancel's cache file name, the one that is current for its sender.
     */
    private void cancel(String fromUri, String cacheFileName) {
        // Every request for the URL is matched, so duplicates are all cancelled.
        for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
            Request request = it.next();
            if (request.fromUri.equals(fromUri)) {
                request.cancelled = true;
                request.cacheFileName = cacheFileName;
                // A request the worker has not picked up is removed and reported now; when the
                // worker reaches it, download sees the cancelled flag and returns silently. A
                // started one keeps running until transfer checks the flag, and download reports
                // it.
                if (!request.started) {
                    it.remove();
                    send(result("CANCELLED", request));
                }
            }
        }
    }

    private void download(Request request) {
        // Checking cancelled and setting started under the lock means each request is reported by
        // exactly one of cancel and download.
        synchronized (requests) {
            if (request.cancelled) {
                return; // already reported by cancel
            }
            request.started = true;
        }
        send(result("DOWNLOADING", request));
        File target = new File(request.toPath);
        File temp = new File(request.toPath + ".part");
        // With OVERWRITE false a file already at TO_PATH is reported as downloaded.
        boolean fetch = request.intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists();
        String error = null;
        // With OVERWRITE set, an existing target is fetched again; otherwise the transfer, and
        // later the rename, are skipped.
        if (fetch) {
            try {
                error = transfer(request, temp);
            } catch (Exception e) {
                // Any exception, for example an unreachable host, becomes an ERROR whose message
                // is the exception's toString().
                error = e.toString();
            }
        }
        Intent done;
        // The outcome is chosen under the lock, so a cancel arriving now is either seen here or
        // finds the request already removed.
        synchronized (requests) {
            requests.remove(request);
            // A cancel wins over an error and over a complete transfer: the partial or finished
            // .part file is deleted below and TO_PATH is left as it was.
            if (request.cancelled) {
                done = result("CANCELLED", request);
            } else if (error != null) {
                done = result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", error);
            } else if (fetch && !temp.renameTo(target)) {
                done = result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", "Unable to rename " + temp);
            } else {
                done = result("DOWNLOADED", request)
                        .putExtra(EXTRA + "AUTOPLAY", request.intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) request.intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
            // Only the request finishing last stops the service, with the newest start id.
            if (requests.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
        // Removes a partial download after a cancel or error; after a successful rename nothing is
        // left to delete.
        temp.delete();
        send(done);
    }

    /**
     * GETs the URL into temp. Returns null on success or when cancelled, else an error message.
     */
    private String transfer(Request request, File temp) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", request.intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200–299, for example 404, ends the download as the error "HTTP
            // 404" before anything is written.
            if (code < 200 || code > 299) {
                return "HTTP " + code;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = request.intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null) {
                // Parameters are dropped before the case-insensitive comparison, so "audio/mpeg;
                // charset=x" is checked as "audio/mpeg". A missing Content-Type skips the check.
                String mediaType = contentType.split(";")[0].trim();
                for (String type : refused) {
                    if (type.equalsIgnoreCase(mediaType)) {
                        return "Unacceptable MIME type " + mediaType;
                    }
                }
            }
            // An unknown length, reported as -1, becomes 0 in the PROGRESS broadcasts.
            long total = Math.max(connection.getContentLength(), 0);
            long received = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read; a read already blocked is not interrupted
                // by it.
                while (!request.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    received += n;
                    // At most four PROGRESS broadcasts a second, each re-posts a notification.
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always sends a PROGRESS.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        send(progress(request, received, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The final count is always reported once the stream ends, even if the last throttled
            // update was skipped.
            if (!request.cancelled) {
                send(progress(request, received, total));
            }
            // Null also on cancel: download tells a cancelled transfer from a successful one by
            // the flag.
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private Intent progress(Request request, long received, long total) {
        return result("PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", received)
                .putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    private static Intent result(String kind, Request request) {
        // The action is the fixed prefix plus the kind, for example ending in
        // broadcast.DOWNLOADED; receivers filter on it.
        Intent intent = new Intent("qq.abc4apps.esvaudio.FileDownloader.broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.fromUri);
        intent.putExtra(EXTRA + "TO_PATH", request.toPath);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.cacheFileName);
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts stay within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
