/*
 * Holds int constants for a panel's position, 0 for top and 1 for bottom, and an auto-hide check
 * that ignores its activity and returns true.
 */
package com.mivorio.dev137436.app214243;

import android.app.Activity;

/**
 * Where PanelPresenter slides a panel out to, and whether it does so on its own.
 */
public final class PanelMode {
    public static final class Position {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
    }

    public static final class AutoHide {
        /**
         * Nothing in the app turns auto-hide off, so it is on for every activity.
         */
        public static boolean isEnabled(final Activity activity) {
            return true;
        }
    }
}
