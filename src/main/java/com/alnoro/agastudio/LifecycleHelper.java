/*
 * Static hooks named after the activity lifecycle callbacks, each taking the activity where the
 * callback has one. Every body is empty, so calling them in any order changes nothing.
 */
package com.alnoro.agastudio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app host's lifecycle hooks (its ad banner in the content layout among them).
 * That host and its ad service are not part of this app, so the hooks do nothing here.
 */
public class LifecycleHelper {
    public static void onCreate(final Activity activity, final LinearLayout contentLayout) {
    }

    public static void onStart(final Activity activity) {
    }

    public static void onResume(final Activity activity) {
    }

    public static void onPause(final Activity activity) {
    }

    public static void onStop(final Activity activity) {
    }

    public static void onDestroy(final Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onBackPressed(final Activity activity) {
    }
}
