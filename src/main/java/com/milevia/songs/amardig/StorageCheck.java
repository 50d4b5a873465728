package com.milevia.songs.amardig;

import android.os.Environment;

/**
 * Tells whether the external storage, where the audio cache keeps its files, can be written.
 */
final class StorageCheck {

    private StorageCheck() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
