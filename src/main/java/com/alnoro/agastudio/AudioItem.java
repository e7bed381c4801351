/*
 * Immutable track record passed between components as a Parcelable; the kind decides whether the
 * player opens the URI as an asset or an address, and whether the cache may store it.
 */
package com.alnoro.agastudio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URI is a file name under the playlist folder for asset tracks and
 * an address for the others.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final TrackKind kind;
    /**
     * songTitle, album and artist may be null; the playlist manager always creates items without
     * them.
     */
    private final String songTitle;
    private final String album;
    private final String artist;

    public AudioItem(final String uri,
                     final String title,
                     final String description,
                     final TrackKind kind,
                     final String songTitle,
                     final String album,
                     final String artist) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
        this.songTitle = songTitle;
        this.album = album;
        this.artist = artist;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackKind getKind() {
        return kind;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public boolean isAsset() {
        return (kind == TrackKind.ASSET);
    }

    public boolean isUrl() {
        // Live streams count as addresses to open but, unlike URL tracks, are not cacheable.
        return (kind == TrackKind.URL) || (kind == TrackKind.LIVE_STREAM);
    }

    public boolean isCacheable() {
        return (kind == TrackKind.URL);
    }

    /**
     * Two items are the same track when both exist and have the same kind and URI.
     */
    public static boolean isSameTrack(final AudioItem first, final AudioItem second) {
        // Tracks with a null URI never match, not even each other; kinds must match too, so an
        // asset and a URL with the same string differ.
        return (first != null) &&
                (second != null) &&
                (first.kind == second.kind) &&
                (first.uri != null) &&
                first.uri.equals(second.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // kind is written by name, so it must be non-null here, and the seven strings go in the
        // order the Creator reads them.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(kind.name());
        out.writeString(songTitle);
        out.writeString(album);
        out.writeString(artist);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the seven reads line up with the
            // constructor's parameter order and with writeToParcel.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackKind.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString());
        }

        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
