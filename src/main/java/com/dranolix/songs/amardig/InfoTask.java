/*
 * Gives the screen's track-info AsyncTasks a common type and a shared helper. A subclass sets a
 * MediaMetadataRetriever's data source, calls readTags, and passes the four values to a Listener;
 * readTags always releases the retriever, so it is used once per lookup.
 */
package com.dranolix.songs.amardig;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the screen's track-info lookups, so one field can hold and cancel whichever one runs.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Listener {
        /**
         * The tags read from the track; any may be null or empty (a null or empty title means the
         * caller keeps the item's own title).
         */
        void onInfoLoaded(String title, String album, String artist, String year);
    }

    /**
     * Reads title, album, artist and year with a retriever whose data source is set, then releases
     * it. A source the retriever cannot read gives no tags.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            // The array order is title, album, artist, year, matching the parameters of
            // onInfoLoaded.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            // Four nulls, which listeners read as missing tags, so the item keeps its own title.
            return new String[4];
        } finally {
            try {
                // Release runs on every path; a release that throws is swallowed so it never hides
                // the tags already read.
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // Nothing is left to free.
            }
        }
    }
}
