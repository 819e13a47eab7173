/*
 * Receives the lookup result for one AudioItem, captured at construction: a completed result goes
 * with that item to the outer player, and an error may store its message on the outer player.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786445_3bae21b10b$16 implements TrackLookup.TrackLookupListener {
	final Audioplayer_1588786445_3bae21b10b this$0;

	final AudioItem val$track;

	Audioplayer_1588786445_3bae21b10b$16(Audioplayer_1588786445_3bae21b10b this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$track = audioitem;
	}

	@Override
	public final void onLookupComplete(TrackLookupResult result) {
		// Passing val$track along with the result tells the outer player which item the result
		// belongs to.
		Audioplayer_1588786445_3bae21b10b.access$3300(this$0, val$track, result);
	}

	@Override
	public final void onLookupError(String message, int status) {
		// Keep the message only for these two failure codes.
		if (status == -3
			|| status == -1) {
			this$0.lookupErrorMessage = message;
		}
	}
}
