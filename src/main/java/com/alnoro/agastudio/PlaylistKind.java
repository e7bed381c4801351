/*
 * Names the kinds a playlist can have; AUTOMATIC is the only one.
 */
package com.alnoro.agastudio;

public enum PlaylistKind {
    AUTOMATIC
}
