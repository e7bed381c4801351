/*
 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, which onStart registers it
 * for, and keeps the activity passed to its constructor; onReceive compares the action with those
 * two names and updates nothing.
 */
package com.alnoro.agastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio154090$SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.alnoro.agastudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.alnoro.agastudio.SetRingtoneService.ERROR".equals(action);
            }
        }

        final Audio154090 activity;

        public Audio154090$SetRingtoneReceiver(Audio154090 activity) {
            this.activity = activity;
        }
}
