package com.alnoro.agastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that reaches the audio list activity through its activity field; registered in
 * onStart for the DOWNLOADED and ALREADY_IN_CACHE broadcasts of AudioCacheService.
 */
public class Audio154090$AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context, final Intent intent) {
            final Audio154090 activity = this.activity;

            // DOWNLOADED and ALREADY_IN_CACHE with AUTOPLAY play the track as a tap on its row
            // does; a URI outside the playlist is ignored.
            if (intent.getBooleanExtra("com.alnoro.agastudio.extra.AUTOPLAY", false)
                    && (activity.playlist != null)) {
                final int trackIndex = activity.playlist.indexOfUri(
                        intent.getStringExtra("com.alnoro.agastudio.extra.FROM_URI"));

                if (trackIndex >= 0) {
                    activity.playTrackAt(trackIndex);
                }
            }
        }

        Audio154090 activity;
}
