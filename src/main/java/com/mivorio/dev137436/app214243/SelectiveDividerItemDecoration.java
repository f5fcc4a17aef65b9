/*
 * Item decoration for a RecyclerView that, along the chosen orientation, reserves a gap before
 * items that want a divider and paints the theme's list divider at their leading edge, with extra
 * spacing at the start and end of the list. getItemOffsets sizes the gaps and onDraw paints the
 * lines; both ask isDividerVisible, which lets a ViewHolder opt in or out through
 * DividerSelectable.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private boolean defaultSelected;
    private int orientation;
    private boolean includeFirst;
    private int dividerPadding;
    private int edgeSpacing;

    /**
     * The orientation must be LinearLayout.HORIZONTAL or VERTICAL, otherwise an
     * IllegalArgumentException is thrown; the divider padding and the edge spacing both take the
     * material_padding dimension in pixels.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = array.getDrawable(0);
        array.recycle();

        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        includeFirst = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = dividerPadding;
    }

    /**
     * A ViewHolder implementing DividerSelectable decides for itself; any other holder falls back
     * to defaultSelected.
     */
    private boolean isDividerVisible(View v, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(v);
        if (holder instanceof DividerSelectable) {
            return ((DividerSelectable) holder).isDividerEnabled();
        }
        return defaultSelected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        parent.getAdapter().getItemCount();
        int left = 0;
        int right = 0;

        // With includeFirst set, the leading edge spacing goes to position 1 instead of 0; the
        // last position gets trailing spacing unless it already took the leading spacing.
        if (position == (includeFirst ? 1 : 0)) {
            left = edgeSpacing;

        } else if (position == parent.getAdapter().getItemCount() - 1) {
            right = edgeSpacing;
        }

        // For example, in a vertical list with dividerPadding 16 and a 1 px divider, a visible
        // position 1 gets left = 16 + 16 = 32, so its top offset is 33 and its bottom offset is
        // right. Position 0 never gets a divider gap.
        if (position > 0 && isDividerVisible(view, parent)) {
            left += dividerPadding;
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, left + divider.getIntrinsicHeight(), 0, right);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(left + divider.getIntrinsicWidth(), 0, right, 0);
            }
        } else {
            // Without a divider, only the edge spacing is applied, along the list's axis.
            if (orientation == LinearLayout.VERTICAL)
                outRect.set(0, left, 0, right);
            else
                outRect.set(left, 0, right, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) { // Vertical list
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();

            // Index 0 is the first attached child, not adapter position 0, so the first view on
            // screen never gets a painted divider.
            for (int i = 1; i < childCount; i++) { // skip the first element
                View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The child's translation is added, rounded to the nearest pixel for
                    // non-negative values, so the divider follows the child while it animates; the
                    // line starts at the child's top less its top margin and is one divider height
                    // tall.
                    int offset = (int) (child.getTranslationY() + 0.5f);
                    int top = child.getTop() - params.topMargin + offset;
                    int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) { // skip the first element
                View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    int offset = (int) (child.getTranslationX() + 0.5f);
                    int left = child.getLeft() - params.leftMargin + offset;
                    int right = left + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Determines if recyclerview item should display divider above it
     */
    public interface DividerSelectable {
        boolean isDividerEnabled();
    }
}
