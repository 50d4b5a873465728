package com.milevia.songs.amardig;

/**
 * Receives the result of a track info lookup, on the main thread.
 */
interface TracksInfoLoadListener {

    /**
     * @param metadata    the figures found, or TrackMetadata.empty() when the lookup failed
     * @param streamUri   the address that was looked up (null for an asset)
     * @param contentType always null: no lookup learns the media type
     */
    void onLoaded(TrackMetadata metadata, String streamUri, String contentType);
}
