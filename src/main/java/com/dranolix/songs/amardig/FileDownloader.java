/*
 * Works as an IntentService, fetching one URL per queued Intent over HttpURLConnection on a single
 * worker thread. Cancel requests do not wait in that queue: onStartCommand records them at once in
 * a shared map with a timestamp, and the worker checks that map before connecting, before each
 * buffer it writes and after the copy loop. Every outcome goes to local receivers as a broadcast
 * that copies all of the request's extras, so a receiver can tell which track it concerns. Any I/O
 * failure, a non-2xx status or a rejected MIME type ends in the single ERROR broadcast, which also
 * carries a message.
 */
package com.dranolix.songs.amardig;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, in order, and reports through local broadcasts:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...). The data goes to
 * TO_PATH + ".part" and is moved to TO_PATH only when complete, so a cancelled or failed download
 * leaves no file behind, and a finished one replaces any earlier file (OVERWRITE is not read).
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel is an Intent with this action and the FROM_URI extra, optionally stamped with
     * TIMESTAMP.
     */
    static final String ACTION_CANCEL = "com.dranolix.songs.amardig.FileDownloader.action.CANCEL";
    /**
     * Event names are appended to this prefix, so receivers listen for actions such as BROADCAST +
     * "PROGRESS" or BROADCAST + "ERROR".
     */
    private static final String BROADCAST = "com.dranolix.songs.amardig.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.dranolix.songs.amardig.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dranolix.songs.amardig.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.dranolix.songs.amardig.extra.TIMESTAMP";

    /**
     * Progress is broadcast at most this often, and once at the end.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Cancel requests: URI to the time of the request. A download of that URI requested at or
     * before that time stops. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, on arrival: queued behind the download it cancels, it would come
        // too late.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // Without a TIMESTAMP the cancel takes the current time, so it stops every
                // download of that URI requested up to now; a later cancel for the same URI
                // replaces the earlier time.
                cancelled.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent still enters the work queue, where onHandleIntent drops it without
        // broadcasting.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelled.get(fromUri);
        // Example: a cancel stamped 1000 stops requests stamped 900 or 1000 but not one stamped
        // 1200, so a download asked for again after the cancel goes ahead; entries stay in the
        // map.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A request cancelled while still queued ends with CANCELLED and never opens a connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dranolix.songs.amardig.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 goes to the catch as an IOException and so becomes an
            // ERROR broadcast, never a DOWNLOADED one.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // The MIME type is the content type without its parameters (e.g. "; charset=...").
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dranolix.songs.amardig.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Example: "Audio/MPEG; charset=x" gives "audio/mpeg"; entries of the unacceptable
                // list must be lower case to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // 0 when the server does not tell the length.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first buffer always trigger a progress broadcast.
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checking before each write stops the copy within one 16 KB buffer of a
                    // cancel; the break leaves the part file for the check after the loop to
                    // delete.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(intent, done, total);
                    }
                }
            } finally {
                // Closing the output first flushes it to the part file; a close that throws is
                // handled by the catch below, which deletes the part.
                out.close();
                in.close();
            }
            if (isCancelled(fromUri, timestamp)) {
                part.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            // The final report always shows completion: with an unknown length total becomes done,
            // e.g. 3000000 of 3000000 bytes.
            broadcastProgress(intent, done, total > 0 ? total : done);
            // A failed rename reaches the catch, which deletes the part file and reports ERROR
            // instead of DOWNLOADED.
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Removes whatever was written so far, so a failed download leaves no partial file.
            part.delete();
            Intent error = new Intent(BROADCAST + "ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtras(intent);
            // Falls back to the exception's toString when it has no message, so ERROR_MESSAGE
            // always carries text.
            error.putExtra("com.dranolix.songs.amardig.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                // Runs on every path after connecting, including the early return after a late
                // cancel.
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = new Intent(BROADCAST + "PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtra("com.dranolix.songs.amardig.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.dranolix.songs.amardig.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
