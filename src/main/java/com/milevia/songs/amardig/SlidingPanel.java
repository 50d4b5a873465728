/*
 * LinearLayout that reads an animation duration from its XML attributes and loads a fade animation
 * when constructed. Its hideListener sets the panel to GONE when the animation it is attached to
 * finishes. SavedState parcels one int after the superclass state.
 */
package com.milevia.songs.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;

    private Animation animation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A missing panelDuration attribute leaves the 300 default in place.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300, the same value as the field default.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        a.recycle();

        // Loaded once per instance and kept for reuse.
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Hides the panel once the animation has finished
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        ;

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE removes the panel from layout as well as hiding it.
            setVisibility(GONE);
        }

        ;

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        ;
    };

    /**
     * Writes the superclass state first and then value, and the Parcel constructor reads them back
     * in that same order.
     */
    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel parcel) {
            super(parcel);
            value = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcelable requires this CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
