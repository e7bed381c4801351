/*
 * Connects the activity to AudioService. On connect it stores the service, marks it bound, syncs
 * the playlist and refreshes the list and playback controls. On disconnect it clears both fields.
 */
package com.alnoro.agastudio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound AudioService to the activity and brings the activity in line with it.
 */
public class AudioServiceConnection implements ServiceConnection {
    private final Audio154090 activity;

    public AudioServiceConnection(final Audio154090 activity) {
        this.activity = activity;
    }

    public void onServiceConnected(final ComponentName name, final IBinder binder) {
        // Binders of any other type are ignored, so audioService stays unset and serviceBound
        // stays false.
        if (binder instanceof ServiceBinder) {
            activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
            activity.serviceBound = true;
            activity.syncServicePlaylist(activity.playlist);
            activity.needsScrollToCurrent = true;
            activity.refreshListAdapter(activity.getListView());
            activity.refreshPlaybackUi();

            // A playlist track that the service holds paused starts the time display blinking as
            // soon as the connection is made.
            if (activity.isPlayingFromPlaylist() &&
                    (activity.audioService.getPlayerState() == PlayerState.Paused)) {
                activity.startBlinking();
            }
        }
    }

    public void onServiceDisconnected(final ComponentName name) {
        activity.audioService = null;
        activity.serviceBound = false;
    }
}
