/*
 * Keeps the tracks of one playlist with a current index, moves that index under the shuffle and
 * repeat modes, and compares playlists by track set, order and position. PlaylistExpander builds a
 * Playlist from parallel resource arrays, expanding .m3u entries into tracks; PlaylistLoader
 * writes a Playlist to a private JSON file and reads it back. Both helpers can be stopped from
 * another thread through volatile flags. Track-set strings used by isSameAs are kept in a static
 * weak map until clearCache.
 */
package com.dranolix.songs.amardig;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An ordered list of tracks with a current index and the shuffle and repeat modes that move through it.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is a next asked for by the user; COMPLETED is the end of a track.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public enum ExpandMode {
        AUTOMATIC, MANUAL
    }

    public String id;
    public String name;
    /**
     * Asset sub-folder of the playlist's asset tracks; null or empty for none.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String sharedFile;
    public String sharedDescription;
    public String sharedTitle;
    public String sharedType;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    /**
     * Sorted track URLs of each playlist compared by isSameAs, kept until clearCache.
     */
    private static final Map<Playlist, String> trackSets = new WeakHashMap<>();

    /**
     * Synchronized because the WeakHashMap is not thread-safe. Example: tracks (URL, "b") and
     * (ASSET, "a") give "[ASSET a, URL b]"; duplicates stay in the list, so two copies of a track
     * differ from one.
     */
    private static synchronized String trackSet(Playlist playlist) {
        String set = trackSets.get(playlist);
        if (set == null) {
            List<String> urls = new ArrayList<>();
            for (AudioItem item : playlist.items) {
                urls.add(item.source + " " + item.url);
            }
            Collections.sort(urls);
            set = urls.toString();
            trackSets.put(playlist, set);
        }
        return set;
    }

    public static synchronized void clearCache() {
        trackSets.clear();
    }

    public int size() {
        return items.size();
    }

    /**
     * True when both hold the same set of tracks, in any order.
     */
    public boolean isSameAs(Playlist other) {
        // The identity check skips building any set string when both sides are the same object.
        return other != null && (other == this || trackSet(this).equals(trackSet(other)));
    }

    public boolean isSameOrder(Playlist other) {
        // Differing sizes fail at once; otherwise tracks are compared position by position with
        // AudioItem.matches.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same playlist, in the same order, at the same track.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Two distinct playlists match only with equal non-null ids, so playlists without an id
        // match only themselves.
        return playlist == this || (id != null && id.equals(playlist.id) && isSameOrder(playlist)
                && currentIndex == playlist.currentIndex);
    }

    /**
     * Reorders the tracks; the current track stays current at its new place.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current item is found again with List.indexOf; with no current track the index
            // stays -1.
            currentIndex = items.indexOf(current);
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any int is accepted; an invalid index just makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Compares by identity, unlike List.indexOf, so an equal but distinct item is not found.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        // A null url ends the loop at once and gives -1.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        String url = getUrl(index);
        // A track with an empty or missing url counts as not playable.
        return url != null && url.length() > 0;
    }

    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (!items.isEmpty()) {
            // At the first track, or with no current track, ALL_TRACKS wraps to the last one and
            // other modes stay at 0; e.g. 5 tracks at index 0 go to 4 or 0. ONE_TRACK has no
            // effect here.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves to the track that plays next. Returns false, leaving the index, when playback ends: a
     * track completed at the end of the list with repeat off, or an empty list.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when a track ends; a manual next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track (-1) this moves to the first track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the end of the list a manual next wraps to the first track even with repeat off; e.g.
        // 3 tracks at index 2 with OFF: MANUAL gives 0 and true, COMPLETED gives false and stays
        // at 2.
        if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * True when an entry of the resource playlist is itself a playlist, which must be expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayId);
        String[] files = res.getStringArray(trackFilesArrayId);
        // Stops at the shorter array; a "playlist" entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    private static AudioItem.Source sourceOf(String type) {
        if ("live".equals(type)) {
            return AudioItem.Source.LIVE;
        }
        // Any other type, "playlist" included, maps to ASSET; expand calls this only for
        // non-playlist entries.
        return "url".equals(type) ? AudioItem.Source.URL : AudioItem.Source.ASSET;
    }

    /**
     * "Audio624025/playlist_0" keeps its assets in the folder "Audio624025".
     */
    private static String folderOf(String id) {
        // The slash must come after the first character, so an id with no slash or a leading slash
        // gives no folder.
        return id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
    }

    /**
     * Builds a playlist from the parallel track arrays, replacing each "playlist" entry (an .m3u asset
     * or URL) by its tracks. expand may run on a worker thread while cancel is called from another.
     */
    public static class PlaylistExpander {
        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String owner;
        public String sharedFile;
        public String sharedDescription;
        public String sharedTitle;
        public String sharedType;

        private final Context context;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean inProgress;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            this.context = context;
            // This expander has no name, and no key until one is assigned, so its folder is empty.
            this.name = null;
        }

        public PlaylistExpander(String id, String name) {
            this.context = App.getContext();
            this.key = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            inProgress = true;
            // types needs an entry for every file; titles and descriptions may be shorter and
            // default to empty. Cancellation is checked before each entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                if ("playlist".equals(types[i])) {
                    try {
                        // Tracks of an .m3u take its description and are inserted in place,
                        // keeping the order of the arrays.
                        readM3u(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Later entries are still read, but build will return null.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(title, description, files[i], sourceOf(types[i])));
                }
            }
            inProgress = false;
            return this;
        }

        /**
         * "#EXTINF:123,Title" names the entry on the next line. Entries without a scheme are
         * relative to the .m3u: asset files beside it, or addresses resolved against its URL.
         */
        private void readM3u(String file, String description) throws IOException {
            // A "://" in the name marks a remote list; anything else is an asset.
            boolean remote = file.contains("://");
            String folder = folderOf(key);
            InputStream in = remote ? new URL(file).openStream()
                    : context.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Takes the text after the first comma, e.g. "#EXTINF:123,My Song" gives
                        // "My Song"; with no comma the title is null and the line itself is used.
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line in a remote list is resolved against the list's URL, so
                        // "b.mp3" in a list at .../a/list.m3u becomes .../a/b.mp3.
                        String url = remote && !line.contains("://") ? new URL(new URL(file), line).toString() : line;
                        AudioItem.Source source = remote || line.contains("://") ? AudioItem.Source.URL : AudioItem.Source.ASSET;
                        items.add(new AudioItem(title != null ? title : line, description, url, source));
                        // Reset so an #EXTINF names only the one entry that follows it.
                        title = null;
                    }
                }
            } finally {
                // Closing the reader also closes the underlying asset or network stream.
                reader.close();
            }
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isInProgress() {
            return inProgress;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // A cancelled or failed expansion drops any tracks it read, so a caller never gets a
            // partial playlist.
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.name = name;
            playlist.folder = folderOf(key);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.sharedFile = sharedFile;
            playlist.sharedDescription = sharedDescription;
            playlist.sharedTitle = sharedTitle;
            playlist.sharedType = sharedType;
            playlist.items.addAll(items);
            // Shuffled at build time while the index is still -1, so no track is current
            // afterwards.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file (JSON) in the app's private files. Setting state to
     * INTERRUPTED from another thread cancels a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, STARTED, IN_PROGRESS, DONE, FAILED, INTERRUPTED
        }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file was saved, in epoch milliseconds.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void moveTo(LoaderState newState) {
            // INTERRUPTED, once set from another thread, is never overwritten, so later steps
            // cannot hide a cancel.
            if (state != LoaderState.INTERRUPTED) {
                state = newState;
            }
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isInProgress() {
            return state == LoaderState.IN_PROGRESS;
        }

        public boolean isCancelled() {
            return state == LoaderState.INTERRUPTED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
         * that is not a playlist leaves the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            moveTo(LoaderState.STARTED);
            // A missing file throws here, leaving the state STARTED.
            InputStream in = context.openFileInput(filename);
            moveTo(LoaderState.IN_PROGRESS);
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                // A cancel stops reading; the partial text then usually fails to parse, and the
                // FAILED step is ignored, so the state stays INTERRUPTED.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            try {
                json = new JSONObject(text.toString());
                // getLong throws when the key is missing, so a file without a timestamp also ends
                // FAILED.
                timestamp = json.getLong("timestamp");
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * Needs a successful open first, since it reads the JSON that open parsed. Neither the
         * current index nor playerState is stored, so the result starts at index -1 and Stopped.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // Keys left out when saving come back as null through optString's default.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                result.sharedFile = json.optString("sharedFile", null);
                result.sharedDescription = json.optString("sharedDescription", null);
                result.sharedTitle = json.optString("sharedTitle", null);
                result.sharedType = json.optString("sharedType", null);
                // valueOf throws IllegalArgumentException for an unknown name; like a missing url
                // or source it becomes an IOException.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                            o.getString("url"), AudioItem.Source.valueOf(o.getString("source")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    result.items.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Saving goes straight to IN_PROGRESS, skipping STARTED.
            moveTo(LoaderState.IN_PROGRESS);
            try {
                JSONObject o = new JSONObject();
                // The save time is what open later reads back into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                // Android's JSONObject.put with a null value removes the key, so null fields are
                // left out of the file.
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("sharedFile", playlist.sharedFile);
                o.put("sharedDescription", playlist.sharedDescription);
                o.put("sharedTitle", playlist.sharedTitle);
                o.put("sharedType", playlist.sharedType);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("url", item.url);
                    i.put("album", item.album);
                    i.put("artist", item.artist);
                    i.put("year", item.year);
                    // Stored by enum name, which is what valueOf in readPlaylist expects.
                    i.put("source", item.source.name());
                    array.put(i);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                // Marks the loader failed and still throws, so the caller sees the failure both
                // ways.
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            }
        }
    }
}
