/*
 * Sets the same track fields as the TrackInfoListener path, but with no track info: the name and
 * type come from the item and the other fields are cleared. It ends by showing dialog 2.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786386_81110608d4$18 implements Runnable
{
    final Audioplayer_1588786386_81110608d4 this$0;
    final AudioItem val$item;

    Audioplayer_1588786386_81110608d4$18(Audioplayer_1588786386_81110608d4 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1588786386_81110608d4.access$5300(this$0);
        // Unlike the listener path, access$5500 runs here before the fields are set and before
        // pausedOnTrack is true.
        Audioplayer_1588786386_81110608d4.access$5500(this$0);
        this$0.trackName = val$item.name;
        this$0.artist = "";
        this$0.album = "";
        this$0.length = "";
        this$0.bitrate = "";
        this$0.trackType = val$item.type;
        Audioplayer_1588786386_81110608d4.access$5100(this$0);
        this$0.pausedOnTrack = true;
        this$0.showDialog(2);
    }

}
