/*
 * Stand-in for the podcast host and the Shoutcast radio server that the app's tracks name
 * (http://localhost:8000/feed.xml and http://localhost:8000/stream). It is not part of the app.
 *
 *   java stubs/MediaServer.java [port] [folder]      (8000 and stubs/media by default)
 *
 * /media/NAME  a WAV file of the folder
 * /feed.xml    an RSS feed with one item per file, enclosures pointing at /media/NAME on the
 *              request's host
 * /stream      a never-ending live stream that loops the files at their own byte rate, as a radio
 *              does since the server started; each connection counts as a listener
 * /7.html      the Shoutcast status line built from the server's own state:
 *              CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves the WAV files of one folder over HTTP on the loopback address: single files, an RSS feed
 * listing them, a live stream that loops them, and a one-line status page. The handlers run on a
 * cached thread pool and share the sorted file list, the per-address listener counts and the peak,
 * which they change or read only while holding the server's lock. The stream and the status line
 * both locate the file on air with onAir, which rereads every file on each call and takes the time
 * since start modulo the total playing time.
 */
public class MediaServer {
    /** The most listeners the stream takes at once. */
    static final int MAX_LISTENERS = 32;
    static final int HEADER = 44;

    final List<File> files = new ArrayList<>();
    final long started = System.currentTimeMillis();
    final Map<String, Integer> listeners = new HashMap<>();
    int peak;

    MediaServer(final File folder) {
        final File[] found = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));

        if (found != null) {
            Arrays.sort(found);
            files.addAll(Arrays.asList(found));
        }
    }

    public static void main(final String[] args) throws IOException {
        final int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8000;
        final MediaServer server = new MediaServer(new File((args.length > 1) ? args[1] : "stubs/media"));
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/media/", server::media);
        http.createContext("/feed.xml", server::feed);
        http.createContext("/stream", server::stream);
        http.createContext("/7.html", server::status);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("MediaServer on port " + port + " with " + server.files.size() + " files");
    }

    static void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    File find(final String name) {
        for (final File file : files) {
            if (file.getName().equals(name)) {
                return file;
            }
        }

        return null;
    }

    void media(final HttpExchange exchange) throws IOException {
        final File file = this.find(exchange.getRequestURI().getPath().substring("/media/".length()));

        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "audio/wav", Files.readAllBytes(file.toPath()));
        }
    }

    void feed(final HttpExchange exchange) throws IOException {
        final String host = exchange.getRequestHeaders().getFirst("Host");
        final StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\"><channel><title>Studio podcast</title>\n");

        for (final File file : files) {
            final String title = file.getName().replaceFirst("\\.[^.]*$", "");
            rss.append("<item><title>").append(escape(title)).append("</title>")
                    .append("<description>Episode ").append(escape(title)).append("</description>")
                    .append("<enclosure url=\"http://").append(escape(host)).append("/media/")
                    .append(escape(file.getName())).append("\" length=\"").append(file.length())
                    .append("\" type=\"audio/wav\"/></item>\n");
        }

        send(exchange, 200, "application/rss+xml", rss.append("</channel></rss>\n").toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Bytes a second of a WAV file, from its header. */
    static int byteRate(final byte[] wav) {
        return ByteBuffer.wrap(wav, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The file on air now and how far into its data, from the time since the server started. */
    synchronized long[] onAir() throws IOException {
        long total = 0;
        final long[] millis = new long[files.size()];

        for (int i = 0; i < files.size(); i++) {
            final byte[] wav = Files.readAllBytes(files.get(i).toPath());
            millis[i] = 1000L * (wav.length - HEADER) / byteRate(wav);
            total += millis[i];
        }

        long at = (System.currentTimeMillis() - started) % Math.max(total, 1);

        for (int i = 0; i < files.size(); i++) {
            if (at < millis[i]) {
                return new long[] {i, at};
            }

            at -= millis[i];
        }

        return new long[] {0, 0};
    }

    void stream(final HttpExchange exchange) throws IOException {
        final String address = exchange.getRemoteAddress().getAddress().getHostAddress();

        synchronized (this) {
            if (files.isEmpty() || (listeners.values().stream().mapToInt(Integer::intValue).sum() >= MAX_LISTENERS)) {
                send(exchange, 503, "text/plain", "no stream".getBytes(StandardCharsets.UTF_8));
                return;
            }

            listeners.merge(address, 1, Integer::sum);
            peak = Math.max(peak, listeners.values().stream().mapToInt(Integer::intValue).sum());
        }

        // The stream goes out as plain WAV with no icy- headers or metadata, unlike a Shoutcast
        // server, which answers with icy- headers such as its name and bitrate and sends
        // compressed audio.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);

        try (OutputStream out = exchange.getResponseBody()) {
            final long[] now = this.onAir();
            int index = (int) now[0];
            byte[] wav = Files.readAllBytes(files.get(index).toPath());
            // The first file's header with an open length starts the stream.
            final byte[] header = Arrays.copyOf(wav, HEADER);
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
            out.write(header);
            int offset = HEADER + (int) (now[1] * byteRate(wav) / 1000) / 2 * 2;

            while (true) {
                final int chunk = Math.min(byteRate(wav) / 10, wav.length - offset);
                out.write(wav, offset, chunk);
                out.flush();
                offset += chunk;
                Thread.sleep(100);

                if (offset >= wav.length) {
                    index = (index + 1) % files.size();
                    wav = Files.readAllBytes(files.get(index).toPath());
                    offset = HEADER;
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners.computeIfPresent(address, (key, count) -> (count > 1) ? count - 1 : null);
            }
        }
    }

    void status(final HttpExchange exchange) throws IOException {
        final String line;

        synchronized (this) {
            final int current = listeners.values().stream().mapToInt(Integer::intValue).sum();
            final long[] now = files.isEmpty() ? null : this.onAir();
            final byte[] wav = files.isEmpty() ? null : Files.readAllBytes(files.get((int) now[0]).toPath());
            line = current + "," + (files.isEmpty() ? 0 : 1) + "," + peak + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + ((wav == null) ? 0 : byteRate(wav) * 8 / 1000) + ","
                    + ((wav == null) ? "" : files.get((int) now[0]).getName().replaceFirst("\\.[^.]*$", ""));
        }

        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
