/*
 * Shows the same track dialog as $17 when no looked-up info is used: title and description come
 * from the captured AudioItem, and every other track field is blanked.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786445_3bae21b10b$18 implements Runnable {
	final Audioplayer_1588786445_3bae21b10b this$0;

	final AudioItem val$audio;

	Audioplayer_1588786445_3bae21b10b$18(Audioplayer_1588786445_3bae21b10b this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$audio = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1588786445_3bae21b10b.access$5300(this$0);
		// Unlike in $17, access$5500 runs here before the fields are filled and before
		// showTrackInfo is set.
		Audioplayer_1588786445_3bae21b10b.access$5500(this$0);
		this$0.trackTitle = val$audio.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$audio.description;
                Audioplayer_1588786445_3bae21b10b.access$5100(this$0);
                this$0.showTrackInfo = true;
                this$0.showDialog(2);
	}
}
