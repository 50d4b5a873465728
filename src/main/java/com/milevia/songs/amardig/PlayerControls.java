package com.milevia.songs.amardig;

import android.media.MediaPlayer;

/**
 * What can be done to the player of the current track. Seeking needs a prepared player and a
 * track with a length, so a live stream can't seek.
 */
public class PlayerControls {

    public enum Capability {
        SEEK_TO
    }

    private final MediaPlayer player;
    boolean prepared;

    PlayerControls(MediaPlayer player) {
        this.player = player;
    }

    public boolean hasCapability(Capability capability) {
        switch (capability) {
            case SEEK_TO:
                return prepared && player.getDuration() > 0;
            default:
                return false;
        }
    }

    public void seekTo(int millis) {
        player.seekTo(millis);
    }
}
