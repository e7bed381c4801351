/*
 * Receives the delete result. On success it clears the item's availability, sets its status to
 * READY and broadcasts the deletion of path. On failure it broadcasts an error message that names
 * the path.
 */
package com.alnoro.agastudio;

/**
 * Marks a cached item as no longer available once its file is deleted, and reports DELETED.
 */
public class DeleteFinishedCallback {
    private final AudioCacheService service;
    private final String item;
    private final String path;

    public DeleteFinishedCallback(final AudioCacheService service, final String item, final String path) {
        this.service = service;
        this.item = item;
        this.path = path;
    }

    void onDeleteFinished(final boolean deleted) {
        if (deleted) {
            service.setAvailable(item, false);
            service.setStatus(item, DownloadStatus.READY);
            service.broadcastDeleted(item, path);
        } else {
            service.broadcastErrorMessage(item, "Unable to delete " + path);
        }
    }
}
