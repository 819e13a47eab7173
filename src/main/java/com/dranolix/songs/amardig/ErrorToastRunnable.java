/*
 * Removes the progress dialog from the audio screen and shows a long toast saying that track info
 * could not be fetched.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

    ErrorToastRunnable(Audio624025 audio) {
        this.audio = audio;
    }

	final Audio624025 audio;

    @Override
    public final void run() {
		audio.removeDialog(Audio624025.DIALOG_PROGRESS);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
    }

}
