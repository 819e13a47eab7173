/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving every
 * track field untouched.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable{
  final Audioplayer_1588786505_05c98695e4 activity;
 
TrackInfoErrorTask(Audioplayer_1588786505_05c98695e4 activity) {
  this.activity = activity;
}

 @Override
 public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
