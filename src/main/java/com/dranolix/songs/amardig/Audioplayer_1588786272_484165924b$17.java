/*
 * Fills the player's tag-editing fields for one item when track info arrives, then opens the tag
 * dialog. It first removes a dialog and stops the progress timeout. A null info clears artist,
 * title and album to empty strings, and the genre is always cleared.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786272_484165924b$17 implements TrackInfoListener {
	final Audioplayer_1588786272_484165924b audioplayer;
	final AudioItem item;
	Audioplayer_1588786272_484165924b$17(Audioplayer_1588786272_484165924b audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		audioplayer.removeDialog(3);
		audioplayer.stopProgressTimeout();
		audioplayer.tagUri = item.uri;
		if (info != null) {
			audioplayer.tagArtist = info.artist;
			audioplayer.tagTitle = info.title;
			audioplayer.tagAlbum = info.album;
		} else {
			audioplayer.tagArtist = "";
			audioplayer.tagTitle = "";
			audioplayer.tagAlbum = "";
		}
		audioplayer.tagGenre = "";
		audioplayer.tagFileName = item.fileName;
		// The views are refreshed after every tag field is set, and the edit flag and dialog reset
		// come before the dialog is shown.
		audioplayer.updateTagViews();
		audioplayer.editingTags = true;
		audioplayer.resetTagDialog();
		audioplayer.showDialog (2);
	}
}
