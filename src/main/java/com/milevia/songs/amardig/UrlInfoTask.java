/*
 * Reads a remote file's title off the main thread. The retriever opens the URL with an empty
 * header map, and read turns its title into a TrackMetadata. The inherited onPostExecute then
 * passes that result and uri to the listener.
 */
package com.milevia.songs.amardig;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote file through its URL.
 */
final class UrlInfoTask extends TrackInfoLoader<String> {

    UrlInfoTask(TracksInfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed data source still gives the listener the empty instance, with uri already
            // set.
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}
