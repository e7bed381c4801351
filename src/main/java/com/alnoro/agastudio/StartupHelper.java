/*
 * An init hook whose body is empty; calling it has no effect.
 */
package com.alnoro.agastudio;

import android.app.Activity;

/**
 * Stand-in for the app host's start-up hook; the host is not part of this app, so it does nothing
 * here.
 */
public class StartupHelper {
    public static void init(final Activity activity) {
    }
}
