/*
 * Builds the playback error alert. Its OK button has no listener, so pressing it only dismisses
 * the dialog.
 */
package com.alnoro.agastudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class DialogFactory {
    public static Dialog createPlaybackErrorDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.playback_error)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
