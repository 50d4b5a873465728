/*
 * Reads the player type from the default shared preferences, using STREAM when none is stored.
 */
package com.milevia.songs.amardig;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * A stored name that matches no PlayerType makes valueOf throw IllegalArgumentException.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
