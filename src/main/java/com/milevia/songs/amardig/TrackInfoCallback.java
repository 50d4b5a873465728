package com.milevia.songs.amardig;

/**
 * Receives the artist, album and year found for a track, or null when none were found.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
