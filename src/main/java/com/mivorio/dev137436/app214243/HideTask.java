/*
 * Wraps one startAnimation call on a panel in a Runnable, so the slide-out can be posted or
 * scheduled to run later.
 */
package com.mivorio.dev137436.app214243;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts the panel's slide-out animation.
 */
public class HideTask implements Runnable {
    private final View panel;
    private final Animation animation;

    public HideTask(final View panel, final Animation animation) {
        this.panel = panel;
        this.animation = animation;
    }

    @Override
    public void run() {
        panel.startAnimation(animation);
    }
}
