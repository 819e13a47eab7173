/*
 * Closes the same pending dialog and shows a long toast saying track info couldn't be retrieved;
 * no tag fields are changed.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588786272_484165924b$19 implements Runnable {
	final Audioplayer_1588786272_484165924b audioplayer;
	Audioplayer_1588786272_484165924b$19(Audioplayer_1588786272_484165924b audioplayer) {
		this.audioplayer = audioplayer;
	}
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText (audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
