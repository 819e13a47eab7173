/*
 * Holds the cache's record for one source URI as plain public fields, which the cache reads and
 * writes directly. One Status value covers both download states and playback states, so an entry
 * shows whichever of them changed last.
 */
package com.dranolix.songs.amardig;

/**
 * The cache's entry for one source URI: where its file is kept, whether that file is complete,
 * the last download or play status and the stored play position.
 */
public class CacheItem {

    /**
     * QUEUED through DOWNLOADED, CANCELLED and ERROR come from downloads, PLAYING to STOPPED from
     * playback; an entry keeps only the most recent one of either kind.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String url;
    /**
     * Full path of the local file, and its last segment; empty until a download is queued.
     */
    public String filePath = "";
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * True once the file at filePath is complete.
     */
    public boolean downloaded;
    public boolean keepAlways;
    /**
     * The stored play position in milliseconds.
     */
    public int progress;
    /**
     * When the entry last changed (epoch ms); a merge keeps the newer of two entries.
     */
    public long lastChange;

    public CacheItem(String url) {
        this.url = url;
    }

    /**
     * An entry for no URI: not downloaded, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
