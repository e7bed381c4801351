package com.alnoro.agastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that reaches the audio list activity through its activity field.
 */
public class Audio154090$AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context, final Intent intent) {
            final Audio154090 activity = this.activity;
        }

        Audio154090 activity;
}
