/*
 * Fills the activity's track-info fields from a TrackInfo for one AudioItem and then shows dialog
 * 2, after first removing dialog 3 and calling access$5300. The title and URL always come from the
 * item. trackInfoShown becomes true between the calls to access$5100 and access$5500.
 */
package com.dranolix.songs.amardig;

final class AudioPlayerActivity$17
    implements TrackInfoListener 
{
    final AudioPlayerActivity this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        this$0.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with the artist, album and genre set to empty
        // strings rather than null.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoGenre = trackInfo.genre;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoGenre = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoUrl = item.url;
        AudioPlayerActivity.access$5100(this$0);
        this$0.trackInfoShown = true;
        AudioPlayerActivity.access$5500(this$0);
        this$0.showDialog(2);
    }

    AudioPlayerActivity$17(AudioPlayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
