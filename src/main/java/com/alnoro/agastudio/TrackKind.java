/*
 * Tells how a track's URI is read; only LIVE_STREAM counts as a live stream.
 */
package com.alnoro.agastudio;

/**
 * Kind of a track, as named in the track types array.
 */
public enum TrackKind {
    /** A file under the playlist's asset folder. */
    ASSET,
    /** A file behind a URL; it may be kept in the cache. */
    URL,
    /** A radio stream that never ends. */
    LIVE_STREAM,
    /** A podcast feed; expanding the playlist replaces it with its episodes. */
    FEED;

    /**
     * True only for LIVE_STREAM; FEED and URL are not live streams.
     */
    public boolean isLiveStream() {
        return (this == LIVE_STREAM);
    }
}
