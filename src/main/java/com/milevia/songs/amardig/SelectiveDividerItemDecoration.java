/*
 * Draws dividers between RecyclerView items and reserves room for them, deciding per item whether
 * one appears. Item spacing comes from getItemOffsets and painting from onDraw, and both ask
 * shouldDraw, so the reserved space and the painted divider agree. A view holder that implements
 * DividerAware makes its own choice, and every other holder follows showAll. getItemOffsets also
 * adds padding before the first content item and after the last item.
 */
package com.milevia.songs.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean skipFirst;
    private int defaultPadding, padding;
    private boolean showAll;

    /**
     * Implemented by view holders that decide for themselves whether a divider appears above their
     * item.
     */
    public interface DividerAware {
        boolean isDividerEnabled();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads the theme's listDivider drawable; index 0 refers to the single attribute in this
        // array.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted, because every later branch
        // assumes one or the other.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirst = true;

        // defaultPadding serves twice: as the starting value of padding, and as the gap added
        // before every divider in getItemOffsets.
        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = defaultPadding;
    }

    /**
     * Holders that do not implement DividerAware take the shared showAll flag.
     */
    private boolean shouldDraw(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerAware) {
            return ((DividerAware) holder).isDividerEnabled();
        } else {
            return showAll;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int childPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        // Extra padding before the first item (after the header when skipFirst is set) and after the last one
        int topPadding = 0, bottomPadding = 0;
        // With skipFirst set and 5 items, position 1 gets padding above it, position 4 gets
        // padding below it, and position 0 gets neither. Because of the else-if, a position that
        // is both first and last (position 1 of 2 items) gets only the top padding.
        if (childPosition == (skipFirst ? 1 : 0)) {
            topPadding = padding;
        } else if (childPosition == itemCount - 1) {
            bottomPadding = padding;
        }

        // Position 0 never reserves divider space, and neither does a negative position; only the
        // edge padding applies there.
        if (childPosition <= 0 || !shouldDraw(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topPadding, 0, bottomPadding);
            } else {
                outRect.set(topPadding, 0, bottomPadding, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // With defaultPadding 16 and a 2px divider, a middle item gets a top offset of 18,
                // and position 1 gets 16 + 16 + 2 = 34.
                outRect.set(0, topPadding + defaultPadding + divider.getIntrinsicHeight(), 0, bottomPadding);
            } else {
                outRect.set(topPadding + defaultPadding + divider.getIntrinsicWidth(), 0, bottomPadding, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child draws no divider whatever its
            // adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!shouldDraw(child, parent)) {
                    continue;
                }

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adds the rounded translation so the divider moves with a child during item
                // animations.
                final int translationY = (int) (child.getTranslationY() + 0.5f);
                // The divider's top edge sits at the child's top minus its top margin, and the
                // divider spans the parent's width inside its padding.
                final int top = child.getTop() - params.topMargin + translationY;
                final int bottom = top + height;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (!shouldDraw(child, parent)) {
                    continue;
                }

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int translationX = (int) (child.getTranslationX() + 0.5f);
                // Same placement on the horizontal axis: the left edge sits at the child's left
                // minus its margin plus its translation, and the divider spans the parent's padded
                // height.
                final int left = child.getLeft() - params.leftMargin + translationX;
                final int right = left + width;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
