/*
 * Player states, whose names are shown on the current playlist row.
 */
package com.alnoro.agastudio;

public enum PlayerState {
    Stopped,
    Paused,
    Preparing,
    Playing
}
