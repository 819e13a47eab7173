/*
 * Opens the tag dialog for one item with no track info. It closes the pending dialog and stops the
 * progress timeout, then sets the item's uri and filename with empty artist, title, album and
 * genre. Unlike the info listener, it resets the tag dialog before the fields are set.
 */
package com.dranolix.songs.amardig;

final class Audioplayer_1588786272_484165924b$18 implements Runnable {
	final Audioplayer_1588786272_484165924b audioplayer;
	final AudioItem item;
	Audioplayer_1588786272_484165924b$18(Audioplayer_1588786272_484165924b audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.stopProgressTimeout();
		audioplayer.resetTagDialog();
		audioplayer.tagUri = item.uri;
		audioplayer.tagArtist = "";
		audioplayer.tagTitle = "";
		audioplayer.tagAlbum = "";
		audioplayer.tagGenre = "";
		audioplayer.tagFileName = item.fileName;
		audioplayer.updateTagViews();
		audioplayer.editingTags = true;
		audioplayer.showDialog (2);
	}
}
