/*
 * Handles one request at a time on the worker thread. Unless OVERWRITE is set and the target
 * exists, it connects and rejects error codes and unacceptable content types. The body is streamed
 * into a ".part" file next to TO_PATH and renamed onto it when complete. Progress and the outcome
 * go out through report, which copies every extra of the request. PROGRESS counts are put on the
 * request itself, so later broadcasts carry them as well.
 */
package com.elrizo.dhvanivaste;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH off the main thread, one download at a time. It reports through
 * local broadcasts (FileDownloader.broadcast.*) that carry the request's extras: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, or ERROR with ERROR_MESSAGE, leaving no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    // Least time between two PROGRESS broadcasts
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // DOWNLOADING goes out first, even when the file turns out to be there already.
        report("com.elrizo.dhvanivaste.FileDownloader.broadcast.DOWNLOADING", intent);
        File target = new File(intent.getStringExtra("com.elrizo.dhvanivaste.extra.TO_PATH"));
        // Without OVERWRITE an existing target counts as done, and no connection is made.
        if (!intent.getBooleanExtra("com.elrizo.dhvanivaste.extra.OVERWRITE", false) && target.exists()) {
            // Already there: nothing to fetch
            report("com.elrizo.dhvanivaste.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }

        // Written aside and moved to TO_PATH only once it is whole
        File part = new File(target.getPath() + ".part");
        URLConnection connection = null;
        try {
            // A malformed or missing FROM_URI throws MalformedURLException, an IOException, so it
            // ends in ERROR like any failed transfer.
            connection = new URL(intent.getStringExtra("com.elrizo.dhvanivaste.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.elrizo.dhvanivaste.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request, so the Accept header has to be set before it.
                // Codes of 400 and above become errors without the body being read.
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elrizo.dhvanivaste.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Only the media type is compared, lower-cased: "text/html; charset=utf-8" becomes
                // "text/html". Without a Content-Type or a list, nothing is rejected.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }

            // -1 when the length is unknown. Then bytes never equals it, and PROGRESS comes only
            // from the timer.
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            long reportTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.uptimeMillis();
                    // Throttles broadcasts: with 8192-byte reads arriving every 100 ms, about
                    // every third read reports. The read that reaches the full length always
                    // reports, so receivers see the final count.
                    if (now - reportTime >= PROGRESS_INTERVAL_MS || bytes == totalBytes) {
                        reportTime = now;
                        // Put on the request, so DOWNLOADED or ERROR also carry the last counts.
                        intent.putExtra("com.elrizo.dhvanivaste.extra.PROGRESS_BYTES", bytes);
                        intent.putExtra("com.elrizo.dhvanivaste.extra.TOTAL_BYTES", totalBytes);
                        report("com.elrizo.dhvanivaste.FileDownloader.broadcast.PROGRESS", intent);
                    }
                }
            }
            // TO_PATH is touched only by this rename, so a failed transfer never leaves a partial
            // file there.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move " + part + " to " + target);
            }
            report("com.elrizo.dhvanivaste.FileDownloader.broadcast.DOWNLOADED", intent);
        } catch (IOException ex) {
            // Only the .part file is removed; a target that existed before an OVERWRITE download
            // is left as it was.
            part.delete();
            // Some IOExceptions have no message; toString then gives at least the exception class.
            intent.putExtra("com.elrizo.dhvanivaste.extra.ERROR_MESSAGE", ex.getMessage() != null ? ex.getMessage() : ex.toString());
            report("com.elrizo.dhvanivaste.FileDownloader.broadcast.ERROR", intent);
        } finally {
            // Runs on success and failure alike, so the HTTP connection is always released.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Copying every request extra lets receivers match a broadcast by FROM_URI, TO_PATH or any
     * extra they added.
     */
    private void report(String action, Intent request) {
        Intent notificationIntent = new Intent(action);
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
    }
}
