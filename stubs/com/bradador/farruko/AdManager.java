package com.bradador.farruko;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad service is not rebuilt. This plain stand-in shows no ad: the screens' ad
 * layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Shows no ad. */
    public static void showContentAd(Activity a, LinearLayout adLayout) {
    }

    /** Nothing to resume. */
    public static void resume() {
    }
}
