/*
 * Has one value, the one PodcastPreferences.getStreamType always returns.
 */
package com.dranolix.songs.amardig;

/**
 * How remote tracks are played.
 */
public enum StreamType {
    STREAM
}
