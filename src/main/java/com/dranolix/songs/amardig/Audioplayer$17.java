/*
 * Fills the player's track fields when track info arrives, then shows dialog 2.
 */
package com.dranolix.songs.amardig;

final class Audioplayer$17 implements TrackInfoListener {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer$17(final Audioplayer audioplayer,
			final AudioItem item2) {
		this.outer = audioplayer;
		this.item = item2;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer.stopTrackLookup(outer);
		outer.trackTitle = item.title;
		// A null trackInfo blanks artist, album and genre so values from an earlier track don't
		// remain.
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// Comment is cleared in both cases; title and description always come from the item.
		outer.trackComment = "";
		outer.trackDescription = item.description;

		Audioplayer.updateTrackInfoView(outer);
		// The flag is set after the view refresh and before dialog 2 opens.
		outer.trackInfoLoaded = true;
		Audioplayer.resetTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
