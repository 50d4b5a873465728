package com.milevia.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED): the map
 * registered for AUDIO_CACHE_FILENAME, or else the one read from that file (a new one when there
 * is no file), marks KEY downloaded and cached at PATH, and is written back. Broadcasts SAVED
 * or ERROR with all of the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.milevia.songs.amardig.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.milevia.songs.amardig.extra.KEY";
    static final String EXTRA_PATH = "com.milevia.songs.amardig.extra.PATH";
    private static final String BROADCAST_PREFIX = "com.milevia.songs.amardig.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    try (FileInputStream in = openFileInput(filename)) {
                        map.read(in);
                    }
                }
            }
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (AudioCacheSaver.write(this, filename, map)) {
                result = "SAVED";
            }
        } catch (IOException e) {
            // result stays ERROR
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
