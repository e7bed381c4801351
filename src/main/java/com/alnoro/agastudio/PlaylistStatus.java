/*
 * Paired results for loading, expanding and saving, with NONE before any work.
 */
package com.alnoro.agastudio;

/**
 * Outcome of the playlist manager's last piece of work.
 */
public enum PlaylistStatus {
    NONE,
    LOADED,
    NOT_LOADED,
    EXPANDED,
    SAVED,
    ERROR_EXPANDING,
    ERROR_SAVING
}
