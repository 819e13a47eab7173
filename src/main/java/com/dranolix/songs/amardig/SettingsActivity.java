/*
 * Opens the settings screen.
 */
package com.dranolix.songs.amardig;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The settings screen opened from the options menu: it hosts {@link AndromoPreferencesFragment}.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restore the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            // replace into android.R.id.content makes the fragment fill the activity, with no
            // layout file.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
