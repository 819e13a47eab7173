/*
 * Constants run through three phases (loading, expanding and saving), each with an in-progress,
 * failed and finished value. Because names are stored, renaming a constant changes what saved
 * values mean.
 */
package com.dranolix.songs.amardig;

/**
 * What a playlist manager service last did. The name travels in broadcasts and preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
