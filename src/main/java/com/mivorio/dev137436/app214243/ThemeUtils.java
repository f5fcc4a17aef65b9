/*
 * Static helpers that read colours from a context's theme attributes and derive control colours
 * from them; getThemeColor wraps the context in a theme overlay before reading, and the contrast
 * and blend helpers work on packed ARGB ints.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme, which the radio screens give their controls. */
public final class ThemeUtils {
    /** 87 % white, the controls' colour until a theme gives another. */
    private static final int LIGHT = 0xDFFFFFFF;
    /** 87 % black, for controls on a light theme colour. */
    private static final int DARK = 0xDE000000;

    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, such as the toolbar's theme overlay; 0 when the theme lacks it. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme overlay applied over its own theme. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: the colour of text and icons on the toolbar. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, LIGHT);
    }

    /** The theme's accent colour, or fallback when it has none. */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    /** The background colour of the theme overlay. */
    public static int getThemeColor(Context context, int themeResId) {
        // Falls back to black when the overlay sets no background colour, which getContrastColor
        // pairs with light controls.
        return getColor(getThemedContext(context, themeResId), android.R.attr.colorBackground, Color.BLACK);
    }

    /** 87 % white on a dark colour, 87 % black on a light one. */
    public static int getContrastColor(int color) {
        // Weighted luma on 0–255 channels, alpha ignored: pure red 0xFFFF0000 scores 0.299 × 255 ≈
        // 76, below 128, so it gets white.
        double luma = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luma < 128 ? LIGHT : DARK;
    }

    /** The two colours mixed half and half, channel by channel. */
    public static int blendColor(int first, int second) {
        // Integer halving rounds down: opaque black and opaque white give 0xFF7F7F7F.
        return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2, (Color.red(first) + Color.red(second)) / 2,
            (Color.green(first) + Color.green(second)) / 2, (Color.blue(first) + Color.blue(second)) / 2);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The attribute resolves against the context's theme; the array is recycled in finally
        // because TypedArrays are pooled.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
