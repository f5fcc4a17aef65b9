/*
 * Frame layout that paints a scrim drawable over the system-window insets. fitSystemWindows
 * records the insets and turns drawing on, and draw then paints the drawable into the top, bottom,
 * left and right inset strips, over the children. The drawable comes from the layout's attributes,
 * and it gets this view as its callback only while attached.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something within the insets passed to {@link #fitSystemWindows(android.graphics.Rect)}, i.e. the
 * area beneath the status bar and navigation bar.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect systemInsets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Takes the drawable at index 0 of the styleable and keeps drawing off until insets arrive; a
     * null array returns before either step.
     */
    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(attrs, AppStyles.ScrimInsetsStyleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        scrimDrawable = array.getDrawable(0);
        array.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (systemInsets != null && scrimDrawable != null) {
            // Saves the canvas, then translates by the scroll offset so the strips stay at the
            // visible edges while content scrolls; restoreToCount undoes both.
            final int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // With a 1080x1920 view and insets of top 63, bottom 126, left and right 0, the strips
            // are (0,0,1080,63) and (0,1794,1080,1920), plus two zero-width side strips between y
            // 63 and 1794.
            scrimBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(width - systemInsets.right, systemInsets.top, width,
                    height - systemInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // The insets are copied so later changes to the caller's Rect do not move the strips;
        // returning true tells the framework the insets were consumed.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable ask this view to redraw; clearing it on detach stops the
        // drawable holding a detached view.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public static interface InsetsCallback {
    }
}
