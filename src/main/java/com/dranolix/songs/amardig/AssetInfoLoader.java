/*
 * Runs in the background through InfoTask. It points a MediaMetadataRetriever at the asset slice,
 * always closes the descriptor, and hands the four values from readTags to the listener when it
 * completes.
 */
package com.dranolix.songs.amardig;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, from the descriptor the screen opened,
 * and closes that descriptor.
 */
final class AssetInfoLoader extends InfoTask<AssetFileDescriptor, String[]> {

    private final InfoTask.Listener listener;

    AssetInfoLoader(InfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the app package: offset and length say where it lies.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } catch (RuntimeException e) {
            // A file the retriever can't read has no tags: the dialog keeps the item's own title.
        } finally {
            try {
                // Closed whether or not the retriever accepted it, so the caller never has to
                // close it.
                file.close();
            } catch (IOException ignored) {
                // The descriptor is gone either way.
            }
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // readTags' array is read at indices 0 to 3, so it must hold at least four entries.
        listener.onInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
