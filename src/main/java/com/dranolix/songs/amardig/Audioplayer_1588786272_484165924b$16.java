/*
 * Receives the result of a track lookup for one audio item on behalf of the player. A finished
 * lookup passes the item and the result to the player's fetchTrackInfo. A failed lookup stores its
 * code in trackLookupError only for reason -1 or -3; other reasons are dropped.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786272_484165924b$16 implements TrackLookup.TrackLookupListener {
	final Audioplayer_1588786272_484165924b audioplayer;
	final AudioItem item;
	Audioplayer_1588786272_484165924b$16(Audioplayer_1588786272_484165924b audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	@Override
	public final void onTrackLookupFinished(TrackLookupResult result) {
		audioplayer.fetchTrackInfo(item, result);
	}
	@Override
	public final void onTrackLookupFailed(String code, int reason) {
		if (reason == -3 || reason == -1) {
			audioplayer.trackLookupError = code;
		}
	}
}
