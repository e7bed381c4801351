/*
 * Drives a freshly launched Audio154090 screen through its context menu and options menu. It
 * checks setting a track as a default sound, the cases where that is refused, sharing, and the
 * store link. Rows are picked by position and entry name through AppLauncher.contextItem and then
 * settled. Intents the screen starts are taken one at a time from its shadow. The last test calls
 * StoreLinkHelper.extractAppId directly, without the screen.
 */
package com.alnoro.agastudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Window;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * Sounds, sharing and the store page, from the screen (no server runs: tracks Tone A, Tone B and
 * the radio stream).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareStoreTest {
    private DeviceHelper device;
    private Audio154090 activity;

    @Before
    public void setUp() {
        device = new DeviceHelper();
        activity = device.launch().get();
    }

    private void context(final int row, final String entry) {
        AppLauncher.contextItem(activity, row, entry);
        device.settle(5000);
    }

    private Intent started() {
        // Robolectric removes the intent it returns, so each call gives the next intent the
        // activity started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void entriesMakeTheTrackTheDefaultSoundOfTheirType() throws Exception {
        // Row 1's asset is read as the expected bytes, so the stored sound must be a full,
        // unchanged copy of the track.
        final byte[] tone = Audio154090_PlaylistManager.readAll(
                activity.getAssets().open("Audio154090/playlist_622757_606493_154090/tone_b.wav"));
        // entries and types are parallel: index i pairs a menu entry with the RingtoneManager type
        // it must set.
        final String[] entries = {"audio_context_menu_ringtone", "audio_context_menu_notification_sound",
                "audio_context_menu_alarm_sound"};
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

        for (int i = 0; i < 3; i++) {
            this.context(1, entries[i]);
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]);

            // The default URI is opened through the content resolver, so the stored sound must be
            // readable there and not just be recorded.
            try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(tone, Audio154090_PlaylistManager.readAll(in));
            }
        }
    }

    @Test
    public void soundsAreRefusedWithoutStorageForStreamsAndWithoutAPhone() {
        // Row 2 is the live stream, which is refused with a toast, whatever the storage state.
        this.context(2, "audio_context_menu_alarm_sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage unmounted the entry is refused, and the default URI stays null, so nothing
        // was written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        this.context(0, "audio_context_menu_notification_sound");
        assertEquals("No external storage: cannot set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

        // With no phone radio, the ringtone is not set. Storage is mounted again first, so the
        // missing phone is the only cause left.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.context(0, "audio_context_menu_ringtone");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheRowOrTheNowPlayingText() {
        // Sharing from a row puts that row's title into the text.
        this.context(1, "audio_context_menu_share");
        Intent sent = this.started();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));

        // After row 0 is clicked and settled, the options-menu share uses the now-playing track,
        // Tone A, not the row shared before.
        shadowOf(activity.getListView()).performItemClick(0);
        device.settle(2000);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                AppLauncher.optionsMenu(activity).findItem(R.id.share));
        assertEquals("Listening to Tone A", this.started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeItemOpensTheStoreOrItsWebPage() {
        // With nothing on the device to handle the market URI, the store item falls back to the
        // web page.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                AppLauncher.optionsMenu(activity).findItem(R.id.market));
        assertEquals("http://play.google.com/store/apps/details?id=com.alnoro.agastudio",
                this.started().getData().toString());

        final Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alnoro.agastudio"));
        // A ResolveInfo registered for the market intent makes the package manager report a
        // handler, so the market URI is used instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                AppLauncher.optionsMenu(activity).findItem(R.id.market));
        assertEquals(market.getData(), this.started().getData());
    }

    @Test
    public void storeLinksGiveTheirAppId() {
        // The id parameter is found in any position of the query.
        assertEquals("com.example.app", StoreLinkHelper.extractAppId("details?id=com.example.app"));
        assertEquals("com.example.app", StoreLinkHelper.extractAppId("details?hl=en&id=com.example.app&x=1"));
        // A link without an id gives an empty string, not null.
        assertEquals("", StoreLinkHelper.extractAppId("developer?name=Studio"));
        assertEquals("", StoreLinkHelper.extractAppId("apps/collection"));
    }
}
