/*
 * Fetches and parses the status page in doInBackground, keeping the url and the parsed info in
 * fields, then onPostExecute sends either the info or the url to the listener.
 */
package com.alnoro.agastudio;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's Shoutcast status page, /7.html on the stream's
 * host and port.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final StreamInfoListener listener;
    private String url;
    private ShoutcastInfo info;

    public StreamInfoTask(final StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... urls) {
        // Only the first argument is used. It is saved before the try, so a failure can report it
        // even when the text is not a valid URL.
        url = urls[0];

        try {
            final URL streamUrl = new URL(url);
            // The stream's protocol, host and port are kept and only the path is replaced. getPort
            // gives -1 when the URL has no port, and this constructor then uses the protocol's
            // default port.
            final HttpURLConnection connection = (HttpURLConnection)
                    new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html")
                            .openConnection();
            // Connecting may take up to 5 seconds and each read up to 10 seconds before the
            // attempt fails.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            // Shoutcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try {
                info = ShoutcastInfo.parse(new String(
                        Audio154090_PlaylistManager.readAll(connection.getInputStream()), "UTF-8"));
            } finally {
                connection.disconnect();
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            // Every failure, network or parse, ends up here as FALSE; info then keeps its earlier
            // value and is not passed on.
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success.booleanValue()) {
            listener.onStreamInfo(info);
        } else {
            listener.onStreamInfoFailed(url);
        }
    }
}
