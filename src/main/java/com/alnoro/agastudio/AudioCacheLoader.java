/*
 * Reads a saved cache map on a new thread for each start command, then posts the result broadcast
 * to the main thread. The LOADED or ERROR action carries the file name and, on success, the map
 * itself as a parcelable extra.
 */
package com.alnoro.agastudio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map from a file in the app's files folder and broadcasts LOADED with the map, or
 * ERROR, with the file name.
 */
public class AudioCacheLoader extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String filename = intent.getStringExtra("com.alnoro.agastudio.extra.FILENAME");
        final File file = new File(this.getFilesDir(), filename);
        // Each command gets its own thread, so two loads can run at the same time and finish in
        // either order.
        new Thread(new Runnable() {
            public void run() {
                AudioCacheMap map = null;

                try {
                    final DataInputStream in = new DataInputStream(new FileInputStream(file));

                    try {
                        // A missing file or a read error throws an IOException, which leaves map
                        // null and selects ERROR.
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                final Intent result = new Intent("com.alnoro.agastudio.AudioCacheLoader.broadcast." +
                        ((map != null) ? "LOADED" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.alnoro.agastudio.extra.FILENAME", filename);
                // On ERROR this extra is null.
                result.putExtra("com.alnoro.agastudio.extra.AUDIO_CACHE", map);
                // The broadcast is sent from the main thread, only after the file has been closed.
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
