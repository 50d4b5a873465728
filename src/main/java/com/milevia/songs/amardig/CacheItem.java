package com.milevia.songs.amardig;

/**
 * One entry of an AudioCacheMap: the download/playback state of a uri, whether its file is in the
 * cache (pinned), the file's name inside the cache directory, and its size and progress.
 */
public class CacheItem {

    /**
     * NONE: no cache state yet; READY: known, nothing in progress; QUEUED / DOWNLOADING /
     * DOWNLOADED / CANCELLED / ERROR: the download's course; PLAYING / STREAMING / PAUSED /
     * STOPPED: what the player does with the entry.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    // true while the entry's file is in the cache
    public boolean pinned;
    public String filename = "";
    public int size;
    public int progress;

    /**
     * A fresh item with no state, for a uri the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
