/*
 * Answers true when the string names an existing local file, or when an HTTP connection to it
 * opens its input stream. Every exception gives false, and onPostExecute passes the answer to the
 * listener on the main thread.
 */
package com.alnoro.agastudio;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that a file or URL track can be read.
 */
public class FileInfoTask extends TrackInfoTask<String> {
    private final FileInfoListener listener;

    public FileInfoTask(final FileInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... uris) {
        try {
            // A local file is checked first, and no network is touched for it.
            if (new File(uris[0]).isFile()) {
                return Boolean.TRUE;
            }

            // A string that is neither a file nor a URL throws MalformedURLException here, which
            // yields false.
            final HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);

            try {
                final InputStream in = connection.getInputStream();
                // No bytes are read: opening the stream is the whole check, and error statuses
                // throw before this point.
                in.close();
                return Boolean.TRUE;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onFileInfo(success.booleanValue());
    }
}
