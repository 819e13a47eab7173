/*
 * Listener that, once track info for an item arrives, removes dialog 3, stops the info task,
 * copies artist, album and summary into the owner, and shows dialog 2.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786602_7e133bf963_TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1588786602_7e133bf963 owner;
	final AudioItem item;
	Audioplayer_1588786602_7e133bf963_TrackInfoCallback(Audioplayer_1588786602_7e133bf963 post, AudioItem item) { owner = post; this.item = item; }
	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and summary left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoSummary = trackInfo.summary;
		} else {
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoSummary = "";
		}
		owner.trackInfoDetails = "";
		owner.trackInfoPath = item.path;
		owner.updateTrackInfoViews();
		owner.trackInfoReady = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
