/*
 * Collects settings through chained setters and makes a Playlist in build(). When setContext has
 * supplied a context, build() reads four parallel string arrays and adds one track per file. In
 * SHUFFLE mode it then shuffles the order.
 */
package com.alnoro.agastudio;

import android.content.Context;
import android.content.res.Resources;

/**
 * Builds a playlist. With setContext the tracks are read from the app's four track arrays;
 * without it the playlist is an empty shell that the playlist manager fills.
 */
public class PlaylistBuilder {
    private String path;
    private Context context;
    /**
     * Defaults used when no setter is called: automatic kind, sequential play and no repeat.
     */
    private PlaylistKind kind = PlaylistKind.AUTOMATIC;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String activityClassName;

    public PlaylistBuilder(final Context context) {
    }

    public PlaylistBuilder setPath(final String path) {
        this.path = path;
        return this;
    }

    public PlaylistBuilder setContext(final Context context) {
        this.context = context;
        return this;
    }

    public PlaylistBuilder setKind(final PlaylistKind kind) {
        this.kind = kind;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(final PlaylistMode mode) {
        this.playlistMode = mode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(final RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    public PlaylistBuilder setActivityClassName(final String className) {
        this.activityClassName = className;
        return this;
    }

    public Playlist build() {
        // path becomes the folder that isSamePlaylist compares.
        final Playlist playlist = new Playlist(path, kind, activityClassName);
        playlist.setPlaylistMode(playlistMode);
        playlist.setRepeatMode(repeatMode);

        if (context != null) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(R.array.Audio154090_track_files);
            final String[] titles = resources.getStringArray(R.array.Audio154090_track_titles);
            final String[] descriptions =
                    resources.getStringArray(R.array.Audio154090_track_descriptions);
            final String[] types = resources.getStringArray(R.array.Audio154090_track_types);

            // Driven by the files array: the titles, descriptions and types arrays need at least
            // as many entries, and each type must be a TrackKind name, or this throws.
            for (int i = 0; i < files.length; i++) {
                playlist.addItem(new AudioItem(files[i], titles[i], descriptions[i],
                        TrackKind.valueOf(types[i]), null, null, null));
            }

            // Shuffled only after every track is added, so the order covers every index. In
            // SEQUENTIAL mode the order stays 0..n-1.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        return playlist;
    }
}
