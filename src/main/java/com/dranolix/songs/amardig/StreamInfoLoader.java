/*
 * doInBackground points a MediaMetadataRetriever at the first URL and hands it to readTags.
 * onPostExecute then passes the first four returned values to the listener on completion.
 */
package com.dranolix.songs.amardig;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
final class StreamInfoLoader extends InfoTask<String, String[]> {

    private final InfoTask.Listener listener;

    StreamInfoLoader(InfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes a network address; the plain one wants a
            // local path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // A file that can't be had or read has no tags: the dialog keeps the item's own title.
        }
        // readTags runs even when setDataSource failed, so the listener is always called.
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Only the first four entries reach the listener, in array order.
        listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
