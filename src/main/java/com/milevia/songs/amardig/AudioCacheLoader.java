/*
 * Loads a saved audio cache on the IntentService worker thread, one request at a time. The map is
 * registered with AudioCacheService only after a complete read. The outcome goes out as a local
 * broadcast whose action ends in the result word, so receivers can filter each outcome apart. The
 * merge flag is not acted on here; it is echoed back for the receiver.
 */
package com.milevia.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files into a new AudioCacheMap, registers
 * it with AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR,
 * each with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.milevia.songs.amardig.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.milevia.songs.amardig.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.milevia.songs.amardig.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Missing extra reads as false.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A missing file is its own result, not an error.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // No delete listener is attached, so entries trimmed while reading drop their files
            // without a report.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // Try-with-resources closes the stream on both the success path and the failure path.
            try (FileInputStream in = openFileInput(filename)) {
                map.read(in);
                // Reached only when read finished, so a partly read map is never registered.
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                // Covers both I/O failures and an unknown format version, which read reports as an
                // IOException.
                result = "ERROR";
            }
        }
        // For example, a successful load broadcasts the prefix followed by "LOADED".
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
