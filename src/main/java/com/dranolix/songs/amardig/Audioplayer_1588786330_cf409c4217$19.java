/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast. A duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.dranolix.songs.amardig;

import android.widget.Toast;

final class Audioplayer_1588786330_cf409c4217$19 implements Runnable
{
  final Audioplayer_1588786330_cf409c4217 outer;
  
  Audioplayer_1588786330_cf409c4217$19(Audioplayer_1588786330_cf409c4217 paramMainActivity)
  {
    outer = paramMainActivity;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
