/*
 * Listener that hands each lookup result for its item to the owner's onTrackLookupResult and keeps
 * some status messages on the owner.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786602_7e133bf963_TrackLookupCallback implements TrackLookup.TrackLookupListener {
	final Audioplayer_1588786602_7e133bf963 owner;
	final AudioItem item;
	Audioplayer_1588786602_7e133bf963_TrackLookupCallback(Audioplayer_1588786602_7e133bf963 post, AudioItem item) { owner = post; this.item = item; }
	@Override public final void onResult(TrackLookupResult trackLookupResult) { owner.onTrackLookupResult(item, trackLookupResult); }
	/**
	 * Only messages with status -3 or -1 are stored; all others are ignored.
	 */
	@Override public final void onMessage(String message, int status) { if (status == -3 || status == -1) owner.lookupMessage = message; }
}
