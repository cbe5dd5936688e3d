/*
 * Holds the static ad hooks that screens call while they are created and restarted. Both method
 * bodies are empty, so every call has no effect and the container passed in is left as it was.
 */
package com.pelvitix.monlaferte;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads nothing, so the ad layout stays
 * empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into container (which may be null); loads nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would reload the pending ads; there are none. */
    public static void refresh() {
    }
}
