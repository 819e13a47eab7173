/*
 * Opens the track info dialog for an item without any lookup data: it closes the loading dialogs
 * and shows only the item's own title and description.
 */
package com.dranolix.songs.amardig;

final class ShowTrackRunnable implements Runnable {

    ShowTrackRunnable(Audio624025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final AudioItem item;
	final Audio624025 audio;

    @Override
    public final void run() {
		// 3: loading dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.dismissProgressDialog();
		audio.updateTrackInfoDlg();
		// The other fields are blanked so that nothing carries over from the previously shown
		// track.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = ""; 
		audio.trackInfoAlbum = ""; 
		audio.trackInfoYear = ""; 
		audio.trackInfoShoutcast = ""; 
		audio.trackInfoDescription = item.description;
		audio.getTrackData();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }

}
