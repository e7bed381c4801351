/*
 * Receives FileInfoTask's result. A readable track goes on to postTrackInfo. Otherwise the current
 * load task and pending item are cleared and an error runnable runs on the UI thread.
 */
package com.alnoro.agastudio;

/**
 * Passes the outcome of reading an asset, file or URL track to the activity.
 */
public class FileInfoListener {
    private final Audio154090 activity;
    private final AudioItem item;

    public FileInfoListener(final Audio154090 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onFileInfo(final boolean readable) {
        if (readable) {
            activity.postTrackInfo(item, null);
        } else {
            activity.currentLoadTask = null;
            activity.pendingTrackItem = null;
            activity.runOnUiThread(new TrackInfoErrorRunnable(activity, item));
        }
    }
}
