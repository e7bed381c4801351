/*
 * Forwards every status change it hears to the service held by the loader receiver, which
 * broadcasts the item and its new status.
 */
package com.alnoro.agastudio;

/**
 * Broadcasts the status changes of a cache map that the loader brought in.
 */
public class LoaderCacheListener implements AudioCacheListener {
    private final AudioCacheService$AudioCacheLoaderReceiver receiver;

    public LoaderCacheListener(final AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    public void onStatusChanged(final String item, final DownloadStatus status) {
        receiver.service.broadcastStatusChange(item, status);
    }
}
