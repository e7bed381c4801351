/*
 * Callback used by StreamInfoTask to hand its result to the activity. Either way, the activity
 * gets a postTrackInfo call for the item the listener was built with.
 */
package com.alnoro.agastudio;

/**
 * Passes a live stream's info to the activity. A stream whose info cannot be read is remembered
 * as the last bad one and gets empty info.
 */
public class StreamInfoListener {
    private final Audio154090 activity;
    private final AudioItem item;

    public StreamInfoListener(final Audio154090 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    void onStreamInfo(final ShoutcastInfo info) {
        activity.postTrackInfo(item, info);
    }

    void onStreamInfoFailed(final String url) {
        activity.lastBadHtml = url;
        // The activity is still given info on failure, just empty info, so its pending request
        // always ends.
        activity.postTrackInfo(item, ShoutcastInfo.empty());
    }
}
