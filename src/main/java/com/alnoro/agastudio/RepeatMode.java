/*
 * Three settings: no repeat, repeat the current track, or repeat the list.
 */
package com.alnoro.agastudio;

/**
 * What the player does when a track ends.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
