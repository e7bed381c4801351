/*
 * Receives the bind callbacks for the cache service and keeps the activity's audioCacheService
 * field set while connected and null after a disconnect.
 */
package com.alnoro.agastudio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioCacheService to the activity.
 */
public class AudioCacheConnection implements ServiceConnection {
    private final Audio154090 activity;

    public AudioCacheConnection(final Audio154090 activity) {
        this.activity = activity;
    }

    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Binders of any other type are ignored, leaving the field as it was.
        if (binder instanceof ServiceBinder) {
            activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        }
    }

    public void onServiceDisconnected(final ComponentName name) {
        activity.audioCacheService = null;
    }
}
