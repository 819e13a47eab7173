/*
 * Checks connectivity through the system ConnectivityManager with the app-wide context; it tells
 * only whether a network is connected, not whether a given server answers.
 */
package com.dranolix.songs.amardig;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
