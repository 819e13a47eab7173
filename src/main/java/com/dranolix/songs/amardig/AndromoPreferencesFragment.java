/*
 * Loads the preference screen from its XML resource, then has PreferenceHelper attach its
 * behaviour to this fragment.
 */
package com.dranolix.songs.amardig;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.one_signal_preferences);

		PreferenceHelper.setup(this);
	}

}
