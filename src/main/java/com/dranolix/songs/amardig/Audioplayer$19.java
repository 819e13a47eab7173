/*
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class Audioplayer$19 implements Runnable {
	final Audioplayer outer;

	Audioplayer$19(final Audioplayer audioplayer) {
		this.outer = audioplayer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
