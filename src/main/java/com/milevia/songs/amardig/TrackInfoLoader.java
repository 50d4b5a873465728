package com.milevia.songs.amardig;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups. doInBackground finds the metadata; the result goes to the
 * listener on the main thread. A cancelled lookup delivers nothing (AsyncTask then calls
 * onCancelled instead of onPostExecute).
 */
abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    final TracksInfoLoadListener listener;
    /** Set by doInBackground; handed to the listener. */
    String uri;
    String contentType;

    TrackInfoLoader(TracksInfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onLoaded(metadata, uri, contentType);
    }

    /**
     * Reads the title, bitrate and media type of a retriever whose data source is set.
     */
    final TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            try {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                metadata.bitrate = 0;
            }
        }
        contentType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free.
        }
    }
}
