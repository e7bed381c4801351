/*
 * Activity shadow that gives managed-dialog handling back to the real Activity. Each overridden
 * method calls the same method through a reflector whose interface methods are marked Direct,
 * which runs Activity's own code instead of the shadowed code. As a result dialogs are created,
 * dismissed and removed by the framework's own bookkeeping.
 */
package com.alnoro.agastudio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the device's role: Robolectric's own activity shadow keeps managed dialogs apart from
 * the framework (removeDialog does not dismiss, and a recreated activity loses them), so the
 * framework's own managed dialogs run here instead. Named in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    /**
     * The activity instance this shadow wraps, injected by Robolectric; every call below is
     * forwarded to it.
     */
    @RealObject
    private Activity realActivity;

    @Implementation
    protected void showDialog(final int id) {
        reflector(Framework.class, realActivity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(final int id, final Bundle args) {
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(final int id) {
        reflector(Framework.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(final int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
