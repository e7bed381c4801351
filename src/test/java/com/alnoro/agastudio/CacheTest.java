/*
 * Tests AudioCacheService against a local server that serves a feed of two episodes, a fast wav, a
 * slow wav and an HTML page, each body sent in 1000-byte chunks. A receiver registered in setUp
 * records every cache broadcast in order, so a test can assert the whole sequence. For a
 * STATUS_CHANGE broadcast it records the new status instead of the action name. The service
 * instance comes from DeviceHelper, so commands started through the application, binds from the
 * screen and the direct calls in these tests all reach the same object. The last two tests drive
 * the cache through the screen's context menu handlers.
 */
package com.alnoro.agastudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache, through its start commands and through the screen's context handlers, with the
 * episodes served on the port the shipped data names.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EPISODE = "http://127.0.0.1:8000/media/e1.wav";
    private static final String SLOW = "http://127.0.0.1:8000/media/slow.wav";
    /**
     * 30 chunks of 1000 bytes; only the length and the byte-for-byte copy matter, not the content.
     */
    private static final byte[] AUDIO = new byte[30000];

    private HttpServer server;
    private DeviceHelper device;
    private AudioCacheService cache;
    /**
     * Filled by the receiver in arrival order; tests clear it before each step they want to check
     * alone.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    /**
     * Sends a fixed content length, then writes the body in 1000-byte pieces, flushing each one
     * and sleeping pause ms after it.
     */
    private static void answer(final HttpExchange exchange, final String type, final byte[] body, final long pause)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);

        // Closing the response stream ends the exchange; the interrupt flag is restored so the
        // server thread can still see it.
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += 1000) {
                out.write(body, offset, Math.min(1000, body.length - offset));
                out.flush();
                Thread.sleep(pause);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        // The feed's enclosures carry no type attribute, unlike the one in the screen tests.
        server.createContext("/feed.xml", exchange -> answer(exchange, "application/rss+xml", ("<rss><channel>"
                + "<item><title>E1</title><enclosure url=\"" + EPISODE + "\"/></item>"
                + "<item><title>Slow</title><enclosure url=\"" + SLOW + "\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8), 0));
        server.createContext("/media/e1.wav", exchange -> answer(exchange, "audio/wav", AUDIO, 0));
        // A 100 ms pause after each of the 30 chunks makes this download take about three seconds,
        // long enough to be seen while DOWNLOADING and to be cancelled.
        server.createContext("/media/slow.wav", exchange -> answer(exchange, "audio/wav", AUDIO, 100));
        // The same bytes as the audio file, but sent as HTML, which the cache is expected to
        // reject.
        server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", AUDIO, 0));
        server.start();
        device = new DeviceHelper();
        // Taken from DeviceHelper so that started commands and binds land on this same instance.
        cache = device.service(AudioCacheService.class.getName());
        final IntentFilter filter = new IntentFilter();

        for (final String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction("com.alnoro.agastudio.AudioCache.broadcast." + action);
        }

        // Registered on the application, so broadcasts from the service and from the screen are
        // all recorded.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Drops everything up to the last dot, so an action ending in
                // .broadcast.DOWNLOADED is recorded as DOWNLOADED.
                final String action = intent.getAction().replaceAll("^.*\\.", "");
                broadcasts.add("STATUS_CHANGE".equals(action) ?
                        intent.getStringExtra("com.alnoro.agastudio.extra.STATUS") : action);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds an explicit intent for the service with one string extra; both the action and the
     * extra name get the app's prefixes, then the call settles so the command's work can finish.
     */
    private void command(final String action, final String extra, final String value) {
        RuntimeEnvironment.getApplication().startService(new Intent("com.alnoro.agastudio.AudioCache.action." + action,
                null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra("com.alnoro.agastudio.extra." + extra, value));
        device.settle(5000);
    }

    /**
     * Polls for at most 50 rounds of about 100 ms; it returns quietly on timeout and leaves the
     * assertion to the caller.
     */
    private void waitFor(final String item, final DownloadStatus status) {
        for (int i = 0; (i < 50) && (cache.getStatus(item) != status); i++) {
            device.settle(100);
        }
    }

    @Test
    public void downloadKeepsTheFileOnceAndDeleteRemovesIt() throws Exception {
        this.command("DOWNLOAD", "FROM_URI", EPISODE);
        // Each state after QUEUED is recorded twice, once as a STATUS_CHANGE status and once as
        // its own action; QUEUED has no action in the filter, so it appears only once.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED, DOWNLOADED]", broadcasts.toString());
        assertTrue(cache.isCached(EPISODE));
        // The file is expected to sit inside the cache folder and to hold exactly the served
        // bytes.
        assertTrue(cache.getPath(EPISODE).startsWith(cache.getCacheFolder()));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(EPISODE)).toPath()));

        broadcasts.clear();
        this.command("DOWNLOAD", "FROM_URI", EPISODE);
        // A second request for a cached item only reports READY and ALREADY_IN_CACHE and starts no
        // download.
        assertEquals("[READY, ALREADY_IN_CACHE]", broadcasts.toString());

        broadcasts.clear();
        // The path is read before the delete, because afterwards the item is no longer cached.
        final String path = cache.getPath(EPISODE);
        this.command("DELETE", "FROM_URI", EPISODE);
        assertEquals("[DELETED]", broadcasts.toString());
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(EPISODE));
    }

    @Test
    public void anHtmlAnswerIsAnError() {
        this.command("DOWNLOAD", "FROM_URI", "http://127.0.0.1:8000/page.html");
        // The item is queued, and the HTML answer then ends it in ERROR, both as a status and as
        // an action.
        assertEquals("[QUEUED, ERROR, ERROR]", broadcasts.toString());
        assertEquals(DownloadStatus.ERROR, cache.getStatus("http://127.0.0.1:8000/page.html"));
    }

    @Test
    public void savedCachesLoadInANewServiceAndSwitchSavesBeforeLoading() {
        this.command("DOWNLOAD", "FROM_URI", EPISODE);
        // a.dat is saved while the episode is available and b.dat after it has been marked
        // unavailable, so the two files differ only in that flag.
        this.command("SAVE_CACHE", "FILENAME", "a.dat");
        cache.setAvailable(EPISODE, false);
        this.command("SAVE_CACHE", "FILENAME", "b.dat");

        // Built directly, not through DeviceHelper, so it shares no memory with the first service
        // and can only know the episode from the saved file.
        final AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.loadCache("a.dat");
        device.settle(5000);
        assertTrue(other.isCached(EPISODE));
        // The same path in both services shows that the saved cache holds each item's file path.
        assertEquals(cache.getPath(EPISODE), other.getPath(EPISODE));

        broadcasts.clear();
        other.switchCache("b.dat");
        device.settle(5000);
        // Switching is expected to save the current cache before loading the other one, in that
        // order.
        assertEquals("[SAVED, LOADED]", broadcasts.toString());
        assertTrue(other.hasItem(EPISODE));
        // From b.dat the item is known but not marked as cached.
        assertFalse(other.isCached(EPISODE));
    }

    @Test
    public void resultsForUnknownItemsOrOtherFilesAreIgnored() {
        final Context app = RuntimeEnvironment.getApplication();
        // A download result for a URI the cache never queued is expected to be ignored, so no item
        // is created.
        app.sendBroadcast(new Intent("com.alnoro.agastudio.FileDownloader.broadcast.DOWNLOADED")
                .putExtra("com.alnoro.agastudio.extra.FROM_URI", EPISODE));
        // A save result for a file name the cache did not write is expected to cause no broadcast.
        app.sendBroadcast(new Intent("com.alnoro.agastudio.AudioCacheSaver.broadcast.SAVED")
                .putExtra("com.alnoro.agastudio.extra.FILENAME", "other.dat"));
        cache.setStatus(SLOW, DownloadStatus.QUEUED);
        // Cancelling an item that is only queued, with no download running, is expected to leave
        // it QUEUED.
        cache.cancelDownload(SLOW);
        device.settle(2000);

        assertFalse(cache.hasItem(EPISODE));
        // Only the STATUS_CHANGE sent by setStatus is recorded.
        assertEquals("[QUEUED]", broadcasts.toString());
        assertEquals(DownloadStatus.QUEUED, cache.getStatus(SLOW));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsCached() {
        final Audio154090 activity = device.launch().get();
        // The menu items are built by hand: the group id picks the handler, named by the title
        // beside it, and the item id is the list row, where row 3 is the first episode and row 4
        // the slow one.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);

        activity.onContextItemSelected(menu.add(12, 3, 0, "download"));
        device.settle(5000);
        assertTrue(cache.isCached(EPISODE));
        // Downloading alone is expected to leave the player stopped.
        assertEquals(PlayerState.Stopped, activity.playlist.getPlayerState());

        activity.onContextItemSelected(menu.add(11, 3, 0, "download and play"));
        device.settle(5000);
        assertEquals(3, activity.playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, activity.playlist.getPlayerState());

        activity.onContextItemSelected(menu.add(11, 4, 0, "download and play"));
        // With the slow file, playback can only start after the download has finished, so the test
        // waits for DOWNLOADED and then settles.
        this.waitFor(SLOW, DownloadStatus.DOWNLOADED);
        device.settle(2000);
        assertEquals(SLOW, activity.audioService.getCurrentItem().getUri());
        assertEquals(4, activity.playlist.getCurrentIndex());
        assertEquals(PlayerState.Playing, activity.playlist.getPlayerState());
    }

    @Test
    public void contextHandlersDownloadRewindCancelAndDelete() {
        final Audio154090 activity = device.launch().get();
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        assertEquals(SLOW, activity.playlist.getItemUri(4));

        activity.onContextItemSelected(menu.add(12, 3, 0, "download"));
        device.settle(5000);
        assertTrue(cache.isCached(EPISODE));

        // Gives the item a stored position so the rewind has something to reset.
        cache.setProgress(EPISODE, 4000);
        activity.onContextItemSelected(menu.add(18, 3, 0, "rewind"));
        assertEquals(0, cache.getItem(EPISODE).progress);

        activity.onContextItemSelected(menu.add(19, 3, 0, "delete"));
        device.settle(5000);
        assertFalse(cache.isCached(EPISODE));

        activity.onContextItemSelected(menu.add(11, 4, 0, "download and play"));
        // Waiting for DOWNLOADING makes the cancel hit a running download rather than a queued
        // one.
        this.waitFor(SLOW, DownloadStatus.DOWNLOADING);
        activity.onContextItemSelected(menu.add(13, 4, 0, "cancel"));
        this.waitFor(SLOW, DownloadStatus.CANCELLED);
        assertEquals(DownloadStatus.CANCELLED, cache.getStatus(SLOW));
        // A cancelled download is expected to leave no partial file at the item's path.
        assertFalse(new File(cache.getPath(SLOW)).exists());
    }
}
