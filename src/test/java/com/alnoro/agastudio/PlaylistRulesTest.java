/*
 * Checks the playlist rules from two sides: the static feed parser and the Playlist JSON round
 * trip, and the manager service's LOAD, SAVE and EXPAND actions. The service tests call
 * onStartCommand directly with an intent whose action is PREFIX plus a name and whose extras carry
 * a file name, a maximum age or resource ids. After each call they run device.settle. They then
 * read the outcome from the manager's static state through getStatus(null) and getPlaylist.
 * setPlaylist writes that same state, so some steps reset it first so that an earlier step's
 * playlist cannot satisfy a later check.
 */
package com.alnoro.agastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The playlist rules that the start, refresh and keep jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Only the action names take this prefix. The extra keys are spelled out with the shorter
     * prefix without Audio154090, so changing one prefix leaves the other unchanged.
     */
    private static final String PREFIX = "com.alnoro.agastudio.Audio154090.PlaylistManager.";

    @Test
    public void feedItemsWithEnclosuresBecomeUrlTracks() throws Exception {
        // Of the three items, the middle one has no enclosure and must be dropped. The last one
        // puts its enclosure before its title and has no description, so parsing must not depend
        // on tag order.
        final String rss = "<rss><channel><title>Show</title>"
                + "<item><title>One</title><description>First</description>"
                + "<enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notes</title><description>No audio</description></item>"
                + "<item><enclosure url=\"http://h/2.mp3\"/><title>Two</title></item>"
                + "</channel></rss>";
        final List<AudioItem> items = Audio154090_PlaylistManager.parseFeed(
                new ByteArrayInputStream(rss.getBytes(StandardCharsets.UTF_8)));

        // Two tracks, not three: an item counts only when it has an enclosure.
        assertEquals(2, items.size());
        assertEquals("One", items.get(0).getTitle());
        assertEquals("First", items.get(0).getDescription());
        assertEquals("http://h/1.mp3", items.get(0).getUri());
        assertEquals(TrackKind.URL, items.get(0).getKind());
        assertEquals("Two", items.get(1).getTitle());
        // A missing description element gives null, not an empty string.
        assertNull(items.get(1).getDescription());
    }

    @Test
    public void jsonKeepsTracksOrderCurrentTrackAndModes() throws Exception {
        final Playlist playlist = new Playlist("folder", PlaylistKind.AUTOMATIC, "Activity");

        for (int i = 0; i < 6; i++) {
            // TrackKind.values()[i % 4] cycles through kinds 0,1,2,3,0,1 over the six items, so
            // TrackKind needs at least four constants or this throws. Only item 0 gets a null
            // description, which must survive the JSON round trip.
            playlist.addItem(new AudioItem("uri" + i, "Title " + i, (i == 0) ? null : "About " + i,
                    TrackKind.values()[i % 4], null, "Album", null));
        }

        // The mode is set and the list is shuffled before toJson, so the shuffled order and the
        // mode must both be written out.
        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.shuffle();
        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        // Index 4 lies inside the six items, so the current track must survive the round trip as
        // well.
        playlist.setCurrentIndex(4);
        final Playlist copy = Playlist.fromJson(playlist.toJson());

        // Both checks are needed: the playlist must match as a whole and keep the same order.
        assertTrue(copy.isSamePlaylist(playlist));
        assertTrue(copy.hasSameOrder(playlist));
        assertEquals(4, copy.getCurrentIndex());
        assertEquals(PlaylistMode.SHUFFLE, copy.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, copy.getRepeatMode());

        for (int i = 0; i < 6; i++) {
            // Items are compared position by position, so every slot must hold the same track
            // after the round trip, not just the same set of tracks.
            assertTrue(AudioItem.isSameTrack(playlist.getItem(i), copy.getItem(i)));
            assertEquals(playlist.getItem(i).getTitle(), copy.getItem(i).getTitle());
            assertEquals(playlist.getItem(i).getDescription(), copy.getItem(i).getDescription());
            assertEquals("Album", copy.getItem(i).getAlbum());
        }
    }

    /**
     * Sends one LOAD for list.json with the given maximum age, with flags 0 and start id 1, and
     * settles. It returns the status name, so callers compare strings such as LOADED or
     * NOT_LOADED.
     */
    private String load(final DeviceHelper device, final long maxAge) {
        device.service(Audio154090_PlaylistManager.class.getName()).onStartCommand(
                new Intent(PREFIX + "action.LOAD")
                        .putExtra("com.alnoro.agastudio.PlaylistManager.extra.FILENAME", "list.json")
                        .putExtra("com.alnoro.agastudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge), 0, 1);
        device.settle(5000);
        return Audio154090_PlaylistManager.getStatus(null).name();
    }

    @Test
    public void loadTakesOnlyFilesWithinTheMaxAgeAndZeroMeansAnyAge() throws Exception {
        final DeviceHelper device = new DeviceHelper();
        final Playlist playlist = new Playlist("folder", PlaylistKind.AUTOMATIC, "Activity");
        playlist.addItem(new AudioItem("a.wav", "A", null, TrackKind.ASSET, null, null, null));
        // The file is named like the FILENAME extra and lies in the app's files directory, which
        // is where LOAD is expected to look.
        final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "list.json");

        // No file exists yet, so even an age limit of 0 gives NOT_LOADED.
        assertEquals("NOT_LOADED", this.load(device, 0));

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(playlist.toJson().getBytes(StandardCharsets.UTF_8));
        }

        // The file is made two days old: 2 × 86,400,000 = 172,800,000 ms.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // A one-day limit (86,400,000 ms) is less than the file's age, so the file is refused.
        assertEquals("NOT_LOADED", this.load(device, 86400000L));
        // A limit of 0 accepts a file of any age.
        assertEquals("LOADED", this.load(device, 0));
        assertEquals("A", Audio154090_PlaylistManager.getPlaylist().getItem(0).getTitle());

        file.setLastModified(System.currentTimeMillis() - 1000L);
        // Clearing the playlist proves that the next load reads the file again. Without it, the
        // size check could pass on the playlist left from the previous load.
        Audio154090_PlaylistManager.setPlaylist(null);
        assertEquals("LOADED", this.load(device, 86400000L));
        assertEquals(1, Audio154090_PlaylistManager.getPlaylist().size());
    }

    @Test
    public void loadRightAfterSaveReadsTheWholeSavedFile() {
        final DeviceHelper device = new DeviceHelper();
        final Audio154090_PlaylistManager manager = device.service(Audio154090_PlaylistManager.class.getName());
        final Playlist playlist = new Playlist("folder", PlaylistKind.AUTOMATIC, "Activity");

        // 500 tracks make the saved file large, so a load that read it before the save finished
        // would fail or give fewer than 500 tracks.
        for (int i = 0; i < 500; i++) {
            playlist.addItem(new AudioItem("uri" + i, "Title " + i, "About " + i, TrackKind.URL, null, null, null));
        }

        // The save-then-load order is repeated twenty times, since a timing fault may not show on
        // every run.
        for (int round = 0; round < 20; round++) {
            // A LOAD replaces the static playlist, so the full list is set again before each SAVE.
            Audio154090_PlaylistManager.setPlaylist(playlist);
            // No settle follows the SAVE, so the LOAD starts right after it and must still see the
            // whole file.
            manager.onStartCommand(new Intent(PREFIX + "action.SAVE")
                    .putExtra("com.alnoro.agastudio.PlaylistManager.extra.FILENAME", "list.json"), 0, 1);
            assertEquals("round " + round, "LOADED", this.load(device, 0));
            assertEquals(500, Audio154090_PlaylistManager.getPlaylist().size());
        }
    }

    @Test
    public void expansionLeavesOutAFeedThatCannotBeRead() {
        final DeviceHelper device = new DeviceHelper();
        // The playlist to expand has only its path set; all tracks come from the resource arrays
        // sent below.
        Audio154090_PlaylistManager.setPlaylist(new PlaylistBuilder(null).setPath("folder").build());
        // The four resource ids are parallel arrays for files, titles, descriptions and track
        // types.
        device.service(Audio154090_PlaylistManager.class.getName()).onStartCommand(
                new Intent(PREFIX + "action.EXPAND")
                        .putExtra("com.alnoro.agastudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio154090_track_files)
                        .putExtra("com.alnoro.agastudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio154090_track_titles)
                        .putExtra("com.alnoro.agastudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio154090_track_descriptions)
                        .putExtra("com.alnoro.agastudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio154090_track_types), 0, 1);
        device.settle(5000);

        final Playlist expanded = Audio154090_PlaylistManager.getPlaylist();
        // The status is still EXPANDED although one entry could not be read, so one bad entry does
        // not fail the whole expansion.
        assertEquals(PlaylistStatus.EXPANDED, Audio154090_PlaylistManager.getStatus(null));
        // No server runs in this test, so an entry that needs a feed cannot be read and is left
        // out. Three tracks remain.
        assertEquals(3, expanded.size());
        assertEquals(TrackKind.LIVE_STREAM, expanded.getItem(2).getKind());
    }
}
