package com.alnoro.agastudio;

/**
 * Holds a playlist for whoever shares it.
 */
public class PlaylistHolder {
}
