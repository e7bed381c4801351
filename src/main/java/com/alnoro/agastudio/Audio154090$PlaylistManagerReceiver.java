/*
 * Applies the playlist manager service's answers to the activity. PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED both take the manager's static playlist, stamp it with the repeat and shuffle
 * modes from preferences, and hand it to the audio service and the list. LOADED also saves it and
 * refreshes the playback UI, while EXPANDED ends the progress spinner. PLAYLIST_NOT_LOADED calls
 * expandPlaylist, whose result comes back here as EXPANDED or ERROR, and an ERROR carrying
 * ERROR_EXPANDING also ends the spinner.
 */
package com.alnoro.agastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio154090$PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean isCurrentPlaylist = false;

            if ("com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before activity.playlist is replaced, so it asks whether the service
                // held the old list or no list at all; with no bound service it is false.
                isCurrentPlaylist =
                        ((activity.audioService != null)
                                && ((activity.audioService.getPlaylist() == null)
                                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
                // Modes come from preferences and overwrite any modes stored with the loaded
                // playlist.
                final RepeatMode repeatMode =
                        activity.getRepeatMode();
                final PlaylistMode shuffleMode =
                        activity.getPlaylistMode();
                final Playlist playlist =
                        Audio154090_PlaylistManager.getPlaylist();

                // A null playlist from the manager leaves the activity unchanged.
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(shuffleMode);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshListAdapter(activity.getListView());
                    activity.updateIndicators();
                    activity.savePlaylist();

                    // When the service held the old list, it gets the new object even where
                    // syncServicePlaylist returned without handing it over.
                    if (isCurrentPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }

                    activity.refreshPlaybackUi();

                    // A paused service gets its blinking time back, since refreshPlaybackUi does
                    // not start blinking.
                    if ((activity.audioService != null)
                            && activity.isPlayingFromPlaylist()
                            && (activity.audioService.getPlayerState() == PlayerState.Paused)) {
                        activity.startBlinking();
                    }
                }
            } else if ("com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the playlist is rebuilt from the resource arrays.
                activity.expandPlaylist();
            } else if ("com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylist =
                        ((activity.audioService != null)
                                && ((activity.audioService.getPlaylist() == null)
                                || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
                final RepeatMode repeatMode =
                        activity.getRepeatMode();
                final PlaylistMode shuffleMode =
                        activity.getPlaylistMode();
                final Playlist playlist =
                        Audio154090_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(shuffleMode);
                    activity.syncServicePlaylist(activity.playlist);
                    activity.refreshListAdapter(activity.getListView());
                    activity.updateIndicators();

                    if (isCurrentPlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }

                // Runs even when the manager had no playlist, so the spinner started by
                // expandPlaylist stops here either way.
                activity.hideProgressAction();
            } else if (!"com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alnoro.agastudio.Audio154090.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED matches no branch. STATUS must name a PlaylistStatus constant,
                // and only ERROR_EXPANDING has an effect.
                final String status = intent.getStringExtra("com.alnoro.agastudio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    final PlaylistStatus playlistCreateStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistCreateStatus) {
                        case ERROR_EXPANDING:
                            activity.hideProgressAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        final Audio154090 activity;

        public Audio154090$PlaylistManagerReceiver(Audio154090 activity) {
            this.activity = activity;
        }
}
