/*
 * Hooks a preference screen's notifications switch to the push subscription. The fragment must
 * already hold that preference when setup runs.
 */
package com.dranolix.songs.amardig;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Wires the preferences of one_signal_preferences to the services they control.
 */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    /**
     * Called once the preference XML has been added: the notifications switch turns the push
     * subscription on and off. The preference itself keeps the value in the default shared preferences.
     */
    public static void setup(PreferenceFragmentCompat fragment) {
        Preference notifications = fragment.findPreference(fragment.getString(R.string.pref_key_push_notifications));
        notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A switch preference passes its new state as a Boolean, which becomes the
                // subscription state.
                PushNotifications.setSubscription((Boolean) newValue);
                // Returning true lets the preference store the new value; false would keep the old
                // one shown and saved.
                return true;
            }
        });
    }
}
