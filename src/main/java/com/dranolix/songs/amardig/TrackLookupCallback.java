/*
 * Forwards lookup results for one item to the activity's static handler, and keeps status messages
 * on the activity only for two codes.
 */
package com.dranolix.songs.amardig;

final class TrackLookupCallback implements TrackLookup.TrackLookupListener {
  final Audioplayer_1588786505_05c98695e4 activity;
  final AudioItem item;
  
  TrackLookupCallback(Audioplayer_1588786505_05c98695e4 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLookupStatus(String message, int code) {
    // Any other code leaves lookupMessage as it was.
    if(code == -3 || code == -1) {
       activity.lookupMessage = message;
    }
 }
  
  @Override
  public final void onLookupResult(TrackLookupResult result) {
    Audioplayer_1588786505_05c98695e4.handleTrackLookupResult(activity, item, result);
 }
}
