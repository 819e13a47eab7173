/*
 * When track info for one AudioItem arrives, this removes dialog 3, fills the owner's track fields
 * from the item and the TrackInfo, sets pausedOnTrack and shows dialog 2.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786386_81110608d4$17 implements TrackInfoListener
{
    final Audioplayer_1588786386_81110608d4 this$0;
    final AudioItem val$item;

    Audioplayer_1588786386_81110608d4$17(Audioplayer_1588786386_81110608d4 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1588786386_81110608d4.access$5300(this$0);
        this$0.trackName = val$item.name;
        // With no TrackInfo, artist, album and length are set to empty strings so no values from
        // the previous track remain. bitrate is cleared in both cases.
        if(trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.length = trackinfo.length;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.length = "";
        }
        this$0.bitrate = "";
        this$0.trackType = val$item.type;
        Audioplayer_1588786386_81110608d4.access$5100(this$0);
        this$0.pausedOnTrack = true;
        // Here access$5500 runs after pausedOnTrack is set.
        Audioplayer_1588786386_81110608d4.access$5500(this$0);
        this$0.showDialog(2);
    }

}
