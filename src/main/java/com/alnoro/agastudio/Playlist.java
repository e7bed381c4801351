/*
 * Holds a playlist's tracks in list order, plus a separate list of track indices that addItem
 * extends and shuffle permutes. previous and next walk playOrder(), which is that list in SHUFFLE
 * mode and a fresh 0..n-1 sequence otherwise. They move currentIndex, which is an index into the
 * track list, not a position in the order. toJson and fromJson round-trip everything except the
 * player state through org.json.
 */
package com.alnoro.agastudio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks of one playlist with the current track, the play order and the modes. In shuffle mode
 * the tracks are played in a shuffled order; otherwise in list order.
 */
public class Playlist {
    /**
     * isSamePlaylist compares this together with activityClassName, and two nulls count as equal.
     */
    private final String folder;
    private final PlaylistKind kind;
    private final String activityClassName;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Track indices in shuffle play order. addItem and shuffle keep it a permutation of 0..size-1,
     * and fromJson replaces it when the stored order fits.
     */
    private List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track, and getItem and getCurrentItem return null for it.
     */
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a restored playlist starts Stopped.
     */
    private PlayerState playerState = PlayerState.Stopped;

    public Playlist(final String folder,
                    final PlaylistKind kind,
                    final String activityClassName) {
        this.folder = folder;
        this.kind = kind;
        this.activityClassName = activityClassName;
    }

    public void addItem(final AudioItem item) {
        // The index is taken before the add, so it equals the new track's index: a third track
        // gets 2. In a shuffled order the new index lands at the end.
        order.add(Integer.valueOf(items.size()));
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(final int index) {
        return this.isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(final int index) {
        final AudioItem item = this.getItem(index);
        return (item != null) ? item.getUri() : null;
    }

    public String getFolder() {
        return folder;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return this.getItem(currentIndex);
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(final PlaylistMode mode) {
        playlistMode = mode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(final RepeatMode mode) {
        repeatMode = mode;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(final PlayerState state) {
        playerState = state;
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        // Only the order list changes. While the mode is SEQUENTIAL the list is ignored, but it is
        // kept for a later switch to SHUFFLE.
        Collections.shuffle(order);
    }

    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            return order;
        }

        // Built anew on each call as 0..size-1.
        final List<Integer> sequence = new ArrayList<Integer>();

        for (int i = 0; i < items.size(); i++) {
            sequence.add(Integer.valueOf(i));
        }

        return sequence;
    }

    public boolean hasSameOrder(final Playlist other) {
        // Compares play orders, so two sequential playlists with the same number of tracks match
        // whatever their shuffled orders are.
        return (other != null) && this.playOrder().equals(other.playOrder());
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }

        final List<Integer> playOrder = this.playOrder();
        // Position of the current track in play order. It is -1 when no track is current, and then
        // previous goes to the first track in play order.
        final int position = playOrder.indexOf(Integer.valueOf(currentIndex));

        if (position == -1) {
            currentIndex = playOrder.get(0).intValue();
        } else {
            // Adding size before subtracting keeps the value non-negative: with 3 tracks, position
            // 0 gives (0+3-1)%3 = 2, the last track.
            currentIndex = playOrder.get((position + playOrder.size() - 1) % playOrder.size()).intValue();
        }

        return true;
    }

    /**
     * Moves to the track after the current one in play order. A MANUAL skip wraps from the last
     * track to the first. An AUTOMATIC skip keeps the track with ONE_TRACK, wraps with ALL_TRACKS
     * and, with OFF, returns false after the last track and leaves the index alone.
     */
    public boolean next(final SkipMode skipMode) {
        if (items.isEmpty()) {
            return false;
        }

        final List<Integer> playOrder = this.playOrder();
        final int position = playOrder.indexOf(Integer.valueOf(currentIndex));

        // With no current track, any skip starts at the first track in play order.
        if (position == -1) {
            currentIndex = playOrder.get(0).intValue();
            return true;
        }

        // ONE_TRACK repeats only on automatic skips; a manual skip still moves on.
        if ((skipMode == SkipMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }

        // At the last position (position 2 of 3 tracks) the next track is position 0, except on an
        // automatic skip with repeat OFF, which stops.
        if ((position + 1) >= playOrder.size()) {
            if ((skipMode == SkipMode.AUTOMATIC) && (repeatMode == RepeatMode.OFF)) {
                return false;
            }

            currentIndex = playOrder.get(0).intValue();
        } else {
            currentIndex = playOrder.get(position + 1).intValue();
        }

        return true;
    }

    /**
     * Two playlists are the same when they come from the same folder for the same activity, even
     * if their tracks differ.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return (other != null) &&
                equal(folder, other.folder) &&
                equal(activityClassName, other.activityClassName);
    }

    public boolean isIdentical(final Playlist other) {
        // Reference identity, unlike isSamePlaylist.
        return (this == other);
    }

    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, or -1 if none matches.
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }

        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if ((uri != null) && uri.equals(items.get(i).getUri())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Nothing is checked in release builds.
     */
    public static void checkConsistency() {
    }

    /**
     * True when the app's tracks hold a podcast feed, which must be expanded into its episodes.
     */
    public static boolean isExpandable(final Context context) {
        // valueOf throws IllegalArgumentException for any name that is not a TrackKind constant.
        for (final String type : context.getResources().getStringArray(R.array.Audio154090_track_types)) {
            if (TrackKind.valueOf(type) == TrackKind.FEED) {
                return true;
            }
        }

        return false;
    }

    private static boolean equal(final String first, final String second) {
        // Null-safe equality, in which two nulls are equal.
        return (first == null) ? (second == null) : first.equals(second);
    }

    String toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("folder", folder);
        json.put("kind", kind.name());
        json.put("activity", activityClassName);
        json.put("current", currentIndex);
        json.put("playlistMode", playlistMode.name());
        json.put("repeatMode", repeatMode.name());
        // The shuffle order is saved even in SEQUENTIAL mode, so it survives a restore.
        json.put("order", new JSONArray(order));

        final JSONArray array = new JSONArray();

        for (final AudioItem item : items) {
            // org.json's put drops any key whose value is null, and fromJson reads missing keys
            // back as null through optString.
            array.put(new JSONObject()
                    .put("uri", item.getUri())
                    .put("title", item.getTitle())
                    .put("description", item.getDescription())
                    .put("kind", item.getKind().name())
                    .put("songTitle", item.getSongTitle())
                    .put("album", item.getAlbum())
                    .put("artist", item.getArtist()));
        }

        json.put("items", array);
        return json.toString();
    }

    static Playlist fromJson(final String text) throws JSONException {
        final JSONObject json = new JSONObject(text);
        // kind, items, order, current and both modes are required and throw JSONException when
        // missing. folder, activity and the text fields of each track may be absent.
        final Playlist playlist = new Playlist(json.optString("folder", null),
                PlaylistKind.valueOf(json.getString("kind")),
                json.optString("activity", null));
        final JSONArray array = json.getJSONArray("items");

        for (int i = 0; i < array.length(); i++) {
            final JSONObject item = array.getJSONObject(i);
            // Going through addItem builds the sequential order 0..n-1 first.
            playlist.addItem(new AudioItem(item.optString("uri", null),
                    item.optString("title", null),
                    item.optString("description", null),
                    TrackKind.valueOf(item.getString("kind")),
                    item.optString("songTitle", null),
                    item.optString("album", null),
                    item.optString("artist", null)));
        }

        final JSONArray order = json.getJSONArray("order");

        // The saved order replaces that sequential order only when its length matches the track
        // count. With 3 tracks and a 2-entry order, the playlist keeps 0, 1, 2.
        if (order.length() == playlist.items.size()) {
            playlist.order = new ArrayList<Integer>();

            for (int i = 0; i < order.length(); i++) {
                playlist.order.add(Integer.valueOf(order.getInt(i)));
            }
        }

        playlist.currentIndex = json.getInt("current");
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        return playlist;
    }
}
