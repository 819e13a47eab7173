/*
 * Holds the six counts and the song title parsed from a live stream's status page. One shared
 * all-zero instance with an empty title marks a lookup that found nothing.
 */
package com.dranolix.songs.amardig;

/**
 * What a live stream's status page (SHOUTcast 7.html) reports.
 */
final class TrackLookupResult {

    // The screen tells "nothing found" by identity with this instance.
    private static final TrackLookupResult EMPTY = new TrackLookupResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream has a source connected. */
    final int onlineStatus;
    /**
     * The listener counts and the maximum, as the page reports them.
     */
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /** The arguments come in the status page's own order. */
    TrackLookupResult(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        // Parameters follow the page's order, not the order the fields are declared in, so
        // swapping arguments would mix counts without any compile error.
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static TrackLookupResult empty() {
        // Every call returns the same object, so an == comparison with empty() detects a failed
        // lookup.
        return EMPTY;
    }

    /** The song now playing; empty when the page names none. */
    String getSongTitle() {
        return songTitle;
    }
}
