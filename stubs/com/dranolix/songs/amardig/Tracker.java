package com.dranolix.songs.amardig;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the log.
 */
public final class Tracker {

    private Tracker() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i("Tracker", category + "/" + action + "/" + label);
    }
}
