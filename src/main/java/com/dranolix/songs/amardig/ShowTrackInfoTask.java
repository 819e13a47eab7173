/*
 * Fills the activity's track fields from an AudioItem alone, with empty artist, album, genre and
 * comment. It then removes dialog 3, cancels the info timeout, refreshes controls and shows dialog
 * 2.
 */
package com.dranolix.songs.amardig;

final class ShowTrackInfoTask implements Runnable {
  final Audioplayer_1588786505_05c98695e4 activity;
  final AudioItem item;
  ShowTrackInfoTask(Audioplayer_1588786505_05c98695e4 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audioplayer_1588786505_05c98695e4.cancelTrackInfoTimeout(activity);
    Audioplayer_1588786505_05c98695e4.refreshControls(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackPath = item.path;
    Audioplayer_1588786505_05c98695e4.updateTrackInfo(activity);
    // Set only after updateTrackInfo has run on the filled fields, just before the dialog opens.
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
