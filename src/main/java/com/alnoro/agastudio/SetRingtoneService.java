/*
 * onStartCommand reads the track, its asset folder and the sound type from the intent on the main
 * thread, then runs install on a new thread for each start. install picks the folder, inserts the
 * MediaStore row, copies the audio into it and sets the default. The result intent is sent back
 * through a main-looper handler, so sendBroadcast is always called on the main thread, whatever
 * happened on the worker.
 */
package com.alnoro.agastudio;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track is registered
 * with MediaStore as that kind of sound in the shared Ringtones, Notifications or Alarms folder,
 * copied there and set as the default of its type. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends Service {
    /**
     * Starts every extra key and result action this service reads or sends, for example the
     * AUDIO_ITEM and ERROR names.
     */
    private static final String PREFIX = "com.alnoro.agastudio.SetRingtoneService.";

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra counts as a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        new Thread(new Runnable() {
            public void run() {
                // uri stays null when install throws, and that alone selects the ERROR action
                // below.
                Uri uri = null;

                try {
                    uri = install(item, folder, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The type goes with the result either way, so a receiver can tell which sound was
                // set or failed.
                final Intent result = new Intent(PREFIX + ((uri != null) ? "RINGTONE_SET" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(PREFIX + "RINGTONE_TYPE", type);
                handler.post(new Runnable() {
                    public void run() {
                        sendBroadcast(result);
                    }
                });
            }
        }).start();
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it, so onStartCommand always has the extras it needs.
        return START_NOT_STICKY;
    }

    private Uri install(final AudioItem item, final String folder, final int type) throws Exception {
        final String directory;

        // Any type other than notification or alarm, TYPE_RINGTONE included, goes to the Ringtones
        // folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }

        final String uri = item.getUri();
        // Drops any query or fragment, then everything up to the last slash; for example
        // "dir/song.mp3?x=1#t" becomes "song.mp3".
        final String name = uri.replaceAll("[?#].*$", "").replaceAll("^.*/", "");
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        // The MIME type is guessed from the file name's extension; guessContentTypeFromName gives
        // null for an extension it does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // MediaStore places the file in the shared folder of that sound type.
        final Uri newUri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        final InputStream in;

        // Asset paths are prefixed with a non-empty folder: folder "music" and uri "a.mp3" open
        // the asset "music/a.mp3". URL items are downloaded, and anything else is read as a local
        // file path.
        if (item.isAsset()) {
            in = this.getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri);
        } else if (item.isUrl()) {
            in = new URL(uri).openStream();
        } else {
            in = new FileInputStream(uri);
        }

        final OutputStream out = this.getContentResolver().openOutputStream(newUri);

        try {
            Audio154090_PlaylistManager.copy(in, out);
        } finally {
            // The output stream is closed in finally, so it is closed even when the copy throws.
            out.close();
        }

        // The default is set only after the copy has finished, so it never points at a partly
        // written file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return newUri;
    }
}
