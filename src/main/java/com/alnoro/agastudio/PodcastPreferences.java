/*
 * Reads the preferred stream type from the app's default shared preferences.
 */
package com.alnoro.agastudio;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {
    /**
     * The stream type stored under "stream_type" in the default preferences, STREAM when none is.
     */
    public static StreamType getStreamType(final Context context) {
        // valueOf needs the stored text to match a constant's name exactly, case included, or it
        // throws IllegalArgumentException.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
