/*
 * Fills the activity's now-playing fields for one AudioItem when its track info arrives, then
 * shows dialog 2. The title always comes from the item. Album art, album and artist come from
 * trackInfo, or are blank when it is null. infoLoaded is set before access$5500 runs, whereas the
 * runnable in $18 calls access$5500 first.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786330_cf409c4217$17 implements TrackInfoListener
{
  final AudioItem item;
  final Audioplayer_1588786330_cf409c4217 outer;
  
  Audioplayer_1588786330_cf409c4217$17(Audioplayer_1588786330_cf409c4217 paramMainActivity, AudioItem paramAudioItem)
  {
    outer = paramMainActivity;
    item = paramAudioItem;
  }
  
  @Override
  public final void onCompleted(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    Audioplayer_1588786330_cf409c4217.access$5300(outer);

    final AudioItem anItem = item;
    
    if (trackInfo != null)
    {
      outer.trackTitle = anItem.title;
      outer.albumArt = trackInfo.albumArt;
      outer.albumTitle = trackInfo.album;
      outer.artistName = trackInfo.artist;
    }
    else
    {
      outer.trackTitle = anItem.title;
      outer.albumArt = "";
      outer.albumTitle = "";
      outer.artistName = "";
    }
    
    outer.featuredArtist = "";
    outer.streamUrl = anItem.streamUrl;
    
    Audioplayer_1588786330_cf409c4217.access$5100(outer);
    
    outer.infoLoaded = true;
    
    Audioplayer_1588786330_cf409c4217.access$5500(outer);
    outer.showDialog(2);
  }
}
