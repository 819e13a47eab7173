/*
 * Background worker that saves one registered cache map to its file and reports the outcome by a
 * local broadcast whose action ends in SAVED or ERROR. It goes to the foreground as soon as it is
 * created, and cacheNotification builds the notification that AudioCacheUpdater uses too.
 */
package com.dranolix.songs.amardig;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the cache file name (extra FILENAME) to that file, then
 * broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service, so it shows a
 * notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.dranolix.songs.amardig.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's foreground workers, on AudioCacheService's channel.
     */
    static Notification cacheNotification(Context context) {
        // Ongoing and without a timestamp, so it marks work in progress rather than an event.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any intent is handled.
        startForeground(R.id.audio_cache_save_notification, cacheNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String event = "ERROR";
        // A name with no registered map is reported as ERROR without touching the file.
        if (map != null) {
            try {
                map.save(this, fileName);
                event = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.dranolix.songs.amardig.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back so the receiver can tell which save finished.
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
