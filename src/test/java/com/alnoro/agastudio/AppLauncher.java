/*
 * Runs under Robolectric with native graphics. DeviceHelper launches the activity, then each
 * action from the "actions" system property is performed, settled and reported. print writes a
 * text report of titles, controls, menu, rows, cache, sounds, toasts, dialogs and started intents,
 * then saves a PNG of the window. screen and toasts carry state from one print to the next, and
 * package-visible activity fields are read directly.
 */
package com.alnoro.agastudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part, not a test: starts the app under Robolectric as its launcher entry does, runs
 * the actions given in -Dactions (comma separated) and prints the screen after each, writing
 * target/screen-N.png. Actions: tap:ROW, click:ID, menu:ID, context:ROW:ID, seek:MS, wait:MS,
 * restart, recreate.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private DeviceHelper device;
    /**
     * get() returns the current activity instance, which changes after recreate, so perform and
     * print always ask again rather than keep one.
     */
    private ActivityController<Audio154090> controller;
    /**
     * Number of the next PNG; the start screen is screen-0.
     */
    private int screen;
    /**
     * Number of toasts already reported, so each toast is printed once.
     */
    private int toasts;

    @Test
    public void launch() throws Exception {
        device = new DeviceHelper();
        controller = device.launch();
        this.print("start");
        final String actions = System.getProperty("actions", "");

        // An empty property gives one empty entry, which the length check skips; "tap:0,
        // wait:2000" runs two actions.
        for (final String action : actions.split(",")) {
            if (action.trim().length() > 0) {
                this.perform(action.trim());
                // print always comes after settle, so each report shows the state once settle has
                // returned.
                device.settle(15000);
                this.print(action.trim());
            }
        }
    }

    /**
     * Looks a resource up by name in the app package; getIdentifier gives 0 when no resource has
     * that name.
     */
    static int id(final String type, final String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, type, "com.alnoro.agastudio");
    }

    private void perform(final String action) {
        // Splits on ':', so "context:2:track_info" gives the keyword, the row and the entry name;
        // an action missing a part fails with ArrayIndexOutOfBoundsException.
        final String[] parts = action.split(":");
        final Audio154090 activity = controller.get();

        switch (parts[0]) {
            case "tap":
                shadowOf(activity.getListView()).performItemClick(Integer.parseInt(parts[1]));
                break;

            case "click":
                // An unknown name resolves to 0, so findViewById finds no view and the click fails
                // with NullPointerException.
                activity.findViewById(id("id", parts[1])).performClick();
                break;

            case "menu":
                final Menu menu = optionsMenu(activity);
                // The item goes through onMenuItemSelected with the options panel feature, the
                // path a real tap takes.
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id("id", parts[1])));
                break;

            case "context":
                contextItem(activity, Integer.parseInt(parts[1]), parts[2]);
                break;

            case "seek":
                final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                // setProgress moves the bar but reports fromUser false, which SeekBarListener
                // ignores. The listener is then called with fromUser true so the value acts like a
                // drag.
                seekBar.setProgress(Integer.parseInt(parts[1]));
                shadowOf(seekBar).getOnSeekBarChangeListener()
                        .onProgressChanged(seekBar, Integer.parseInt(parts[1]), true);
                break;

            case "wait":
                // Only moves the clock by the given milliseconds; the settle after every action
                // still follows.
                device.advance(Long.parseLong(parts[1]));
                break;

            case "restart":
                // Follows the lifecycle of leaving the app and coming back, with a settle while
                // the activity is stopped.
                controller.pause().stop();
                device.settle(15000);
                controller.restart().resume().visible();
                break;

            case "recreate":
                // The activity is destroyed and rebuilt with its saved state; from here on,
                // controller.get() returns the new instance.
                controller.recreate();
                break;

            default:
                // An unknown keyword ends the whole run.
                throw new IllegalArgumentException("Unknown action " + action);
        }
    }

    /**
     * Opens the context menu of a row and picks the entry whose title is the given string.
     */
    static void contextItem(final Audio154090 activity, final int row, final String titleName) {
        final ListView listView = activity.getListView();
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The activity fills the menu as it would for a long press on that row; the row is passed
        // as both position and id.
        activity.onCreateContextMenu(menu, listView,
                new AdapterView.AdapterContextMenuInfo(listView, row, row));
        // A number stands for the group of a cache handler (11 to 19), which the menu does not list.
        if (titleName.matches("\\d+")) {
            // The row goes in as the item id, and the group is the number given.
            activity.onContextItemSelected(menu.add(Integer.parseInt(titleName), row, 0, titleName));
            return;
        }

        // Any other name is read as a string resource name and matched against entry titles, so
        // "track_info" selects the entry titled with that string.
        final String title = activity.getString(id("string", titleName));

        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }

        // With no match, a line is printed and the run goes on.
        System.out.println("context: no entry " + titleName + " for row " + row);
    }

    /**
     * The menu of the window's action bar, as the app built it.
     */
    static Menu optionsMenu(final Activity activity) {
        // Reads the options panel from the window by reflection, because the menu the app built is
        // only kept there.
        final Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // Gives null when the window has no panel state for that feature, and print then leaves
        // out the menu line.
        return (panel != null) ? (Menu) ReflectionHelpers.getField(panel, "menu") : null;
    }

    private static String text(final Activity activity, final int id) {
        final View view = activity.findViewById(id);
        // A missing view or one that is not a TextView prints as "".
        return (view instanceof TextView) ? ((TextView) view).getText().toString() : "";
    }

    private static String drawableName(final Activity activity, final int id) {
        final int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        // "?" when the drawable did not come from a resource id.
        return (res > 0) ? activity.getResources().getResourceEntryName(res) : "?";
    }

    private void print(final String after) throws Exception {
        final Audio154090 activity = controller.get();
        System.out.println("== after " + after);
        System.out.println("title: " + activity.getSupportActionBar().getTitle());
        System.out.println("line: " + text(activity, R.id.track_title));
        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // For example "time: 1:05 / 3:20 seek 65000/200000", with "(disabled)" or "(hidden)" added
        // when those apply.
        System.out.println("time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
                + " seek " + seekBar.getProgress() + "/" + seekBar.getMax()
                + (seekBar.isEnabled() ? "" : " (disabled)")
                + ((activity.findViewById(R.id.time_current).getVisibility() == View.VISIBLE) ? "" : " (hidden)"));
        // A visible play button is reported as "play", otherwise "pause".
        System.out.println("controls: " + ((activity.findViewById(R.id.play).getVisibility() == View.VISIBLE) ?
                "play" : "pause") + ", " + drawableName(activity, R.id.indicator_shuffle) + ", "
                + drawableName(activity, R.id.indicator_repeat));
        final Menu menu = optionsMenu(activity);

        if (menu != null) {
            // onPrepareOptionsMenu runs first, so checked states and titles match the activity's
            // current state.
            activity.onPrepareOptionsMenu(menu);
            final StringBuilder items = new StringBuilder();
            listMenu(menu, items);
            System.out.println("menu:" + items);
        }

        // For each row this prints title and URI, a current marker with the player state, and the
        // cache status, plus the file path when the item is cached.
        for (int i = 0; (activity.getListAdapter() != null) && (i < activity.getListAdapter().getCount()); i++) {
            final AudioItem item = (AudioItem) activity.getListAdapter().getItem(i);
            final boolean current = (activity.playlist != null) && activity.playlist.isCurrentIndex(i);
            System.out.println("row " + i + ": " + item.getTitle() + " <" + item.getUri() + ">"
                    + (current ? " [current, " + activity.playlist.getPlayerState() + "]" : "")
                    + (((activity.audioCacheService != null) && activity.audioCacheService.hasItem(item.getUri())) ?
                    " {cache " + activity.audioCacheService.getStatus(item.getUri())
                            + (activity.isCached(item.getUri()) ? ", file " + activity.audioCacheService.getPath(item.getUri()) : "")
                            + "}" : ""));
        }

        System.out.println("list position: " + activity.getListView().getFirstVisiblePosition());
        System.out.println("playlist: " + Audio154090_PlaylistManager.getStatus(activity));

        // Only types that have a default sound set are printed.
        for (final int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);

            if (sound != null) {
                System.out.println("sound: default of type " + type + " is " + sound);
            }
        }

        // Lists every audio row in MediaStore, such as those SetRingtoneService inserts, and
        // checks whether a file exists at each row's path.
        final Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_RINGTONE,
                        MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}, null, null, null);

        while ((cursor != null) && cursor.moveToNext()) {
            System.out.println("sound: MediaStore " + cursor.getLong(0) + " " + cursor.getString(1)
                    + (new File(cursor.getString(1)).exists() ? " (file there)" : " (no file)")
                    + " ringtone=" + cursor.getInt(2) + " notification=" + cursor.getInt(3) + " alarm=" + cursor.getInt(4));
        }

        // shownToastCount only grows, so only toasts shown since the last print are reported, and
        // of those only the latest text.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }

        // Only the most recent dialog is looked at, and only while it is showing. Alert dialogs
        // also get their visible texts printed.
        final Dialog dialog = ShadowDialog.getLatestDialog();

        if ((dialog != null) && dialog.isShowing()) {
            if (dialog instanceof ProgressDialog) {
                System.out.println("dialog: progress");
            } else if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle());
                printTexts(dialog.getWindow().getDecorView());
            }
        }

        // Each started intent is taken from the queue, so it is printed once. The data is shown
        // when present, otherwise EXTRA_TEXT, as for share intents.
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null;
                started = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("started: " + started.getAction() + " "
                    + ((started.getData() != null) ? started.getData() : started.getStringExtra(Intent.EXTRA_TEXT)));
        }

        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException when the width or height is 0.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));

        // The name is built before screen is incremented, so the first print writes screen-0.png;
        // the stream is closed by try-with-resources.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + (screen++) + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Appends each title with "(checked)", or "(spinning)" for an action view with no provider,
     * and goes into submenus inside brackets: " Play [ A B(checked) ]".
     */
    private static void listMenu(final Menu menu, final StringBuilder out) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            out.append(' ').append(item.getTitle()).append(item.isChecked() ? "(checked)" : "")
                    .append((item.getActionView() != null) && (item.getActionProvider() == null) ? "(spinning)" : "");

            if (item.hasSubMenu()) {
                out.append(" [");
                listMenu(item.getSubMenu(), out);
                out.append(" ]");
            }
        }
    }

    /**
     * Depth-first over visible views; a visible TextView with text is printed as a leaf with
     * newlines turned into '|', and hidden children are skipped.
     */
    private static void printTexts(final View view) {
        if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE)
                && (((TextView) view).getText().length() > 0)) {
            System.out.println("dialog: " + ((TextView) view).getText().toString().replace('\n', '|'));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
