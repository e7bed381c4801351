/*
 * Handles three start commands: LOAD reads a JSON playlist file from the app's files folder, SAVE
 * writes the shared playlist there, and EXPAND fills a shell playlist from string-array resources
 * and RSS feeds. Each accepted command raises a counter on the main thread and queues its file or
 * network work on one shared worker thread. The worker then posts back to the main thread to lower
 * the counter, update the static playlist and status, and broadcast the outcome. Callers set the
 * playlist before SAVE or EXPAND and read it after the broadcast.
 */
package com.alnoro.agastudio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads, saves and expands the playlist of Audio154090 on one worker thread, in the order the
 * commands arrive, so a load that follows a save reads the whole saved file. The playlist itself
 * is handed over through a static field; results are broadcast once the work is done.
 */
public class Audio154090_PlaylistManager extends Service {
    /**
     * Action and broadcast names are PREFIX plus a suffix, and extras are EXTRA plus a key, so
     * senders and receivers must build the same full strings.
     */
    private static final String PREFIX = "com.alnoro.agastudio.Audio154090.PlaylistManager.";
    private static final String EXTRA = "com.alnoro.agastudio.PlaylistManager.extra.";

    /**
     * Shared by every instance of the service and by callers through the static accessors; only a
     * successful load or a finished expand replaces it from inside, always on the main thread.
     */
    private static Playlist playlist;
    private static PlaylistStatus status = PlaylistStatus.NONE;
    /**
     * Pieces of work in flight; changed on the main thread only.
     */
    private static int loading;
    private static int saving;
    private static int expanding;

    /**
     * A single thread runs queued work one task at a time in submission order, so a save queued
     * before a load has finished writing before the load opens the file.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(Thread::new);

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * True while any load, save or expand is queued or running; none of these status queries uses
     * its context argument.
     */
    public static boolean isActive(final Context context) {
        return (loading + saving + expanding) > 0;
    }

    public static boolean isExpanding(final Context context) {
        return expanding > 0;
    }

    public static boolean isSaving(final Context context) {
        return saving > 0;
    }

    public static PlaylistStatus getStatus(final Context context) {
        return status;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        final String filename = (intent != null) ? intent.getStringExtra(EXTRA + "FILENAME") : null;

        if ((PREFIX + "action.LOAD").equals(action)) {
            // MAX_AGE_MILLISECS defaults to 0, which accepts the saved file at any age.
            this.load(filename, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            this.save(playlist, filename);
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            this.expand(intent, filename);
        }

        return START_NOT_STICKY;
    }

    /**
     * A max age of 0 or less takes the saved file whatever its age.
     */
    private void load(final String filename, final long maxAgeMillis) {
        final File file = new File(this.getFilesDir(), filename);
        loading++;
        worker.execute(new Runnable() {
            public void run() {
                Playlist loaded = null;

                // Age is now minus the last-modified time: with a max age of 60000, a file written
                // 90000 ms ago is skipped unread and NOT_LOADED is broadcast, the same as for a
                // missing file.
                if (file.exists() &&
                        ((maxAgeMillis <= 0) ||
                                ((System.currentTimeMillis() - file.lastModified()) <= maxAgeMillis))) {
                    try {
                        // readAll closes the file stream through copy; a read, decode or JSON
                        // error leaves loaded null, which also ends in NOT_LOADED and keeps the
                        // old playlist.
                        loaded = Playlist.fromJson(new String(readAll(new FileInputStream(file)), "UTF-8"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final Playlist result = loaded;
                handler.post(new Runnable() {
                    public void run() {
                        loading--;

                        if (result != null) {
                            playlist = result;
                            finish(PlaylistStatus.LOADED, "PLAYLIST_LOADED");
                        } else {
                            finish(PlaylistStatus.NOT_LOADED, "PLAYLIST_NOT_LOADED");
                        }
                    }
                });
            }
        });
    }

    /**
     * The JSON text is built on the calling thread before queuing, so the file gets the playlist
     * as it was at this call, not as it is when the worker runs.
     */
    private void save(final Playlist toSave, final String filename) {
        String text = null;

        try {
            // A null playlist or a toJson failure leaves json null; the worker then skips the
            // write and ERROR_SAVING is reported.
            text = (toSave != null) ? toSave.toJson() : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String json = text;
        final File file = new File(this.getFilesDir(), filename);
        saving++;
        worker.execute(new Runnable() {
            public void run() {
                boolean saved = false;

                if (json != null) {
                    try {
                        final OutputStream out = new FileOutputStream(file);

                        try {
                            out.write(json.getBytes("UTF-8"));
                            saved = true;
                        } finally {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                final boolean success = saved;
                handler.post(new Runnable() {
                    public void run() {
                        saving--;

                        if (success) {
                            finish(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
                        } else {
                            // Save failures share the ERROR broadcast with expand failures; the
                            // STATUS extra tells them apart.
                            finish(PlaylistStatus.ERROR_SAVING, "ERROR");
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills the shell playlist set before the start with the tracks of the four arrays; each feed
     * is replaced by its episodes, and a feed that cannot be read is left out.
     */
    private void expand(final Intent intent, final String filename) {
        // The shell is captured now, and the worker adds to this same object; a playlist set after
        // this call is not the one filled.
        final Playlist shell = playlist;

        if (shell == null) {
            // Without a shell nothing is queued and the expanding counter never rises;
            // ERROR_EXPANDING is broadcast at once.
            this.finish(PlaylistStatus.ERROR_EXPANDING, "ERROR");
            return;
        }

        final Resources resources = this.getResources();
        // The four extras name string arrays read in parallel by index, so titles, descriptions
        // and types need at least as many entries as files.
        final String[] files = resources.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        final String[] titles = resources.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        final String[] descriptions =
                resources.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
        final String[] types = resources.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        final boolean saveAfter = intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
        expanding++;
        worker.execute(new Runnable() {
            public void run() {
                for (int i = 0; i < files.length; i++) {
                    // Each types entry must spell a TrackKind constant name, as valueOf expects.
                    final TrackKind kind = TrackKind.valueOf(types[i]);

                    if (kind == TrackKind.FEED) {
                        try {
                            // fetchFeed returns its list only after the whole feed has parsed, so
                            // a feed that fails adds none of its episodes and the loop goes on
                            // with the next entry.
                            for (final AudioItem episode : fetchFeed(files[i])) {
                                shell.addItem(episode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        shell.addItem(new AudioItem(files[i], titles[i], descriptions[i], kind,
                                null, null, null));
                    }
                }

                // Shuffling happens once, after every track is in, so feed episodes are mixed with
                // the other tracks.
                if (shell.getPlaylistMode() == PlaylistMode.SHUFFLE) {
                    shell.shuffle();
                }

                handler.post(new Runnable() {
                    public void run() {
                        expanding--;
                        playlist = shell;
                        finish(PlaylistStatus.EXPANDED, "PLAYLIST_EXPANDED");

                        if (saveAfter) {
                            // Queued behind any work already on the worker, this writes the
                            // expanded shell to the filename given with EXPAND.
                            save(shell, filename);
                        }
                    }
                });
            }
        });
    }

    /**
     * The status is set before sending, so a receiver that calls getStatus sees the new value; the
     * action is PREFIX plus "broadcast." plus the given name, and STATUS holds the enum constant's
     * name.
     */
    private void finish(final PlaylistStatus newStatus, final String broadcast) {
        status = newStatus;
        final Intent intent = new Intent(PREFIX + "broadcast." + broadcast);
        intent.putExtra(EXTRA + "STATUS", newStatus.name());
        this.sendBroadcast(intent);
    }

    /**
     * Gives up after 5 s when connecting or 10 s without data while reading; the connection is
     * dropped whatever the outcome.
     */
    static List<AudioItem> fetchFeed(final String feedUrl) throws IOException, XmlPullParserException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);

        try {
            return parseFeed(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the items of an RSS feed that have an enclosure; each becomes a URL track with the
     * item's title and description.
     */
    static List<AudioItem> parseFeed(final InputStream in) throws IOException, XmlPullParserException {
        final List<AudioItem> episodes = new ArrayList<AudioItem>();
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        String title = null;
        String description = null;
        String url = null;
        boolean inItem = false;

        // Walks events until the document ends; title, description and enclosure count only
        // between an item's start and end tags, so channel-level titles are ignored, and the
        // fields reset at each item start.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                final String name = parser.getName();

                if ("item".equals(name)) {
                    inItem = true;
                    title = null;
                    description = null;
                    url = null;
                } else if (inItem && "title".equals(name)) {
                    title = parser.nextText();
                } else if (inItem && "description".equals(name)) {
                    description = parser.nextText();
                } else if (inItem && "enclosure".equals(name)) {
                    url = parser.getAttributeValue(null, "url");
                }
            } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                inItem = false;

                // Only items with a non-empty enclosure url become tracks: an item with title "A"
                // and url "x.mp3" gives a URL track titled "A", while one without an enclosure is
                // dropped.
                if ((url != null) && (url.length() > 0)) {
                    episodes.add(new AudioItem(url, title, description, TrackKind.URL, null, null, null));
                }
            }
        }

        return episodes;
    }

    static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Copies in to out and closes in.
     */
    static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            final byte[] buffer = new byte[8192];

            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only in is closed; out stays open for the caller.
            in.close();
        }
    }
}
