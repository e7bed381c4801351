package com.alnoro.agastudio;

import android.os.AsyncTask;

/**
 * Work done off the main thread that the activity cancels when it stops.
 */
public abstract class BackgroundTask<P> extends AsyncTask<P, Void, Boolean> {
}
