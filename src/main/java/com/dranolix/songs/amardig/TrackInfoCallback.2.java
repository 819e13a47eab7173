/*
 * Copies looked-up track info for one item into the activity and shows dialog 2, after removing
 * dialog 3 and cancelling the info timeout. Title and path always come from the item, and the
 * comment is always emptied.
 */
package com.dranolix.songs.amardig;

final class TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1588786505_05c98695e4 activity;
  final AudioItem item;
  TrackInfoCallback(Audioplayer_1588786505_05c98695e4 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    activity.removeDialog(3);
    Audioplayer_1588786505_05c98695e4.cancelTrackInfoTimeout(activity);
    activity.trackTitle = item.title;
    // Null info leaves artist, album and genre as empty strings rather than keeping the previous
    // track's values.
    if(info != null) {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackGenre = info.genre;
    }
    else {
       activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackPath = item.path;
    Audioplayer_1588786505_05c98695e4.updateTrackInfo(activity);
    activity.trackInfoReady = true;
    Audioplayer_1588786505_05c98695e4.refreshControls(activity);
    activity.showDialog(2);
  }
}
