package com.milevia.songs.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's intrinsic aspect ratio. An ancestor view's size,
 * scaled by a ratio, can optionally cap that size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth; // height will be proportional to width
    private final boolean widthFromHeight; // width will be proportional to height
    private final int relativeToViewId; // width or height will be relative to this view
    private final double widthRatio; // width will be this fraction of the relative view
    private final double heightRatio; // height will be this fraction of the relative view

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // get XML attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioConstraint is a bit field. 0x01 sets heightFromWidth and 0x02 sets
        // widthFromHeight, so 3 sets both and the default 0 sets neither.
        heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioConstraint, 0) & 0x01) == 1);
        widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioConstraint, 0) & 0x02) == 2);
        // NO_ID is the "no relative view" sentinel that onMeasure checks before walking the parents.
        relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioRelativeTo, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingHorizontal = super.getPaddingLeft() + super.getPaddingRight();
        int paddingVertical = super.getPaddingTop() + super.getPaddingBottom();

        // These maximums exclude padding. Padding is added back whenever a new MeasureSpec is
        // built for super.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // if a width or height ratio and a relative view have been defined, recalculate the maximums
        if (relativeToViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // if the relative view was found then recalculate the maximums
            ViewParent vp = super.getParent();
            // Only ancestors are searched, and the walk stops at the first one with a matching id.
            // If none matches, the maximums stay at the spec sizes less padding.
            while (vp instanceof View) {
                View v = (View)vp;
                if (v.getId() == relativeToViewId) {
                    // relative view found, get its parameters if available
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // calculate the views maximum width and height
                        double vWidth = 0.0;
                        double vHeight = 0.0;
                        // Only a positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, which can still be 0.
                        if (lp.width > 0) {
                            // relative view has absolute width
                            vWidth = lp.width;
                        } else {
                            // relative view has variable width, use its measured width
                            vWidth = v.getMeasuredWidth();
                        }
                        // Example: ancestor 400 px wide, widthRatio 0.5 and 20 px of horizontal
                        // padding give 400 * 0.5 - 20 = 180.
                        vWidth *= widthRatio;
                        vWidth -= paddingHorizontal;

                        if (lp.height > 0) {
                            // relative view has absolute height
                            vHeight = lp.height;
                        } else {
                            // relative view has variable height, use its measured height
                            vHeight = v.getMeasuredHeight();
                        }
                        vHeight *= heightRatio;
                        vHeight -= paddingVertical;

                        // only reduce width and height if new values are actually smaller
                        if (vWidth > 0.0 && maxWidth > vWidth) {
                            // relative view is smaller than the container
                            maxWidth = vWidth;
                        }
                        if (vHeight > 0.0 && maxHeight > vHeight) {
                            // relative view is smaller than the container
                            maxHeight = vHeight;
                        }
                    }
                    break;
                }
                vp = v.getParent();
            }
        }

        Drawable d = super.getDrawable();
        if (d != null) {
            // With both constraints, the drawable is scaled uniformly to fit inside the maximum
            // box.
            if (heightFromWidth && widthFromHeight) {
                double dWidth = d.getIntrinsicWidth();
                double dHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so the ratio is only computed
                // when both sides are positive.
                if (dWidth > 0.0 && dHeight > 0.0) {
                    // calculate the ratio to use to increase or decrease the drawable dimensions
                    double scaleCoefficient = Math.min(Math.abs(maxWidth / dWidth), Math.abs(maxHeight / dHeight));
                    // modify the maximums by rounding the scaled dimensions (adding 0.5 rounds to the nearest value)
                    maxWidth = (int)((dWidth *= scaleCoefficient) + 0.5);
                    maxHeight = (int)((dHeight *= scaleCoefficient) + 0.5);
                    // call super method with the new maximums (must add padding back on before passing here)
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)maxWidth + paddingHorizontal, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)maxHeight + paddingVertical, MeasureSpec.EXACTLY));
                } else {
                    // can't determine aspect ratio, call super method with original values
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightFromWidth) {
                // adjust the height proportional to the width
                double dWidth = d.getIntrinsicWidth();
                // The width spec is passed through unchanged and only the height becomes EXACTLY.
                // Example: maxWidth 300 and a 600x400 drawable give a height of 200 plus vertical
                // padding.
                if (dWidth > 0.0) {
                    double dHeight = d.getIntrinsicHeight();
                    // perform calculation, then add the vertical padding back on
                    maxHeight = (int)(maxWidth * dHeight / dWidth + 0.5) + paddingVertical;
                    // call super method with the new maximums (padding already added back on)
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)maxHeight, MeasureSpec.EXACTLY));
                } else {
                    // can't determine aspect ratio, call super method with original values
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthFromHeight) {
                // adjust the width proportional to the height
                double dHeight = d.getIntrinsicHeight();
                // Mirror of the heightFromWidth case: the height spec is passed through and the
                // width is derived from maxHeight.
                if (dHeight > 0.0) {
                    double dWidth = d.getIntrinsicWidth();
                    maxWidth = (int)(maxHeight * dWidth / dHeight + 0.5) + paddingHorizontal;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // can't determine aspect ratio, call super method with original values
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // no ratio constraints defined, call super method with original values
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // no drawable, call super method with original values
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
}
