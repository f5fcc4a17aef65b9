/*
 * Gives the custom views' styleable attribute arrays names in one nested holder, each field
 * pointing at the generated R.styleable array.
 */
package com.mivorio.dev137436.app214243;

/**
 * The styleable attribute arrays the custom views read; only index 0 of each is used.
 */
public final class AppStyles {
    public static final class ScrimInsetsStyleables {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
