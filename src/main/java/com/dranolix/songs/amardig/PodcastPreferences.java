/*
 * Answers which stream type remote tracks use. The context is taken but never read, since every
 * call returns STREAM.
 */
package com.dranolix.songs.amardig;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Streaming is the only type offered; a downloaded track is still played from the cache.
     */
    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
