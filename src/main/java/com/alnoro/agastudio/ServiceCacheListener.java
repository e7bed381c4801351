/*
 * Forwards each cache status change to AudioCacheService.broadcastStatusChange, with item and
 * status unchanged.
 */
package com.alnoro.agastudio;

/**
 * Broadcasts the status changes of the service's own cache map.
 */
public class ServiceCacheListener implements AudioCacheListener {
    private final AudioCacheService service;

    public ServiceCacheListener(final AudioCacheService service) {
        this.service = service;
    }

    public void onStatusChanged(final String item, final DownloadStatus status) {
        service.broadcastStatusChange(item, status);
    }
}
