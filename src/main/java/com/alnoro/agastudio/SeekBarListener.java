/*
 * Turns user drags on the seek bar into seeks on the activity's audio service.
 */
package com.alnoro.agastudio;

import android.widget.SeekBar;

/**
 * Seeks playback when the user moves the seek bar.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final Audio154090 activity;

    public SeekBarListener(final Audio154090 activity) {
        this.activity = activity;
    }

    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // fromUser keeps out the setProgress calls from PositionUpdater, which would otherwise
        // seek back to the position just read; with no service bound, a drag does nothing.
        if (fromUser && (activity.audioService != null)) {
            activity.audioService.seekTo(progress);
            activity.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
