/*
 * Toggles the current time view between visible and invisible, then re-posts itself on the
 * blinker's handler, so it repeats until the blinker is gone or its running flag is false.
 */
package com.alnoro.agastudio;

import android.view.View;

/**
 * Shows or hides the current time, and runs again after the blink interval while blinking.
 */
public class BlinkRunnable implements Runnable {
    private final Audio154090 activity;

    public BlinkRunnable(final Audio154090 activity) {
        this.activity = activity;
    }

    public void run() {
        final TimeBlinker blinker = activity.timeBlinker;

        // Not re-posting is what ends the loop.
        if ((blinker != null) && blinker.running) {
            if (activity.currentTimeView != null) {
                // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift
                // while the time blinks.
                activity.currentTimeView.setVisibility(
                        (activity.currentTimeView.getVisibility() == View.VISIBLE) ?
                                View.INVISIBLE :
                                View.VISIBLE);
            }

            blinker.handler.postDelayed(this, blinker.intervalMillis);
        }
    }
}
