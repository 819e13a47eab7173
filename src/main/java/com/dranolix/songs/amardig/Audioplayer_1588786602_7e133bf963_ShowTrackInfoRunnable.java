/*
 * Runnable that shows dialog 2 for an item when no details are available: it removes dialog 3,
 * stops the running info task, keeps only the item's title and path, and blanks the other text
 * fields before marking the info ready.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786602_7e133bf963_ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1588786602_7e133bf963 owner;
	final AudioItem item;
	Audioplayer_1588786602_7e133bf963_ShowTrackInfoRunnable(Audioplayer_1588786602_7e133bf963 post, AudioItem item) { owner = post; this.item = item; }
	// Runnable interface.
	@Override public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoSummary = owner.trackInfoDetails = "";
		owner.trackInfoPath = item.path;
		owner.updateTrackInfoViews();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
