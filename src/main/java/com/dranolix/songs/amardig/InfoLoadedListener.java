/*
 * When track info arrives, closes the loading dialogs and copies the item's title and description
 * plus any looked-up artist, album and year onto the audio screen, then shows the track info
 * dialog.
 */
package com.dranolix.songs.amardig;

final class InfoLoadedListener implements InfoListener {

    InfoLoadedListener(Audio624025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final AudioItem item;
	final Audio624025 audio;

    @Override
    public final void onInfoLoaded(TrackInfo ti) {
		// 3: loading dialog, 2: track info dialog
		audio.removeDialog(3);
		audio.dismissProgressDialog();
		
		audio.trackInfoTitle = item.title;
		// A null lookup result still opens the dialog, with blank artist, album and year.
		if(ti != null) {
        	audio.trackInfoArtist = ti.artist; 
        	audio.trackInfoAlbum = ti.album; 
        	audio.trackInfoYear = ti.year; 
        	audio.trackInfoShoutcast = "";
		} else {
        	audio.trackInfoArtist = ""; 
        	audio.trackInfoAlbum = ""; 
        	audio.trackInfoYear = ""; 
        	audio.trackInfoShoutcast = ""; 
		}
		audio.trackInfoDescription = item.description;
		// The track fields are filled before the dialog is updated and shown, so the dialog
		// displays the new values.
		audio.getTrackData();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoDlg();
		audio.showDialog(2);
    }

}
