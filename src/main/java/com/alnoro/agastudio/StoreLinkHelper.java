/*
 * Helpers for store links. They detect which store the device has, read the app id from a link,
 * build the link for the store app and open it with a fallback. openLink is the only method that
 * starts anything; the others just compute values.
 */
package com.alnoro.agastudio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

/**
 * Opens the app's page in the device's app store.
 */
public class StoreLinkHelper {
    /**
     * Where the Play Store app is installed on a device that has it.
     */
    private static final String[] PLAY_STORE_DIRS = {
            "/system/priv-app/Phonesky", "/product/priv-app/Phonesky", "/system/app/Phonesky"};

    /**
     * True on Amazon's devices, which come with Amazon's store.
     */
    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Looks only at the file system: true as soon as one of the listed folders exists, with no
     * package manager query.
     */
    public static boolean isPlayStoreAvailable() {
        for (final String dir : PLAY_STORE_DIRS) {
            if (new File(dir).exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The value of the id parameter of a store link such as "details?id=com.example.app", or ""
     * when the link has none.
     */
    public static String extractAppId(final String link) {
        // Only the part after the first '?' is searched. "details?id=com.example.app&hl=en" gives
        // "com.example.app", and "pid=x" does not match because the parameter must start with
        // "id=".
        final int query = link.indexOf('?');

        if (query != -1) {
            for (final String parameter : link.substring(query + 1).split("&")) {
                if (parameter.startsWith("id=")) {
                    return parameter.substring(3);
                }
            }
        }

        return "";
    }

    /**
     * The Play Store link for a sub-link such as "details?id=..." or "developer?id=...".
     */
    public static String resolveLink(final Context context, final String subLink) {
        // Prefixes the market scheme to the sub-link as given, with no checks.
        return "market://" + subLink;
    }

    /**
     * Opens link, or fallback when no activity takes link.
     */
    public static void openLink(final Context context, final String link, final String fallback) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // NEW_TASK lets the intent be started from a Context that is not an Activity, which
        // Android would otherwise refuse.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // The missing-handler case is turned into ActivityNotFoundException, so one catch
            // block leads to the fallback both when no activity is found and when startActivity
            // throws.
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                throw new ActivityNotFoundException(link);
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            final Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallback));
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallbackIntent);
        }
    }
}
