package com.dranolix.songs.amardig;

import android.widget.Toast;

/**
 * Removes the loading dialog and tells the user the track info could not be fetched.
 */
final class ErrorToastRunnable implements Runnable {

    ErrorToastRunnable(Audio624025 audio) {
        this.audio = audio;
    }

	final Audio624025 audio;

    @Override
    public final void run() {
		// 3: loading dialog
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
    }

}
