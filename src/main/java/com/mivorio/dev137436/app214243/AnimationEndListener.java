/*
 * Sets the given view to GONE when an animation it listens to ends, so the view stops taking space
 * and touches after sliding out; start and repeat events are ignored.
 */
package com.mivorio.dev137436.app214243;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the panel once its slide-out animation ends.
 */
public class AnimationEndListener implements Animation.AnimationListener {
    private final View panel;

    public AnimationEndListener(final View panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        panel.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }
}
