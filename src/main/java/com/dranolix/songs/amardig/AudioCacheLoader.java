/*
 * Background worker that loads one cache file. Each intent is handled in turn, the parsed map is
 * registered with AudioCacheService, and the outcome is announced by a local broadcast whose
 * action ends in the event name. The MERGE_AND_DELETE flag is not used here; it is echoed back so
 * the receiver knows what to do with the loaded map.
 */
package com.dranolix.songs.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) of the app's private files, registers the map under its
 * name with AudioCacheService.registerCacheMap, then broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.dranolix.songs.amardig.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dranolix.songs.amardig.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no file name, so nothing is loaded or broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            event = "ERROR";
        }
        Intent result = new Intent("com.dranolix.songs.amardig.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
