/*
 * Reads an asset's media metadata on a background thread through the base loader's read and
 * release helpers. The retriever and the descriptor are both released on every path out of
 * doInBackground, and a failure yields empty metadata.
 */
package com.milevia.songs.amardig;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset through its AssetFileDescriptor, which it closes.
 */
final class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    AssetInfoTask(TracksInfoLoadListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset's descriptor points into the
            // packaged file, not at a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // A runtime failure, such as an unreadable source, gives empty metadata instead of
            // escaping the background task.
            e.printStackTrace();
            return TrackMetadata.empty();
        } finally {
            // Runs after the return value is computed, so the cleanup happens on success and on
            // failure alike.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
