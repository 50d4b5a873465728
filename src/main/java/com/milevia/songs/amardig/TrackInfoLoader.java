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

    TrackInfoLoader(TracksInfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onLoaded(metadata, uri, null);
    }

    /**
     * Reads the title of a retriever whose data source is set; TrackMetadata.empty() when it
     * holds none, as the activity shows any other metadata as live-stream figures.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title == null || title.trim().isEmpty() ? TrackMetadata.empty() : new TrackMetadata(title);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing left to free.
        }
    }
}
