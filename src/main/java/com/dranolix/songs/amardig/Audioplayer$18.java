/*
 * Closes dialog 3, stops the lookup and shows dialog 2 with only the item's title and description,
 * blanking artist, album, genre and comment.
 */
package com.dranolix.songs.amardig;

final class Audioplayer$18 implements Runnable {
	final Audioplayer outer;
	final AudioItem item;

	Audioplayer$18(final Audioplayer audioplayer,
			final AudioItem item2) {
		this.outer = audioplayer;
		this.item = item2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer.stopTrackLookup(outer);
		Audioplayer.resetTrackInfoDialog(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer.updateTrackInfoView(outer);
		// The info is marked loaded even though no lookup data was used.
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
