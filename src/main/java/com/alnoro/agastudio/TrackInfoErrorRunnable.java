/*
 * Runs after a failed track info read: closes the progress dialog and shows a long toast naming
 * the track.
 */
package com.alnoro.agastudio;

import android.widget.Toast;

/**
 * Ends a track info request whose track could not be read.
 */
public class TrackInfoErrorRunnable implements Runnable {
    private final Audio154090 activity;
    private final AudioItem item;

    public TrackInfoErrorRunnable(final Audio154090 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public void run() {
        // removeDialog drops the managed dialog instead of hiding it, so the next showDialog
        // builds a fresh one.
        activity.removeDialog(Audio154090.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity,
                activity.getString(R.string.track_info_error, item.getTitle()),
                Toast.LENGTH_LONG).show();
    }
}
