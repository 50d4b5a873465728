package com.milevia.songs.amardig;

/**
 * How the player reaches remote tracks.
 */
public enum PlayerType {
    STREAM
}
