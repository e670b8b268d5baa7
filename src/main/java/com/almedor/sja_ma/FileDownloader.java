/*
 * Runs queued download requests one at a time on the IntentService worker thread, while cancels
 * are recorded on the main thread the moment they arrive. A request is checked, tested against the
 * cancel times, connected, and vetted by HTTP status and MIME type. It is then copied into a
 * ".part" file with throttled PROGRESS broadcasts and renamed to TO_PATH. Each stage is reported
 * as a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * cancelTimes is the only state the two threads share.
 */
package com.almedor.sja_ma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a temporary file that takes the
 * final name once complete. Every broadcast carries the request's extras. A CANCEL for a URI
 * stops each download of it requested up to the cancel's TIMESTAMP, the running one at its next
 * read.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.almedor.sja_ma.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.almedor.sja_ma.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.almedor.sja_ma.extra.TIMESTAMP";
    /**
     * PROGRESS is sent at most this often, plus once when done reaches the announced length.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * The time of the latest cancel of each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the worker queue, which
     * is how a cancel reaches a download that is already running or queued ahead of it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // A cancel without TIMESTAMP counts from now; each cancel replaces the previous time
            // stored for its URI.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is queued as well, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra("com.almedor.sja_ma.extra.TO_PATH");
        if (fromUri == null || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", request, getString(R.string.download_error_io, fromUri));
            return;
        }
        // Catches requests cancelled while they waited in the queue, before any connection is
        // opened.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        broadcast("DOWNLOADING", request, null);
        // A file appears at TO_PATH only once the whole body has been written.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.almedor.sja_ma.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                broadcast("ERROR", request, getString(R.string.download_error_http, code));
                return;
            }
            String type = connection.getContentType();
            // Keeps only the bare media type, lowercased, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; refused types must be listed in that form to match.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> refused = request.getStringArrayListExtra(
                    "com.almedor.sja_ma.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                broadcast("ERROR", request, getString(R.string.download_error_type, type));
                return;
            }
            // This is -1 when the length is unknown; then done never equals total, and reports
            // come only by interval.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(temp)) {
                // Checking before each write stops a cancelled download after at most one more
                // read, and the finally block removes the partial file.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(request)) {
                        broadcast("CANCELLED", request, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk always sends a report.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS || done == total) {
                        lastReport = now;
                        Intent progress = broadcastIntent("PROGRESS", request);
                        progress.putExtra("com.almedor.sja_ma.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.almedor.sja_ma.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // A failed rename becomes an IOException, so it ends as an ERROR like any other I/O
            // failure.
            if (!temp.renameTo(new File(toPath))) {
                throw new IOException(toPath);
            }
            broadcast("DOWNLOADED", request, null);
        } catch (IOException e) {
            broadcast("ERROR", request, getString(R.string.download_error_io, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename no ".part" file is left, so this only cleans up after an
            // error or a cancel.
            temp.delete();
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
        // Example: a cancel stamped 1500 stops requests stamped 1000 or 1500, but not one stamped
        // 2000.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private Intent broadcastIntent(String what, Intent request) {
        Intent broadcast = new Intent("com.almedor.sja_ma.FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets receivers match a broadcast to the request that caused
        // it.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(String what, Intent request, String errorMessage) {
        Intent broadcast = broadcastIntent(what, request);
        if (errorMessage != null) {
            broadcast.putExtra("com.almedor.sja_ma.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
