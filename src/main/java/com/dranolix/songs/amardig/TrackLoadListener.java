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
    public final void onError(String url, int errorCode) {
    	// Only a bad or missing status page keeps the URL on the activity; other errors are ignored.
    	if(errorCode == TrackLookup.ERROR_BAD_PAGE || errorCode == TrackLookup.ERROR_NO_PAGE) {
    		audio.lastBadStatusUrl = url;
    	}
    }

}
