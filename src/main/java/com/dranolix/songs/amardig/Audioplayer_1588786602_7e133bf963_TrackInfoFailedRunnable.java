/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588786602_7e133bf963_TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1588786602_7e133bf963 owner;
	Audioplayer_1588786602_7e133bf963_TrackInfoFailedRunnable(Audioplayer_1588786602_7e133bf963 post) { owner = post; }
	// Runnable interface.
	@Override public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
