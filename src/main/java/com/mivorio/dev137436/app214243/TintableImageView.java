/*
 * An ImageView that colors its image with a filter taken from a ColorStateList, in SRC_IN mode by
 * default. The tint comes from attribute index 0, either as a resource through AppCompatResources
 * or as a direct color. A stateful tint is reapplied whenever the drawable state changes. bindTint
 * replaces the tint with a single color from an ObservableInt.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that allows a tint color to be set.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    {
        // The instance initializer runs before every constructor body, so SRC_IN is set even
        // through the one-argument constructor.
        this.tintMode = PorterDuff.Mode.SRC_IN;
    }

    public TintableImageView(final Context context) {
        // Without attributes, no tint is set until bindTint is called.
        super(context);
    }

    public TintableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // Uses the color for the current drawable state, falling back to 0 (fully transparent)
            // when no state matches.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void initTint(final Context context, final AttributeSet attributeSet, final int defStyle) {
        try {
            if (context != null) {
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet,
                    AppStyles.ScrimInsetsStyleables.TintableImageView, defStyle, 0);
                final int resId = a.getResourceId(0, 0);
                // Trying the resource id first lets AppCompat resolve color selector resources;
                // otherwise the attribute is read as a plain color.
                if (resId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, resId);
                } else {
                    this.tintList = a.getColorStateList(0);
                }
                a.recycle();
                applyTint();
            }
        } catch (final Resources.NotFoundException e) {
            /* ignore */
        }
    }

    public static void bindTint(final TintableImageView imageView, final ObservableInt color) {
        // valueOf gives one color for every state, so the list is not stateful and
        // drawableStateChanged will not reapply it.
        final ColorStateList tintList = ColorStateList.valueOf(color.get());
        final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
        imageView.tintList = tintList;
        imageView.tintMode = tintMode;
        if (tintList != null) {
            imageView.setColorFilter(tintList.getColorForState(imageView.getDrawableState(), 0), tintMode);
            // invalidate forces a redraw so the new filter shows at once.
            imageView.invalidate();
        } else {
            imageView.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists need reapplying, because a single-color filter does not depend on
        // state.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
