package com.milevia.songs.amardig;

/**
 * The audio cache settings. Auto-download (queue again every entry still QUEUED when the cache is
 * synced with the playlist) has no settings screen in this app, so it is a plain static flag that
 * starts off (false).
 */
final class CachePreferences {

    static boolean autoDownload = false;

    private CachePreferences() {
    }

    static boolean isAutoDownload() {
        return autoDownload;
    }
}
