/*
 * Closes the getting-track-info dialog and shows a long toast in its place. It touches dialogs and
 * toasts, so it must run on the UI thread.
 */
package com.alnoro.agastudio;

import android.widget.Toast;

/**
 * Ends a track info request that had no track to ask about.
 */
public class NoTrackInfoRunnable implements Runnable {
    private final Audio154090 activity;

    public NoTrackInfoRunnable(final Audio154090 activity) {
        this.activity = activity;
    }

    public void run() {
        activity.removeDialog(Audio154090.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.no_track_info, Toast.LENGTH_LONG).show();
    }
}
