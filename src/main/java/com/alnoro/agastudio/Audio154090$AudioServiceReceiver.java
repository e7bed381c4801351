/*
 * Keeps the activity's playback controls in step with the audio service's broadcasts, acting only
 * while isPlayingFromPlaylist reports that the service is playing this activity's playlist.
 * STATE_CHANGED sets the buttons, the blinking time and the seek bar for the new PlayerState and
 * then redraws the rows. POSITION_CHANGED moves the seek bar and the current time, and
 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title line. It reads and writes the activity's
 * package fields statusText, seekBar and audioService directly, so it shares that state with the
 * activity's own methods.
 */
package com.alnoro.agastudio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio154090$AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(
                final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts that arrive while the service plays some other playlist are dropped, so
            // this screen never shows another list's state or position.
            if (activity.isPlayingFromPlaylist()) {
                if ("com.alnoro.agastudio.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra(
                            "com.alnoro.agastudio.extra.STATE");
                    final int playerType =
                            intent.getIntExtra(
                                    "com.alnoro.agastudio.extra.PLAYER_TYPE",
                                    0);

                    // The STATE extra must hold the name of a PlayerState constant; valueOf throws
                    // on a null or unknown name.
                    switch (PlayerState.valueOf(state)) {
                        case Stopped:
                            activity.resetSeekBar();
                            activity.updatePlayPauseButtons(false);
                            activity.stopBlinking();

                            // The title is blanked only when it is not already the "no track"
                            // text, so a stopped player keeps that placeholder but loses the old
                            // song title.
                            if ((activity.statusText != null)
                                    && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitleText("");
                            }

                            break;

                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            activity.startBlinking();
                            break;

                        // Preparing shows the new track's text at once and puts the seek bar and
                        // current time back to zero before any position broadcast arrives.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitleText(activity.audioService.getNowPlayingText());
                            }

                            activity.updatePlayPauseButtons(true);
                            activity.stopBlinking();

                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }

                            activity.setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            activity.refreshPlaybackUi();
                            activity.updatePlayPauseButtons(true);
                            activity.stopBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change, so any row drawn from the player
                    // state follows it.
                    final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.alnoro.agastudio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The value serves both as seek bar progress and, through TimeFormatter, as
                    // the time text, in the unit of the bar's max, which refreshPlaybackUi takes
                    // from getDuration.
                    if (activity.seekBar != null) {
                        final int seekPosition = intent.getIntExtra(
                                        "com.alnoro.agastudio.extra.SEEK_POSITION",
                                0);
                        activity.seekBar.setProgress(seekPosition);
                        activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.alnoro.agastudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                                    "com.alnoro.agastudio.extra.NOW_PLAYING_TEXT");

                    // A null or empty text becomes the "no track" placeholder. A real text that
                    // arrives while the service is Stopped is blanked unless the title already
                    // shows the placeholder, matching what the Stopped case leaves.
                    if ((nowPlayingText == null)
                                    || (nowPlayingText.length() == 0)) {
                        nowPlayingText =
                                activity.getString(R.string.no_track);
                    } else if ((activity.audioService != null)
                                    && (activity.audioService.getPlayerState()
                                    == PlayerState.Stopped)
                                    && (activity.statusText != null)
                                    && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    activity.setTrackTitleText(nowPlayingText);
                } else if (!"com.alnoro.agastudio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.alnoro.agastudio.broadcast.ERROR".equals(action)) {
                    // An ERROR without a message leaves the title as it was. TRACK_CHANGED matches
                    // no branch and changes nothing.
                    final String message =
                            intent.getStringExtra("com.alnoro.agastudio.extra.ERROR_MESSAGE");

                    if (message != null) {
                        activity.setTrackTitleText(message);
                    }
                }
            }
        }

        final Audio154090 activity;

        public Audio154090$AudioServiceReceiver(Audio154090 activity) {
            this.activity = activity;
        }
}
