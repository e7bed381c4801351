/*
 * A plain mutable record. empty() returns one shared instance every time, so any change made to it
 * is seen by every caller.
 */
package com.alnoro.agastudio;

/**
 * What the cache knows of one track: its file, its download status, whether the file is there
 * and the playback position kept for it.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    DownloadStatus status = DownloadStatus.NONE;
    boolean available;
    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
