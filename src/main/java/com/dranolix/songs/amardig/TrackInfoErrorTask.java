/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audioplayer_1588786197_96d5ad85bc outer;

	TrackInfoErrorTask(final Audioplayer_1588786197_96d5ad85bc activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
