/*
 * Reads the cache folder and the auto-download switch from app-wide state through
 * App.getContext(). Both are looked up again on every call, so nothing is held here between calls.
 */
package com.dranolix.songs.amardig;

import android.preference.PreferenceManager;

import java.io.File;

/**
 * Where downloaded tracks are kept, and whether queued tracks download by themselves.
 */
public final class CacheSettings {

    /**
     * The default-preferences key that turns auto-download on; it is off unless set.
     */
    static final String AUTO_DOWNLOAD_KEY = "audio_auto_download";

    private CacheSettings() {
    }

    /**
     * A folder in the app's private files.
     */
    static File getCacheFolder() {
        return new File(App.getContext().getFilesDir(), "audio_cache");
    }

    /**
     * True when the cache folder exists, or can be made, and can be written.
     */
    public static boolean isCacheAvailable() {
        File folder = getCacheFolder();
        // mkdirs runs only when the folder is not yet a directory, so the first check creates it;
        // when making it fails, canWrite is never reached and the result is false.
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext()).getBoolean(AUTO_DOWNLOAD_KEY, false);
    }
}
