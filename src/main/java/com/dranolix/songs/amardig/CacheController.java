/*
 * Declares the download cache's operations, each keyed by a track's source URI. They read and
 * write an entry's status, stored play position and downloaded flag, locate the entry's local
 * file, and start, cancel or delete downloads. Listeners learn every entry change together with
 * the status that follows it, so a screen can follow a track's progress from queued to downloaded
 * or failed.
 */
package com.dranolix.songs.amardig;

import android.app.PendingIntent;

/**
 * The download cache as its clients see it. Every key is the source URI of a track.
 */
public interface CacheController {

    /**
     * Told of every change to a cache entry, with the entry's status after it.
     */
    interface CacheStatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setStatus(String fromUri, CacheItem.Status status);

    /**
     * progress is the stored play position in milliseconds.
     */
    void setProgress(String fromUri, int progress);

    void updateProgress(String fromUri, int progress, CacheItem.Status status);

    void setDownloaded(String fromUri, boolean downloaded);

    CacheItem getCacheItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fileUri);

    String getCacheDirectory();

    boolean downloadFile(String fromUri);

    void mergeAndDelete(String fileName);

    void cancelDownload(String fileUri);

    void switchFile(String fileName);
}
