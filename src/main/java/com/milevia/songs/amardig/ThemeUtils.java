package com.milevia.songs.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the theme points at, or 0.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The primary and secondary text colours of a style, in that order.
     */
    static TypedArray obtainAttributes(Context context, int style) {
        return context.obtainStyledAttributes(style,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    static int getTextColor(TypedArray a) {
        return a.getColor(0, 0);
    }

    static int getSecondaryColor(TypedArray a, int fallback) {
        return a.getColor(1, fallback);
    }
}
