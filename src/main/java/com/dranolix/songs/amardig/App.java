/*
 * Stores the application context when the process starts; getContext returns null until onCreate
 * has run.
 */
package com.dranolix.songs.amardig;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the static utilities that have no Context argument.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
