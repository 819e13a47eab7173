/*
 * Runnable that removes dialog 3 and sets the track title and details from one AudioItem with an
 * empty artist, album, genre and comment, then marks trackInfoReady and shows dialog 2.
 */
package com.dranolix.songs.amardig;

final class TrackUpdateTask implements Runnable {
	final Audioplayer_1588786197_96d5ad85bc outer;
	final AudioItem item;

	TrackUpdateTask(final Audioplayer_1588786197_96d5ad85bc activity, AudioItem item2) {
		outer = activity;
		item = item2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1588786197_96d5ad85bc.access$5300(outer);
		// Unlike TrackInfoCallback, access$5500 runs here before the fields are filled.
		Audioplayer_1588786197_96d5ad85bc.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDetails = item.details;
		Audioplayer_1588786197_96d5ad85bc.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
