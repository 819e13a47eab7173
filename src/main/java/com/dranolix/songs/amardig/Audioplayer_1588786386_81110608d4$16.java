/*
 * A TrackLookup.LoadCallback tied to one Audioplayer_1588786386_81110608d4 and one AudioItem.
 * Results go to access$3300 together with that item.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786386_81110608d4$16 implements TrackLookup.LoadCallback
{
    final Audioplayer_1588786386_81110608d4 this$0;
    final AudioItem val$item;

    Audioplayer_1588786386_81110608d4$16(Audioplayer_1588786386_81110608d4 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onLoadResult(LoadResult loadresult)
    {
        Audioplayer_1588786386_81110608d4.access$3300(this$0, val$item, loadresult);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only error codes -3 and -1 record the name in lockedTrackName; any other code is
        // ignored.
        if(i == -3 || i == -1)
        {
            this$0.lockedTrackName = s;
        }
    }
}
