/*
 * Supplies the app name's string resource as the share title to fall back on.
 */
package com.dranolix.songs.amardig;

import android.content.Context;

/**
 * The text shared when no track gives one: the app's name.
 */
public final class FallbackUtils {

    private FallbackUtils() {
    }

    public static int getFallbackId(Context context) {
        return R.string.app_name;
    }

    public static String getFallbackTitle(Context context, int fallbackId) {
        // An id of -1 means none was chosen and also falls back to the app name.
        return context.getString(fallbackId != -1 ? fallbackId : R.string.app_name);
    }
}
