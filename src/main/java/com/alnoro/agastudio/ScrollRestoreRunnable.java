/*
 * Scrolls a given ScrollView to the offset the activity kept in trackInfoScrollY.
 */
package com.alnoro.agastudio;

import android.widget.ScrollView;

/**
 * Puts the track info dialog back at the scroll offset it had before the activity was recreated.
 */
public class ScrollRestoreRunnable implements Runnable {
    private final Audio154090 activity;
    private final ScrollView scrollView;

    public ScrollRestoreRunnable(final Audio154090 activity, final ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public void run() {
        // trackInfoScrollY is read when the runnable runs, not when it is built, so a value set in
        // between is used; x is always 0.
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
