/*
 * Shows dialog 2 for one AudioItem with only its title and URL filled in, and clears the artist,
 * album, genre and comment to empty strings.
 */
package com.dranolix.songs.amardig;

final class AudioPlayerActivity$18
    implements Runnable 
{
    final AudioPlayerActivity this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioPlayerActivity.access$5300(this$0);
        // Unlike AudioPlayerActivity$17, this calls access$5500 before the fields are set and
        // before trackInfoShown is true.
        AudioPlayerActivity.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoGenre = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoUrl = item.url;
        AudioPlayerActivity.access$5100(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
    }

    AudioPlayerActivity$18(AudioPlayerActivity activity, AudioItem audioitem)
    {
        this$0 = activity;
        item = audioitem;
    }
}
