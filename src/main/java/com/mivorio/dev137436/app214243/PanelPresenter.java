/*
 * Base class for panels. Subclasses supply the layout, whether the panel may show, and how to wire
 * the inflated view. show inflates the layout, hands the view to onViewInflated, and adds it to
 * the given parent. In bottom or top mode with auto-hide enabled, it also schedules a slide-out
 * animation to run 20 seconds later. The lifecycle hooks do nothing unless a subclass overrides
 * them.
 */
package com.mivorio.dev137436.app214243;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class PanelPresenter {
    PlayerController presenter;
    boolean shown = false;
    private boolean animating = false;

    /**
     * When this returns false, show inflates nothing, adds nothing and returns false.
     */
    protected abstract boolean canShow();

    protected abstract int getLayoutId();

    protected abstract boolean onViewInflated(Activity activity, View panel);

    protected void onActivityReady(Activity activity) {
    }

    protected void onResume(Activity activity) {
    }

    protected void onDetach(Activity activity) {
    }

    /**
     * Returns true whenever a panel was inflated and added, whatever the mode. Returns false when
     * the activity or parent is null, canShow is false, there is no inflater, or inflation yields
     * null.
     */
    public boolean show(Activity activity, ViewGroup view, int panelMode) {
        if (!(activity == null || view == null)) {
            LayoutInflater inflater = activity.getLayoutInflater();
            int resId = getLayoutId();
            View panelView = null;
            if (canShow() && inflater != null) {
                // The layout is inflated with no parent and is attached to the parent separately
                // by addView below.
                panelView = inflater.inflate(resId, null);
                if (panelView != null) {
                    onViewInflated(activity, panelView);
                }
            }
            if (panelView != null) {
                view.addView(panelView);
                // Slide the panel out of view after a delay
                if (panelMode == PanelMode.Position.BOTTOM) {
                    if (PanelMode.AutoHide.isEnabled(activity)) {
                        Handler handler = new Handler();

                        // Moves the panel down by its full height, from Y offset 0 to 1.0 of its
                        // own size, so it slides off the bottom edge.
                        TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                        animation.setDuration(500);
                        // Over 500 ms with an accelerating curve, the panel starts slowly and
                        // leaves fast.
                        animation.setInterpolator(new AccelerateInterpolator(1.0f));
                        animation.setAnimationListener(new AnimationEndListener(panelView));

                        Runnable postRunnable = new HideTask(panelView, animation);
                        // new Handler() binds to the calling thread's looper, so HideTask runs on
                        // that thread after 20000 ms, that is 20 seconds.
                        handler.postDelayed(postRunnable, 20000);
                    }
                    return true;
                } else if (panelMode == PanelMode.Position.TOP) {
                    if (PanelMode.AutoHide.isEnabled(activity)) {
                        Handler handler = new Handler();

                        // The end offset of -1.0 moves the panel up by its full height, so it
                        // leaves through the top edge.
                        TranslateAnimation animation2 = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                        animation2.setDuration(500);
                        animation2.setInterpolator(new AccelerateInterpolator(1.0f));
                        animation2.setAnimationListener(new AnimationEndListener(panelView));

                        Runnable postRunnable2 = new HideTask(panelView, animation2);
                        handler.postDelayed(postRunnable2, 20000);
                    }
                    return true;
                }
                return true;
            }
        }
        return false;
    }
}
