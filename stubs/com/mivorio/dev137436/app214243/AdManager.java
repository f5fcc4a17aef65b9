package com.mivorio.dev137436.app214243;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads (the ad container stays
 * empty) and its calls return.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }

    public static void loadAd() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
