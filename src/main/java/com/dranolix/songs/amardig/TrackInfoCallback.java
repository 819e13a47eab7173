/*
 * Fills the activity's track fields from one AudioItem and a TrackInfo result, then shows dialog 2
 * after removing dialog 3. A null result leaves artist, album and genre empty, and the comment is
 * cleared in both cases.
 */
package com.dranolix.songs.amardig;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1588786197_96d5ad85bc outer;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1588786197_96d5ad85bc activity, AudioItem item2) {
		outer = activity;
		item = item2;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1588786197_96d5ad85bc.access$5300(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackDetails = item.details;
		Audioplayer_1588786197_96d5ad85bc.access$5100(outer);
		// trackInfoReady is set only after every field has been filled.
		outer.trackInfoReady = true;
		Audioplayer_1588786197_96d5ad85bc.access$5500(outer);
		outer.showDialog(2);
	}
}
