/*
 * Static helpers with no state of their own; activities pass in their action bar or menu item.
 */
package com.alnoro.agastudio;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar setup and the options menu items that every screen shares.
 */
public class UiHelper {
    /**
     * The theme the manifest gives the app.
     */
    public static int getThemeId(final Context context) {
        // ApplicationInfo.theme is 0 when the manifest sets no theme.
        return context.getApplicationInfo().theme;
    }

    public static void setupActionBar(final ActionBar actionBar,
                                      final boolean homeAsUp,
                                      final Drawable icon) {
        // A null icon leaves the current icon in place.
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);

        if (icon != null) {
            actionBar.setIcon(icon);
        }
    }

    public static void applyTheme(final Activity activity,
                                  final ActionBar actionBar,
                                  final int themeId) {
        // Shows the home icon and the title, then copies the activity's title into the action bar;
        // the theme id does not change what is set.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(activity.getTitle());
    }

    public static void updateActionBar(final ActionBar actionBar, final int themeId) {
        // A missing action bar is skipped without error.
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public static String getShareName(final Context context, final int themeId) {
        // Always the app_name string, whatever theme is passed.
        return context.getString(R.string.app_name);
    }

    /**
     * Handles the items of default_options_menu; false for any other item.
     */
    public static boolean handleOptionsItem(final Activity activity, final MenuItem item) {
        // Returning true tells the caller the item was handled, so it should not be processed
        // further; every other id gets false and goes to the caller's own handling.
        if (item.getItemId() == R.id.market) {
            // A new Market109095 is built for each tap, and its runIntent is given the activity.
            new Market109095().runIntent(activity);
            return true;
        }

        return false;
    }
}
