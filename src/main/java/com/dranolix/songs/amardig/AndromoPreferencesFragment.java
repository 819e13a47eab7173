package com.dranolix.songs.amardig;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void a() {
		// Setup runs only after the preference XML has been passed in.
		a(R.xml.one_signal_preferences);

		PreferenceHelper.setup(this);
	}

}
