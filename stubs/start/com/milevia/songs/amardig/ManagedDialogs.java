package com.milevia.songs.amardig;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part, not the app's: Android's own managed dialogs. Robolectric's ShadowActivity
 * prepares a dialog only when it creates it, does not dismiss it on removeDialog and does not
 * bring it back after a rotation; this shadow hands both calls to Activity's real code.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(Real.class, realActivity).showDialog(id, null);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
