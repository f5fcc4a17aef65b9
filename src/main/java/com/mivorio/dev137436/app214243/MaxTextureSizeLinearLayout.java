/*
 * Layout that, on its first draw, copies the hardware canvas's maximum bitmap width and height
 * into the static TextureLimits fields.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // ViewGroups skip onDraw by default; this makes it run.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Record the maximum bitmap size of a hardware canvas once, then stop drawing
        if (Build.VERSION.SDK_INT >= 14) {
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // Drawing stops after the first pass whatever the canvas. If that pass has a software
        // canvas or an API below 14, the limits are left unrecorded.
        setWillNotDraw(true);
    }
}
