/*
 * Checks in the background whether an asset track yields at least one byte, and hands the answer
 * to a FileInfoListener once the task finishes.
 */
package com.alnoro.agastudio;

import android.content.res.AssetFileDescriptor;

import java.io.InputStream;

/**
 * Checks that an asset track can be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final FileInfoListener listener;

    public AssetInfoTask(final FileInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final AssetFileDescriptor... descriptors) {
        // Any exception while opening or reading gives false; only the first descriptor is looked
        // at.
        try {
            final InputStream in = descriptors[0].createInputStream();

            try {
                return Boolean.valueOf(in.read() != -1);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        listener.onFileInfo(success.booleanValue());
    }
}
