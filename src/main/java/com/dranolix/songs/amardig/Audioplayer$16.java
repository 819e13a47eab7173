/*
 * Relays a track lookup's outcome to the player for the captured item: results go to the player's
 * display routine, and two error codes save the page URL.
 */
package com.dranolix.songs.amardig;

final class Audioplayer$16 implements TrackLookup.LoadCallback {
	Audioplayer$16(final Audioplayer audioplayer,
			final AudioItem audioItem) {
		this.outer = audioplayer;
		this.item = audioItem;
	}

	final Audioplayer outer;
	final AudioItem item;

	@Override
	public final void onError(final String pageUrl, final int errorCode) {
		// Any other error code leaves pageUrl unchanged.
		if (errorCode == -3 || errorCode == -1) {
			outer.pageUrl = pageUrl;
		}
	}

	@Override
	public final void onLoaded(final TrackLookupResult result) {
		Audioplayer.showTrackLookupResult(outer, item, result);
	}
}
