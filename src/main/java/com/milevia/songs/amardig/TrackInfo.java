package com.milevia.songs.amardig;

/**
 * Artist, album and year of a track, as handed to a TrackInfoCallback.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
