/*
 * Background worker that records one finished download in a cache file other than the one in
 * memory, then saves that file. It prefers the map registered under that name, so an in-memory
 * copy and the file stay in step; otherwise it reads the file, or starts empty when there is none.
 * Whatever happens, a local broadcast ending in SAVED or ERROR follows.
 */
package com.dranolix.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in a cache file that is not the current one
 * (extra AUDIO_CACHE_FILENAME): in its registered map when it has one, else in the map read from
 * the file (an empty one when there is no file yet), and saves it. Then it broadcasts SAVED or
 * ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). It is started
 * as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.dranolix.songs.amardig.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.cacheNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions are ignored, with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dranolix.songs.amardig.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dranolix.songs.amardig.extra.KEY");
        String path = intent.getStringExtra("com.dranolix.songs.amardig.extra.PATH");
        String event;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh map; a malformed file fails through the
                    // outer catch and nothing is saved.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Path, downloaded mark and status are set together so the saved entry is complete;
            // each setter creates the entry if the key is new.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            event = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent("com.dranolix.songs.amardig.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so the receiver gets KEY, PATH and the autoplay
        // data back.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
