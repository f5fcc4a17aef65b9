/*
 * Two static helpers read the app's label from its ApplicationInfo: one returns the label's string
 * resource id, the other turns such an id, or the plain label, into text.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;

/** The app's name, as the radios' share text falls back to it. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label; 0 when the manifest gives the label as plain text. */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name: the label resource's text, or the package manager's label when there is none. */
    public static String getAppName(Context context, int labelRes) {
        // Passing 0, as getAccentColor returns for a plain-text label, skips the resource lookup.
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
