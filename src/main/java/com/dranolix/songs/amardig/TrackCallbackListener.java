/*
 * Forwards the track lookup result for one AudioItem to the activity through access$3300. On error
 * it records the track id on the activity, but only for response codes -3 and -1.
 */
package com.dranolix.songs.amardig;

final class TrackCallbackListener implements TrackLookup.TrackLookupListener {
	final Audioplayer_1588786197_96d5ad85bc outer;
	final AudioItem item;

	TrackCallbackListener(final Audioplayer_1588786197_96d5ad85bc activity, AudioItem item2) {
		outer = activity;
		item = item2;
	}

	@Override
	public final void onResult(final TrackLookupResult result) {
		Audioplayer_1588786197_96d5ad85bc.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String trackId, int responseCode) {
		if(responseCode == -3 || responseCode == -1) {
			outer.failedTrackId = trackId;
		}
	}
}
