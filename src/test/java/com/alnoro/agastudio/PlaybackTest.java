/*
 * Tests playback from the screen through AudioService, with the media player faked by DeviceHelper
 * so each track lasts DURATION ms. The local server has no contexts, so every request gets a
 * not-found answer, yet the port still accepts connections, which is all the fake decoder checks
 * before letting the radio stream play. The helpers settle after each tap or click, and
 * device.advance moves the clock so track ends and timed display changes happen. The last two
 * tests use Playlist and TimeFormatter directly, without the screen.
 */
package com.alnoro.agastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

/**
 * Playback from the screen through AudioService: tracks Tone A, Tone B and the radio stream, whose
 * server answers on the port the shipped data names (its feed gives no episodes).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private HttpServer server;
    private DeviceHelper device;
    private Audio154090 activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        // Started with no contexts, so the port accepts connections but every request is answered
        // with a not-found status.
        server.start();
        device = new DeviceHelper();
        activity = device.launch().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Settling after the click lets the service command and the screen update finish before
     * assertions.
     */
    private void click(final int id) {
        activity.findViewById(id).performClick();
        device.settle(2000);
    }

    /**
     * Taps a list row as the user would, which starts that row's track.
     */
    private void tap(final int row) {
        shadowOf(activity.getListView()).performItemClick(row);
        device.settle(2000);
    }

    private void assertCurrent(final int index, final PlayerState state) {
        assertEquals(index, activity.playlist.getCurrentIndex());
        assertEquals(state, activity.playlist.getPlayerState());
    }

    @Test
    public void playPauseResumeAndStop() {
        this.tap(0);
        assertEquals("Tone A", this.text(R.id.track_title));
        // DURATION of 10000 ms is shown as 0:10.
        assertEquals("0:10", this.text(R.id.time_total));
        assertCurrent(0, PlayerState.Playing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        device.advance(3000);
        // After 3000 ms of clock time, the current time reads 0:03 and the seek bar has moved at
        // least that far.
        assertEquals("0:03", this.text(R.id.time_current));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 3000);

        this.click(R.id.pause);
        assertCurrent(0, PlayerState.Paused);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        device.advance(600);
        // About 600 ms after pausing, the current time is expected to be hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        this.click(R.id.play);
        assertCurrent(0, PlayerState.Playing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        // Resuming continues from where the pause left off instead of starting again.
        assertTrue(activity.audioService.getPosition() >= 3000);

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                AppLauncher.optionsMenu(activity).findItem(R.id.stop));
        device.settle(2000);
        assertCurrent(0, PlayerState.Stopped);
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", this.text(R.id.time_current));
        // A stop resets the seek bar and time to zero and clears the title.
        assertEquals("", this.text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousSkipWhilePlayingAndOnlyMoveTheRowWhenStopped() {
        this.tap(0);
        this.click(R.id.next);
        assertEquals("Tone B", this.text(R.id.track_title));
        assertCurrent(1, PlayerState.Playing);
        // From row 0, previous goes to row 0 again and then wraps to the last row, 2.
        this.click(R.id.prev);
        this.click(R.id.prev);
        assertEquals("Studio radio", this.text(R.id.track_title));
        assertCurrent(2, PlayerState.Playing);

        // Stops playback through the service's own stop action, bypassing the screen.
        activity.startService(new android.content.Intent(activity.audioService.getStopAction(), null,
                activity, AudioService.class));
        device.settle(2000);
        // While stopped, next only moves the current row, wrapping from 2 to 0, and loads no
        // track.
        this.click(R.id.next);
        assertCurrent(0, PlayerState.Stopped);
        assertFalse(activity.audioService.hasTrack());
    }

    @Test
    public void seekBarSeeksPlayback() {
        this.tap(1);
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag by the user would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        device.settle(2000);
        assertEquals("0:07", this.text(R.id.time_current));
        assertTrue(activity.audioService.getPosition() >= 7000);
        assertEquals(7000, seekBar.getProgress());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        this.tap(1);
        // With repeat off, the end of track 1 starts track 2, and the end of track 2, the last
        // row, stops there.
        device.advance(DeviceHelper.DURATION + 500);
        assertCurrent(2, PlayerState.Playing);
        device.advance(DeviceHelper.DURATION + 500);
        assertCurrent(2, PlayerState.Stopped);

        // One click sets repeat to one track, so the end of track 0 plays track 0 again.
        this.click(R.id.indicator_repeat_box);
        this.tap(0);
        device.advance(DeviceHelper.DURATION + 500);
        assertCurrent(0, PlayerState.Playing);

        // A second click sets repeat to all tracks, so the end of the last row wraps to row 0.
        this.click(R.id.indicator_repeat_box);
        this.tap(2);
        device.advance(DeviceHelper.DURATION + 500);
        assertCurrent(0, PlayerState.Playing);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsItsError() {
        // With the server gone, the connect in the fake decoder fails and an I/O error is
        // scheduled 1 ms into playback.
        server.stop(0);
        this.tap(2);
        device.advance(500);
        assertTrue(this.text(R.id.track_title), this.text(R.id.track_title).startsWith("Unable to play Studio radio"));
        assertCurrent(2, PlayerState.Stopped);
    }

    @Test
    public void playOrderRulesAtTheEndOfTheList() {
        // Five asset items in a playlist built directly, with no screen or service involved.
        final Playlist playlist = new Playlist("f", PlaylistKind.AUTOMATIC, "A");

        for (int i = 0; i < 5; i++) {
            playlist.addItem(new AudioItem("t" + i, "T" + i, null, TrackKind.ASSET, null, null, null));
        }

        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        final int[] order = new int[5];

        // In shuffle mode, five automatic skips are expected to visit every index once, so their
        // sum is 0+1+2+3+4 = 10.
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.next(SkipMode.AUTOMATIC));
            order[i] = playlist.getCurrentIndex();
        }

        assertEquals(10, order[0] + order[1] + order[2] + order[3] + order[4]);
        // With repeat off, a sixth automatic skip fails and the index stays on the last track
        // played.
        assertFalse(playlist.next(SkipMode.AUTOMATIC));
        assertEquals(order[4], playlist.getCurrentIndex());

        // Repeat one track replays the same track on an automatic skip, while a manual skip moves
        // on and wraps to the first shuffled track.
        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(playlist.next(SkipMode.AUTOMATIC));
        assertEquals(order[4], playlist.getCurrentIndex());
        assertTrue(playlist.next(SkipMode.MANUAL));
        assertEquals(order[0], playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(order[4], playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Repeat all tracks lets an automatic skip wrap from the last shuffled track to the first.
        assertTrue(playlist.next(SkipMode.AUTOMATIC));
        assertEquals(order[0], playlist.getCurrentIndex());

        playlist.setPlaylistMode(PlaylistMode.SEQUENTIAL);
        // Back in sequential order, skipping from index 3 goes to the next index, 4.
        playlist.setCurrentIndex(3);
        playlist.next(SkipMode.AUTOMATIC);
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void timesAreMinutesAndSecondsOrHours() {
        // Negative times show as 0:00; 9999 ms is cut down to 0:09, not rounded; 3723000 ms is 1 h
        // 2 min 3 s, so the hours field appears.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }
}
