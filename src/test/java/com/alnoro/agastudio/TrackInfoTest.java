/*
 * Opens the track info dialog from the context menu and reads its text views. A small HttpServer
 * on port 8000 serves the stream's status page at /7.html. The server counts requests and serves
 * whatever statusPage holds, so a test can switch to a failing server by emptying it before the
 * first request. The server starts before the screen launches and stops after each test, so the
 * port is free for the next setUp.
 */
package com.alnoro.agastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track info dialog, with the stream server's status page served on the shipped data's port.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    /**
     * Lets a test prove that a failed status read is not repeated.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Fields in order are current listeners, status, peak, max, unique and bitrate, then the song.
     * Here that is 3, 1, 5, 32, 2, 128 and "Morning, live". The comma inside the song stays,
     * because the song is everything after the sixth comma. The field is volatile because the
     * server thread reads it while the test thread may set it.
     */
    private volatile String statusPage = "<html><body>3,1,5,32,2,128,Morning, live</body></html>";
    private DeviceHelper device;
    private ActivityController<Audio154090> controller;

    @Before
    public void setUp() throws Exception {
        // The app's stream track names port 8000 on this machine, so the status page must listen
        // there. If the port is taken, create throws and every test fails in setUp.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            final byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            // An empty page is answered with 500 and no body (length -1), which makes the status
            // read fail. Any other page gets 200 with its byte length.
            exchange.sendResponseHeaders((body.length > 0) ? 200 : 500, (body.length > 0) ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        device = new DeviceHelper();
        controller = device.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String info(final int row, final int id) {
        AppLauncher.contextItem(controller.get(), row, "audio_context_menu_track_info");
        device.settle(5000);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final TextView text = (TextView) dialog.findViewById(id);
        // Returns null for a view that is not VISIBLE, so an absent section shows as null.
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndStreamStatus() {
        assertEquals("Tone A", this.info(0, R.id.title_text));
        assertEquals("A short 440 Hz tone.", this.info(0, R.id.description_text));
        // Row 0 is an asset tone, so no stream status is shown.
        assertEquals(null, this.info(0, R.id.shoutcast_text));

        final String separator = System.getProperty("line.separator");
        // The stream's title view holds the title, a blank line and the song from the status page.
        assertEquals("Studio radio" + separator + separator + "Morning, live", this.info(2, R.id.title_text));
        // From the page: status 1 gives "online", 3 current and 2 unique share a line, then peak
        // 5, max 32 and bitrate 128.
        assertEquals(String.join(separator, "Stream is online", "Listeners: 3 (2 unique)", "Peak listeners: 5",
                "Max listeners: 32", "Bitrate: 128 kbps"), this.info(2, R.id.shoutcast_text));

        // Recreated while showing, the dialog comes back with its texts.
        controller.recreate();
        // After recreate, the dialog must be shown again with the same title text.
        device.settle(5000);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Studio radio" + separator + separator + "Morning, live",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aFailingStreamServerGivesTheTitleAloneAndIsNotAskedAgain() {
        statusPage = "";
        // With the status page failing, only the title is shown, with no blank line or song.
        assertEquals("Studio radio", this.info(2, R.id.title_text));
        assertEquals(null, this.info(2, R.id.shoutcast_text));
        // Both info calls together made one request, so the failure is remembered and the second
        // dialog does not ask again.
        assertEquals(1, statusRequests.get());
        // The recorded failure names the stream's own URL, not the status page URL that was
        // requested.
        assertEquals("http://localhost:8000/stream", controller.get().lastBadHtml);
    }

    @Test
    public void anUnreadableAssetEndsInTheErrorMessage() {
        final Audio154090 activity = controller.get();
        // The shipped list has three rows, so the added track becomes row 3.
        activity.playlist.addItem(new AudioItem("missing.wav", "Missing", null, TrackKind.ASSET, null, null, null));
        AppLauncher.contextItem(activity, 3, "audio_context_menu_track_info");
        device.settle(5000);
        assertEquals("Could not read the info of Missing", ShadowToast.getTextOfLatestToast());
        // The toast replaces the dialog: none is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void statusPagesAreReadOrRefused() {
        // Status 0 and a song holding ", " check the field order and that the song keeps its
        // commas.
        final ShoutcastInfo info = ShoutcastInfo.parse("<html><body>7,0,9,64,4,96,A, B</body></html>");
        assertEquals(7, info.getCurrentListeners());
        assertEquals(0, info.getStatus());
        assertEquals(9, info.getPeakListeners());
        assertEquals(64, info.getMaxListeners());
        assertEquals(4, info.getUniqueListeners());
        assertEquals(96, info.getBitrate());
        assertEquals("A, B", info.getCurrentSong());

        // Too few fields, no html wrapper with a non-number field, and an empty page must all
        // throw IllegalArgumentException. Returning quietly fails the test with that input as the
        // message.
        for (final String bad : new String[] {"<html><body>1,1,2</body></html>", "x,1,2,3,4,5,song", ""}) {
            try {
                ShoutcastInfo.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
