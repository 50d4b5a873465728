package com.milevia.songs.amardig;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService holds for FILENAME to that file in the app's files and
 * broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService, so it
 * goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.milevia.songs.amardig.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.milevia.songs.amardig.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache's file services, on AudioCacheService's
     * "audio_cache" channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else {
            result = write(this, filename, map) ? "SAVED" : "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map to the named file of the app's files.
     */
    static boolean write(Context context, String filename, AudioCacheMap map) {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
