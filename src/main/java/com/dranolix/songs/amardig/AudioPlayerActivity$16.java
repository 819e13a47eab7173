/*
 * Handles the result of a track lookup for one AudioItem. A completed result goes to
 * AudioPlayerActivity.access$3300 together with the item, while an error may only store its
 * message on the activity.
 */
package com.dranolix.songs.amardig;

final class AudioPlayerActivity$16
    implements TrackLookup.TrackLookupListener 
{
    final AudioPlayerActivity this$0;
    final AudioItem item;

    @Override
    public final void onLookupError(String errorMsg, int errorNum)
    {
        // Only error codes -3 and -1 store the message in trackLookupError; any other code is
        // ignored, and the previous value stays.
        if(errorNum == -3 || errorNum == -1)
        {
            this$0.trackLookupError = errorMsg;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onLookupComplete(TrackLookupResult trackLookupResult)
    {
        AudioPlayerActivity.access$3300(this$0, item, trackLookupResult);
    }

    AudioPlayerActivity$16(AudioPlayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
