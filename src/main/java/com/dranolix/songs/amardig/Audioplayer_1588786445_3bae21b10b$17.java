/*
 * Fills the outer player's track fields for one captured AudioItem once track info arrives, then
 * swaps dialog 3 for dialog 2. Title and description always come from the AudioItem. Only artist,
 * album and year come from the looked-up info.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786445_3bae21b10b$17 implements TrackInfoListener {
	final Audioplayer_1588786445_3bae21b10b this$0;

	final AudioItem val$audio;

	Audioplayer_1588786445_3bae21b10b$17(Audioplayer_1588786445_3bae21b10b this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$audio = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);

		Audioplayer_1588786445_3bae21b10b.access$5300(this$0);

		this$0.trackTitle = val$audio.title;
                // A null trackInfo clears artist, album and year to empty strings rather than
                // null, as the Runnable in $18 does.
                if (trackInfo != null) {
	                this$0.trackArtist = trackInfo.artist;
	                this$0.trackAlbum = trackInfo.album;
	                this$0.trackYear = trackInfo.year;
                }
                else{
                	this$0.trackArtist =  "";
                	this$0.trackAlbum =  "";
                	this$0.trackYear =  "";
                }
		this$0.trackComment = "";
		this$0.trackDescription = val$audio.description;
                Audioplayer_1588786445_3bae21b10b.access$5100(this$0);

                // The flag is set before showDialog(2), so it is already true when that dialog is
                // requested.
                this$0.showTrackInfo = true;
                Audioplayer_1588786445_3bae21b10b.access$5500(this$0);
                this$0.showDialog(2);
	}
}
