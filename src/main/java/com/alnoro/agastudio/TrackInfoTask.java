package com.alnoro.agastudio;

/**
 * Reads the info of one track in the background.
 */
public abstract class TrackInfoTask<P> extends BackgroundTask<P> {
}
