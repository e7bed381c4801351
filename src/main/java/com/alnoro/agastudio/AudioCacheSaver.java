/*
 * Writes a cache map, passed as a parcelable extra, to a file in the app's files folder on a new
 * thread for each command. It then posts a SAVED or ERROR broadcast carrying the file name to the
 * main thread.
 */
package com.alnoro.agastudio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a cache map to a file in the app's files folder and broadcasts SAVED or ERROR with the
 * file name.
 */
public class AudioCacheSaver extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final AudioCacheMap map = intent.getParcelableExtra("com.alnoro.agastudio.extra.AUDIO_CACHE");
        final String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
        final File file = new File(this.getFilesDir(), filename);
        // Two saves to the same file run on separate threads with no ordering between them.
        new Thread(new Runnable() {
            public void run() {
                boolean saved = false;

                try {
                    // FileOutputStream truncates the file, so an earlier map is replaced, not
                    // appended to.
                    final DataOutputStream out = new DataOutputStream(new FileOutputStream(file));

                    try {
                        map.writeTo(out);
                        // SAVED is reported only if writeTo returned without an IOException; a
                        // failure to open the file also gives ERROR.
                        saved = true;
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final Intent result = new Intent("com.alnoro.agastudio.AudioCacheSaver.broadcast." +
                        (saved ? "SAVED" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.alnoro.agastudio.extra.FILENAME", filename);
                // The broadcast carries no map, only the file name and the outcome in its action.
                handler.post(new Runnable() {
                    public void run() {
                        sendBroadcast(result);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }
}
