/*
 * Test fixture that stands in for the device. Its constructor configures storage, the media
 * player's decoder and the bind answers, so each test creates it before launching the screen.
 * Services are created lazily and kept one per class name, so started intents and binds always
 * reach the same instance. pump alternates between idling the main looper and delivering queued
 * start intents. settle repeats pump until both the looper and the app's worker threads have
 * stayed quiet for several rounds. advance moves the looper clock forward in steps, pumping on the
 * way.
 */
package com.alnoro.agastudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device's part for Robolectric, which runs no services: it creates each service the
 * app starts once, hands every started intent to onStartCommand, gives the binders of the bound
 * services to bindService, lets the media player "decode" any source as a track of DURATION ms,
 * and mounts external storage.
 */
final class DeviceHelper {
    /**
     * Ten seconds, which the screen shows as a total time of 0:10.
     */
    static final int DURATION = 10000;

    /**
     * Keyed by class name, so a command started after a bind reaches the instance that bind
     * returned.
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * Raised before every delivered command, so the first start id is 1.
     */
    private int startId;

    DeviceHelper() {
        // Mounted so the app can use external storage, which the cache folder may need.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(DeviceHelper::decode);
        final Application app = RuntimeEnvironment.getApplication();

        // Every other bind the app makes is one of AudioService's.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                this.service(AudioService.class.getName()).onBind(new Intent()));
        // The cache service is bound by an explicit intent, so its binder is registered for that
        // intent rather than by component only.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                this.service(AudioCacheService.class.getName()).onBind(new Intent()));
    }

    /**
     * Any source decodes as a track of DURATION ms, but one on a server that cannot be reached
     * fails with an I/O error as soon as it plays.
     */
    static ShadowMediaPlayer.MediaInfo decode(final DataSource source) {
        // A duration of DURATION and a preparation delay of 0, so prepare completes at once.
        final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // DataSource keeps its source string in a private field, read here through reflection.
        final String uri = ReflectionHelpers.getField(source, "dataSource");

        // Only http sources are probed; asset and file sources always decode.
        if (uri.startsWith("http")) {
            try (Socket socket = new Socket()) {
                final URL url = new URL(uri);
                // A successful TCP connect within 2 seconds is all that is checked; the server's
                // answer is never read.
                socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), 2000);
            } catch (IOException e) {
                // The error fires 1 ms into playback, so a track on a stopped server fails almost
                // as soon as it starts.
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }

        return info;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final String className) {
        Service service = services.get(className);

        if (service == null) {
            try {
                service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }

            services.put(className, service);
        }

        return (T) service;
    }

    /**
     * Opens Audio154090 as the launcher entry does and waits for its start to settle.
     */
    ActivityController<Audio154090> launch() {
        // setup() runs the activity through create, start and resume; the long settle covers the
        // feed download and playlist save that the start begins.
        final ActivityController<Audio154090> controller = Robolectric.buildActivity(Audio154090.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        this.settle(15000);
        return controller;
    }

    /**
     * Runs the main looper and the started services until neither has work left.
     */
    boolean pump() {
        // Reports true only if a start intent was delivered; work done by the looper alone does
        // not count.
        boolean worked = false;

        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

            if (intent == null) {
                return worked;
            }

            // Robolectric lists the activity's bind of the cache service as a start.
            if (intent.filterEquals(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class))) {
                continue;
            }

            worked = true;
            // The class name comes from the intent's component, so only explicit intents can be
            // delivered here.
            this.service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Pumps until the app's worker threads have been done for a while, at most maxMillis.
     */
    void settle(final long maxMillis) {
        // Ends after five quiet rounds in a row, about 150 ms of 30 ms sleeps, or at the deadline;
        // any busy round sets the count back to 0.
        final long end = System.currentTimeMillis() + maxMillis;
        int quiet = 0;

        while ((quiet < 5) && (System.currentTimeMillis() < end)) {
            final boolean busy = this.pump() || appThreadsWorking();
            quiet = busy ? 0 : quiet + 1;

            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * True while one of the app's worker threads or AsyncTask threads runs (an idle pool thread
     * waits).
     */
    private static boolean appThreadsWorking() {
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches unnamed threads by their default name prefix and AsyncTask pool threads by
            // theirs; only RUNNABLE counts, and the thread calling settle is left out.
            if ((thread.getName().startsWith("Thread-") || thread.getName().startsWith("AsyncTask #")) &&
                    (thread.getState() == Thread.State.RUNNABLE) && (thread != Thread.currentThread())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lets millis of clock time pass, pumping on the way as the device would.
     */
    void advance(final long millis) {
        // Moves in 100 ms steps and pumps after each one, so callbacks due in between run in
        // order; 350 ms is taken as 100, 100, 100 and 50.
        for (long passed = 0; passed < millis; passed += 100) {
            ShadowLooper.idleMainLooper(Math.min(100, millis - passed), TimeUnit.MILLISECONDS);
            this.pump();
        }
    }
}
