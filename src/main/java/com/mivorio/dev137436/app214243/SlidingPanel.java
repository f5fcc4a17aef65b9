/*
 * A LinearLayout that reads a duration from its styled attributes, defaulting to 300, and loads a
 * fade animation at construction. It offers a listener that sets the view to GONE when an
 * animation ends. SavedState carries a visibility int through a Parcel, after the parent's own
 * state.
 */
package com.mivorio.dev137436.app214243;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeOut = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 of the styleable supplies the duration, and the TypedArray must be recycled once
        // read.
        TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.ScrimInsetsStyleables.SlidingPanel, 0, 0);
        this.duration = a.getInt(0, 300);
        a.recycle();

        this.fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // GONE both hides the panel and removes it from layout once the animation has
            // finished.
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {

        int savedVisibility;

        private SavedState(Parcel in) {

            super(in);

            // Reads must mirror writeToParcel: the parent's state first, then the visibility int.
            this.savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {

            super.writeToParcel(out, flags);

            out.writeInt(this.savedVisibility);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            // Parcelable.Creator needs newArray to build typed arrays when unparcelling.
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
