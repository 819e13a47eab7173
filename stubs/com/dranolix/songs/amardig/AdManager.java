package com.dranolix.songs.amardig;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad and leaves the ad layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
