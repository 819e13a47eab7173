/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588786386_81110608d4$19 implements Runnable
{
    final Audioplayer_1588786386_81110608d4 this$0;

    Audioplayer_1588786386_81110608d4$19(Audioplayer_1588786386_81110608d4 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
