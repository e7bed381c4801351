/*
 * Tests the main screen end to end against a local HTTP server whose feed is rebuilt on every
 * request from the episodes field, so a test that raises that field before a refresh sees a longer
 * feed. The server must be up before DeviceHelper.launch, because launching settles the screen's
 * start, and that start already fetches the feed and expands it into the list. The helpers read
 * list titles from the adapter, values from the screen's preferences file, and indicator drawables
 * by resource name. Menu actions go through the options panel and then settle, so background saves
 * and downloads finish before any assertion.
 */
package com.alnoro.agastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the screen, from the app's start, with a feed served on the port the shipped data
 * names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio154090Test {
    /**
     * One server per test; tearDown stops it so the next test can bind the same port again.
     */
    private HttpServer server;
    /**
     * Read by the handler at request time, not captured at setup; the default of 2 gives the two
     * episodes the start test expects.
     */
    private int episodes = 2;
    private DeviceHelper device;
    private ActivityController<Audio154090> controller;
    private Audio154090 activity;

    @Before
    public void setUp() throws Exception {
        // Binding throws if the port is still held, so every test must reach tearDown; a backlog
        // of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        // The handler answers with an RSS channel holding one item per episode, each with a title,
        // a description and a wav enclosure on the same server.
        server.createContext("/feed.xml", exchange -> {
            final StringBuilder rss = new StringBuilder("<rss><channel><title>Podcast</title>");

            // With episodes = 2 this appends the items Episode 1 and Episode 2, whose enclosures
            // are e1.wav and e2.wav.
            for (int i = 1; i <= episodes; i++) {
                rss.append("<item><title>Episode ").append(i).append("</title><description>About ").append(i)
                        .append("</description><enclosure url=\"http://127.0.0.1:8000/media/e").append(i)
                        .append(".wav\" type=\"audio/wav\"/></item>");
            }

            final byte[] body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent as the content length, so the client reads the whole
            // body and then sees its end.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Must run before launch, since the screen's start loads the feed while launch settles.
        server.start();
        device = new DeviceHelper();
        controller = device.launch();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // A delay of 0 frees the port at once instead of waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Lists the titles in adapter order; each adapter item is cast to AudioItem, so a row of any
     * other type would throw.
     */
    private List<String> rows() {
        final List<String> titles = new ArrayList<String>();
        final ListAdapter adapter = activity.getListAdapter();

        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).getTitle());
        }

        return titles;
    }

    /**
     * Returns null when the key was never written, which lets a test tell an unset mode from a
     * stored one.
     */
    private String stored(final String key) {
        return activity.getSharedPreferences("com.alnoro.agastudio.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * Maps the ImageView's drawable back to the resource it was inflated from, so a test can
     * compare names such as ic_indicator_shuffle_on instead of ids.
     */
    private String indicator(final int id) {
        return activity.getResources().getResourceEntryName(
                shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    private void menu(final int id) {
        final Menu menu = AppLauncher.optionsMenu(activity);
        // Dispatches the item as if picked from the options panel; the settle after it lets any
        // refresh or save started by the item finish.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        device.settle(5000);
    }

    @Test
    public void startShowsActionBarControlsAndExpandedPlaylist() throws Exception {
        assertEquals("Audio Studio", activity.getSupportActionBar().getTitle());
        // Three rows come before the feed, then one row per served episode, in feed order.
        assertEquals("[Tone A, Tone B, Studio radio, Episode 1, Episode 2]", this.rows().toString());
        assertEquals("No track", ((android.widget.TextView) activity.findViewById(R.id.track_title)).getText());
        assertEquals("ic_indicator_shuffle_off", this.indicator(R.id.indicator_shuffle));
        assertNotNull(AppLauncher.optionsMenu(activity).findItem(R.id.refresh));
        assertEquals(PlaylistStatus.SAVED, Audio154090_PlaylistManager.getStatus(activity));
        // After the start, the expanded playlist is expected to be saved as JSON in the app's
        // files folder, including the last episode.
        assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), "Audio154090_playlist.json")
                .toPath()), StandardCharsets.UTF_8).contains("Episode 2"));
    }

    @Test
    public void shuffleIndicatorTogglesStoresAndChecksMenu() {
        // The click goes to the surrounding box, not to the indicator image itself.
        activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", this.stored("PLAYLIST_MODE"));
        assertEquals(PlaylistMode.SHUFFLE, activity.playlist.getPlaylistMode());
        assertEquals("ic_indicator_shuffle_on", this.indicator(R.id.indicator_shuffle));

        activity.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", this.stored("PLAYLIST_MODE"));

        // Choosing the menu item sets shuffle on whatever the current mode; here it was off after
        // the second click.
        this.menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", this.stored("PLAYLIST_MODE"));
        final Menu menu = AppLauncher.optionsMenu(activity);
        // The checked state is only updated when the menu is prepared, so it must be prepared
        // before it is read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatIndicatorCyclesAndMenuSetsIt() {
        // Each row holds the toast, the stored REPEAT_MODE value and the indicator drawable
        // expected after one more click; starting from off, three clicks go through one track and
        // all tracks and back to off.
        final String[][] cycle = {
                {"Repeating current song", "ONE_TRACK", "ic_indicator_repeat_one"},
                {"Repeating all songs", "ALL_TRACKS", "ic_indicator_repeat_all"},
                {"Repeat is off", "OFF", "ic_indicator_repeat_off"}};

        for (final String[] step : cycle) {
            activity.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], this.stored("REPEAT_MODE"));
            assertEquals(step[2], this.indicator(R.id.indicator_repeat));
        }

        this.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", this.stored("REPEAT_MODE"));
        assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
    }

    @Test
    public void refreshReExpandsWithSpinnerAndSaves() throws Exception {
        // Raised before the refresh so the next feed request returns three items.
        episodes = 3;
        final Menu menu = AppLauncher.optionsMenu(activity);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.refresh));
        // Checked before settling: an action view on the refresh item is the spinner shown while
        // the refresh runs.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());

        device.settle(5000);
        assertEquals("[Tone A, Tone B, Studio radio, Episode 1, Episode 2, Episode 3]", this.rows().toString());
        // Once the refresh has finished, the spinner is expected to be gone.
        assertEquals(null, menu.findItem(R.id.refresh).getActionView());
        assertEquals(PlaylistStatus.SAVED, Audio154090_PlaylistManager.getStatus(activity));
    }

    @Test
    public void stopSavesAndRestartReloadsAtTheListPosition() {
        // Twenty episodes plus the three fixed rows give the 23 rows counted below.
        episodes = 20;
        this.menu(R.id.refresh);
        activity.getListView().setSelection(8);
        // Idling the main looper lets the list apply the selection before the screen is paused.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pausing and stopping is expected to save the playlist together with the list position.
        controller.pause().stop();
        device.settle(5000);
        assertEquals(PlaylistStatus.SAVED, Audio154090_PlaylistManager.getStatus(activity));

        // With the feed gone, only the saved file can give every episode back.
        server.stop(0);
        // Kept so the test can show that the restart builds a new Playlist object rather than
        // reusing the old one.
        final Playlist before = activity.playlist;
        controller.restart().resume();
        device.settle(5000);
        assertTrue(activity.playlist != before);
        assertEquals(23, activity.getListAdapter().getCount());

        // A full destroy followed by a fresh launch is a cold start, so the rows and the first
        // visible position (8) can only come from what was saved.
        controller.pause().stop().destroy();
        device.settle(5000);
        activity = device.launch().get();
        assertEquals(23, activity.getListAdapter().getCount());
        assertEquals(8, activity.getListView().getFirstVisiblePosition());
    }

    @Test
    public void gotoCurrentTrackShowsNoCurrentTrack() {
        // With nothing playing yet, the menu item only shows a toast.
        this.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
