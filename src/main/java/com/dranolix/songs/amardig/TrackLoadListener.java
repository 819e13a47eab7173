package com.dranolix.songs.amardig;

final class TrackLoadListener implements TrackLookup.LoadCallback {

    TrackLoadListener(Audio624025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final AudioItem item;
	final Audio624025 audio;

    @Override
    public final void onLoaded(TrackLookupResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
    	// Only error codes -3 and -1 keep the HTML on the activity; other errors are ignored.
    	if(errorCode == -3 || errorCode == -1) {
    		audio.lastBadHtml = html;
    	}
    }

}
