/*
 * Interface for the audio cache, implemented by AudioCacheMap; items are keyed by track URI.
 */
package com.alnoro.agastudio;

/**
 * The cache of downloaded tracks, keyed by the tracks' URIs.
 */
public interface AudioCacheStore {
    void setListener(AudioCacheListener listener);

    DownloadStatus getStatus(String item);

    String getName(String item);

    String getPath(String item);

    CacheItem getItem(String item);

    String getCacheFolder();

    /**
     * True when the item's file has been downloaded.
     */
    boolean isCached(String item);

    /**
     * In AudioCacheMap, this separates a real entry from the empty fallback that getItem returns,
     * since setters add entries and getters do not.
     */
    boolean hasItem(String item);

    void setProgress(String name, int progress);

    void setItemState(String name, int progress, DownloadStatus status);

    void setStatus(String name, DownloadStatus status);

    void setAvailable(String name, boolean avail);

    void setPath(String name, String path);

    /**
     * A new file path in the cache folder for the item.
     */
    String createPath(String item);
}
