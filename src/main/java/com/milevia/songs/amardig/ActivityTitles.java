package com.milevia.songs.amardig;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the activities listed in activity_000_classes, from their manifest labels.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of the activity at index, or the application's label for an index not listed.
     */
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classNames.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, context.getPackageName() + "." + classNames[index]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
