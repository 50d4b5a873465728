package com.milevia.songs.amardig;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not rebuilt: it shows no ad. The ad area stays empty and
 * keeps its visibility.
 */
public final class AdsHelper {

    private AdsHelper() {
    }

    /** Would fill the ad area; the stand-in leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would drop the loaded ad; the stand-in holds none. */
    public static void reset() {
    }
}
