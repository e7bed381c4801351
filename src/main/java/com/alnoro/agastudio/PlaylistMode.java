/*
 * Two play orders: list order, or tracks in shuffled order.
 */
package com.alnoro.agastudio;

/**
 * Order in which a playlist's tracks are played.
 */
public enum PlaylistMode {
    SEQUENTIAL,
    SHUFFLE
}
