/*
 * WebView that works as a nested-scrolling child. Each NestedScrollingChild method delegates to
 * one NestedScrollingChildHelper, and onTouchEvent turns vertical drags into pre-scroll and scroll
 * dispatches to the parent. Shifts that a parent reports through the int arrays are folded into
 * lastY and nestedOffsetY. The running offset is added to a copy of each move event, so the
 * WebView's own scrolling sees coordinates consistent with the moving view.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * Previous touch Y, reduced by the reported window shifts; each move's deltaY is computed from
     * it.
     */
    private int lastY;
    /**
     * Reused output arrays of which only index 1, the vertical value, is read. In the pre-scroll
     * call, scrollOffset receives the consumed amount and scrollConsumed the window offset.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    /**
     * Running total of vertical window shifts in the current gesture, reset on ACTION_DOWN.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper scrollingHelper;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollingHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrollingHelper();
    }

    /**
     * Both constructors call this. Every NestedScrollingChild method goes through scrollingHelper,
     * including the setNestedScrollingEnabled call here, so the helper must exist first.
     */
    private void initScrollingHelper() {
        scrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    // NestedScrollingChild

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean cons) {
        return scrollingHelper.dispatchNestedFling(velocityX, velocityY, cons);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxCons, int dyCons, int dxUnCons, int dyUnCons, int[] offs) {
        return scrollingHelper.dispatchNestedScroll(dxCons, dyCons, dxUnCons, dyUnCons, offs);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        // Type 0 is the touch type of the helper's typed overloads, matching startNestedScroll and
        // stopNestedScroll.
        return scrollingHelper.hasNestedScrollingParent(0);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollingHelper.startNestedScroll(axes, 0);
    }

    @Override
    public void stopNestedScroll() {
        scrollingHelper.stopNestedScroll(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = false;
        // Only the ACTION_MOVE path passes this copy. The other actions pass the
        // original event.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int eventY = (int) ev.getY();
        // Cast to int to discard any fractional part.
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: lastY 500 and eventY 480 give 20.
                int deltaY = lastY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                    deltaY -= scrollOffset[1];
                    event.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }
                int oldY = getScrollY();
                lastY = eventY - scrollConsumed[1];
                // Clamped only at 0. For example, oldY 10 and deltaY -25 give newScrollY 0,
                // dyConsumed -10 and dyUnconsumed -15, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
                    lastY -= scrollConsumed[1];
                    event.offsetLocation(0, scrollConsumed[1]);
                    nestedOffsetY += scrollConsumed[1];
                }

                returnValue = super.onTouchEvent(event);
                event.recycle();
                break;
            // A second finger going down ends the nested scroll, as lifting or cancelling does.
            // Actions not listed return false without reaching the WebView.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(ev);
                break;
        }

        return returnValue;
    }
}
