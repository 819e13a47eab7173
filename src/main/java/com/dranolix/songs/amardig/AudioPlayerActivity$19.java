/*
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class AudioPlayerActivity$19
    implements Runnable 
{
    final AudioPlayerActivity this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration value of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, com.dranolix.songs.amardig.R.string.unable_to_get_track_info, 1).show();
    }

    AudioPlayerActivity$19(AudioPlayerActivity activity)
    {
        this$0 = activity;
    }
}
