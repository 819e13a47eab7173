/*
 * Dismisses dialog 3 and shows a long toast from the unable_to_get_track_info string, without
 * touching any track field or showing dialog 2.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588786445_3bae21b10b$19 implements Runnable {
	final Audioplayer_1588786445_3bae21b10b this$0;

	Audioplayer_1588786445_3bae21b10b$19(Audioplayer_1588786445_3bae21b10b this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
