/*
 * Holds the pieces of the blink loop together; the class does no scheduling itself.
 */
package com.alnoro.agastudio;

import android.os.Handler;

/**
 * State of the blinking current time: the runnable that toggles it, the handler it runs on and
 * whether it is running.
 */
public class TimeBlinker {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object.
     */
    final Handler handler = new Handler();
    final Runnable blinkRunnable;
    /**
     * Half a second between toggles.
     */
    final long intervalMillis = 500L;
    boolean running;

    public TimeBlinker(final Runnable blinkRunnable) {
        this.blinkRunnable = blinkRunnable;
    }
}
