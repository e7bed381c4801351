/*
 * Two reasons for moving to another track: the user asked, or the track ended.
 */
package com.alnoro.agastudio;

/**
 * MANUAL is a skip the user asked for; AUTOMATIC is the move made when a track ends, which follows
 * the repeat mode.
 */
public enum SkipMode {
    MANUAL,
    AUTOMATIC
}
