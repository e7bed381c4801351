/*
 * Stages of a track's download as the cache tracks them.
 */
package com.alnoro.agastudio;

public enum DownloadStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    READY,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
