/*
 * Callback for status changes, which AudioCacheMap sends only on real changes.
 */
package com.alnoro.agastudio;

/**
 * Told when the download status of a cached item changes.
 */
public interface AudioCacheListener {
    void onStatusChanged(String item, DownloadStatus status);
}
