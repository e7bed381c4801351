/*
 * A self-reposting runnable on the seek bar's message queue that copies the service's position
 * into the seek bar and the time text.
 */
package com.alnoro.agastudio;

/**
 * Moves the seek bar and the current time with playback, once a second while the service plays
 * the activity's playlist.
 */
public class PositionUpdater implements Runnable {
    private final Audio154090 activity;

    public PositionUpdater(final Audio154090 activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.seekBar != null) {
            // Refreshes post this runnable too; only one chain of updates is kept.
            activity.seekBar.removeCallbacks(this);

            // All three must hold for the chain to go on; once one fails, no new post is made and
            // updates stop until something posts this runnable again.
            if ((activity.audioService != null) &&
                    activity.isPlayingFromPlaylist() &&
                    activity.audioService.isPlaying()) {
                final int position = activity.audioService.getPosition();

                // A position of -1 is skipped: the bar and the text keep their values, but the
                // next post still happens.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(TimeFormatter.format(position));
                }

                activity.seekBar.postDelayed(this, 1000L);
            }
        }
    }
}
