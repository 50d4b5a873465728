package com.milevia.songs.amardig;

/**
 * What listens to an audio cache. AudioCacheService is one; its maps report their state changes
 * through a StatusListener.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}
