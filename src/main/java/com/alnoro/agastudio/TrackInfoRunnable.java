/*
 * Built with the item and its info, then run on the activity's thread to replace the progress
 * dialog.
 */
package com.alnoro.agastudio;

/**
 * Shows a track's info on the main thread: the progress dialog goes and the info dialog comes.
 */
public class TrackInfoRunnable implements Runnable {
    private final Audio154090 activity;
    private final AudioItem item;
    private final ShoutcastInfo info;

    public TrackInfoRunnable(final Audio154090 activity, final AudioItem item, final ShoutcastInfo info) {
        this.activity = activity;
        this.item = item;
        this.info = info;
    }

    public void run() {
        activity.removeDialog(Audio154090.DIALOG_GETTING_TRACK_INFO);
        // fillTrackInfo runs before showDialog, so the dialog opens with this track's values and
        // not the ones shown last.
        activity.fillTrackInfo(item, info);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio154090.DIALOG_TRACK_INFO);
    }
}
