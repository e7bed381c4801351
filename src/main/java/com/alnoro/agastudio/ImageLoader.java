/*
 * Looks up a drawable by name in the app's own package and loads it. getIdentifier returns 0 for
 * an unknown name.
 */
package com.alnoro.agastudio;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads the app's images by drawable name.
 */
public class ImageLoader {
    /**
     * Null when the app has no drawable of that name.
     */
    public Drawable load(final Context context, final String name) {
        final int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return (id != 0) ? context.getResources().getDrawable(id) : null;
    }
}
