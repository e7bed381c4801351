/*
 * Runs File.delete on the first path off the main thread, then hands the boolean result to the
 * callback on the main thread in onPostExecute.
 */
package com.alnoro.agastudio;

import java.io.File;

/**
 * Deletes a file in the background and reports the outcome to its callback.
 */
public class DeleteFileTask extends BackgroundTask<String> {
    private final DeleteFinishedCallback callback;

    public DeleteFileTask(final DeleteFinishedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. delete returns false when the file is missing or cannot be
        // removed.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleteFinished(deleted.booleanValue());
    }
}
