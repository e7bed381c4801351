/*
 * Runs each start request on its own thread. An existing file is reported DOWNLOADED at once
 * unless OVERWRITE is set. Otherwise the thread connects, rejects unacceptable content types,
 * streams the body into the target file and reports the result. A CANCEL start only records the
 * URI in a synchronized set, and the worker checks that set between chunks. Every result goes out
 * as a broadcast whose action is the prefix plus the status name and whose extras repeat FROM_URI,
 * TO_PATH and AUTOPLAY.
 */
package com.alnoro.agastudio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a URI to a file on a worker thread. It broadcasts DOWNLOADING when the transfer
 * starts, then DOWNLOADED, CANCELLED (after a CANCEL action for that URI) or ERROR with
 * ERROR_MESSAGE; an answer of one of the unacceptable MIME types is an error.
 */
public class FileDownloader extends Service {
    /**
     * Prefix of every broadcast action, with the status name appended, for example the prefix
     * followed by DOWNLOADED.
     */
    private static final String BROADCAST = "com.alnoro.agastudio.FileDownloader.broadcast.";
    /**
     * Prefix shared by the extras read from start intents and those written to broadcasts, so
     * senders and receivers must use the same keys.
     */
    private static final String EXTRA = "com.alnoro.agastudio.extra.";

    /**
     * Bound to the main looper, so broadcasts made on worker threads are sent from the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Synchronized because onStartCommand adds to it on the main thread while download threads
     * remove from it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service cannot be bound; only start intents drive it.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        // A cancel starts no work. It only flags the URI so that a running download for that URI
        // notices it.
        if ("com.alnoro.agastudio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(fromUri);
            return START_NOT_STICKY;
        }

        // Clears a flag left by an earlier cancel, so this new download is not stopped at its
        // first chunk.
        cancelled.remove(fromUri);
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        final ArrayList<String> badTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // Each request gets its own thread, so downloads run side by side and onStartCommand
        // returns at once.
        new Thread(new Runnable() {
            public void run() {
                download(fromUri, toPath, accept, autoplay, overwrite, badTypes);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(final String fromUri,
                          final String toPath,
                          final String accept,
                          final boolean autoplay,
                          final boolean overwrite,
                          final ArrayList<String> badTypes) {
        final File file = new File(toPath);

        // Without OVERWRITE, an existing file counts as done and no request is made.
        if (!overwrite && file.exists()) {
            this.broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }

        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // The connection must open within 5 seconds and each read must finish within 10. A
            // timeout throws and ends in the ERROR branch.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            try {
                // This also throws for HTTP error statuses of 400 and above, which then land in
                // the catch.
                final InputStream in = connection.getInputStream();
                final String type = connection.getContentType();

                // Parameters are dropped before the lookup, so "audio/mpeg; charset=x" is checked
                // as "audio/mpeg". The match is exact and case-sensitive.
                if ((type != null) && (badTypes != null) &&
                        badTypes.contains(type.replaceAll(";.*$", "").trim())) {
                    in.close();
                    this.broadcast("ERROR", fromUri, toPath, autoplay, "Unacceptable type " + type);
                    return;
                }

                // Sent only after the type check, so a rejected response never reports
                // DOWNLOADING.
                this.broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);
                // Creates any missing parent folders so the output stream can be opened.
                file.getParentFile().mkdirs();
                final OutputStream out = new FileOutputStream(file);
                final byte[] buffer = new byte[8192];

                try {
                    // Cancellation is checked once per chunk of up to 8192 bytes, so it takes
                    // effect at the next read.
                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        // remove both tests the flag and consumes it, so a later request for the
                        // same URI starts clean.
                        if (cancelled.remove(fromUri)) {
                            out.close();
                            // The partial file is removed before CANCELLED is sent.
                            file.delete();
                            this.broadcast("CANCELLED", fromUri, toPath, autoplay, null);
                            return;
                        }

                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Also runs on the cancel return, so both streams are closed on every path out
                    // of the loop.
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }

            // Reached only after the whole body has been written.
            this.broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
        } catch (Exception e) {
            // Any failure, including a malformed URI or a read error, removes whatever was written
            // and reports ERROR with the exception text.
            file.delete();
            this.broadcast("ERROR", fromUri, toPath, autoplay, "Unable to download " + fromUri + ": " + e);
        }
    }

    private void broadcast(final String action,
                           final String fromUri,
                           final String toPath,
                           final boolean autoplay,
                           final String errorMessage) {
        final Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);

        if (errorMessage != null) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }

        // The intent is built on the worker thread and sent later from the main thread.
        handler.post(new Runnable() {
            public void run() {
                sendBroadcast(intent);
            }
        });
    }
}
