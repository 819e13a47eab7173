/*
 * Receives the result of a track lookup for one AudioItem and passes it, with that item, to the
 * activity's access$3300. An exception records its message in errorMessage only for codes -3 and
 * -1; other codes are dropped.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786330_cf409c4217$16 implements TrackLookup.TrackLookupListener
{
  final AudioItem item;
  final Audioplayer_1588786330_cf409c4217 outer;
  
  Audioplayer_1588786330_cf409c4217$16(Audioplayer_1588786330_cf409c4217 paramMainActivity, AudioItem paramAudioItem)
  {
    outer = paramMainActivity;
    item = paramAudioItem;
  }
  
  @Override
  public final void onCompleted(TrackLookupResult lookupResult)
  {
    Audioplayer_1588786330_cf409c4217.access$3300(outer, item, lookupResult);
  }
  
  @Override
  public final void onException(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) { outer.errorMessage = paramString; }
  }
}
