/*
 * Thread-safe LRU table of cache entries, backed by an access-ordered LinkedHashMap, with load and
 * save to a tab-separated text file. Every read by key through get moves the entry to the most
 * recent end, so even status queries refresh recency; containsKey does not. Insertions past
 * capacity trigger removeEldestEntry, which deletes the evicted entry's file and reports it to the
 * delete listener. Setters create the entry on demand and fire the status listener only when a
 * value really changes.
 */
package com.dranolix.songs.amardig;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries, keyed by source URI, least recently used first. Past its capacity the least
 * recently used entry is dropped and its file deleted. The service and its background tasks use
 * one map from several threads, so every access holds the map's lock.
 *
 * On disk (a file in the app's private files) it is plain text: one entry a line, oldest first,
 * its fields separated by tabs: url, file path, status, downloaded, keepAlways, progress,
 * lastChange. Lines starting with '#' are comments.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * The "no map" sentinel, compared by identity.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final String HEADER = "# url\tpath\tstatus\tdownloaded\tkeepAlways\tprogress\tlastChange";

    /**
     * Told of every change to an entry; null for none.
     */
    CacheController.CacheStatusListener statusListener;
    /**
     * Told of each file the map deletes itself; null for none.
     */
    FileDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access rather than insertion, so the eldest
        // entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called by the map after each put. Example with capacity 2: a third put gives
                // size 3, so the eldest entry is evicted and removed, leaving 2.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item) {
        // An entry with no path has no file to delete; a file that is already gone is neither
        // deleted nor reported.
        if (item.filePath.length() > 0) {
            File file = new File(item.filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                // Read once into a local so that the null check and the call see the same
                // listener.
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(item.url, item.filePath, deleted);
                }
            }
        }
    }

    private CacheItem obtain(String fromUri) {
        // get also marks the entry as most recently used.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            // A new entry is inserted, which may evict the least recently used one.
            item = new CacheItem(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Stamps the change time and tells the status listener.
     */
    private void changed(CacheItem item) {
        // lastChange is what merge compares to decide which copy of an entry wins.
        item.lastChange = System.currentTimeMillis();
        CacheController.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(item.url, item.status);
        }
    }

    /**
     * NONE means nothing is cached for the URI, so it also clears the downloaded mark.
     */
    private static void applyStatus(CacheItem item, CacheItem.Status status) {
        item.status = status;
        if (status == CacheItem.Status.NONE) {
            item.downloaded = false;
        }
    }

    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        if (item.status != status) {
            applyStatus(item, status);
            changed(item);
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = obtain(fromUri);
        if (item.progress != progress) {
            item.progress = progress;
            changed(item);
        }
    }

    public synchronized void updateProgress(String fromUri, int progress, CacheItem.Status status) {
        CacheItem item = obtain(fromUri);
        // Both values are written and only one notification is sent, even when both changed.
        if (item.progress != progress || item.status != status) {
            item.progress = progress;
            applyStatus(item, status);
            changed(item);
        }
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = obtain(fromUri);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(item);
        }
    }

    public synchronized void setFilePath(String fromUri, String path) {
        CacheItem item = obtain(fromUri);
        // The file name is kept in step with the path as its last segment.
        if (!item.filePath.equals(path)) {
            item.filePath = path;
            item.fileName = new File(path).getName();
            changed(item);
        }
    }

    /**
     * The entry itself, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The stored entry itself is returned, so fields read from it later reflect any updates
        // made afterwards.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isDownloaded(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * Empty when the URI has no file.
     */
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    public synchronized String getFileName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public String getCacheDirectory() {
        return CacheSettings.getCacheFolder().getAbsolutePath();
    }

    /**
     * The URI's last path segment (characters unsafe in a file name replaced by '_'), after a hash
     * of the whole URI that keeps same-named tracks of different addresses apart.
     */
    public String createFilePath(String fromUri) {
        String name = fromUri;
        int end = name.length();
        if (name.indexOf('?') >= 0) {
            end = name.indexOf('?');
        }
        if (name.indexOf('#') >= 0 && name.indexOf('#') < end) {
            end = name.indexOf('#');
        }
        // With no '/' before the cut, lastIndexOf gives -1 and the segment starts at index 0.
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Adds the other map's entries; where both have one, the more recently changed wins.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's entries are copied under its own lock, and only then is this map locked.
        // The two locks are never held together, so merging two maps into each other cannot
        // deadlock.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.url);
                if (mine == null || item.lastChange > mine.lastChange) {
                    // The other map's entry object itself is stored, so both maps then share it. A
                    // put here can also evict this map's least recently used entry.
                    items.put(item.url, item);
                }
            }
        }
    }

    /**
     * Reads the named file of the app's private files; FileNotFoundException when it is absent.
     * The map has the default capacity and no listeners.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // With access order and the default capacity, a file holding more entries than that loses
        // its oldest lines while loading, and the eviction deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields, so a line whose last field is empty
                // still counts seven.
                String[] fields = line.split("\t", -1);
                if (fields.length != 7) {
                    throw new IOException("Bad cache entry in " + fileName + ": " + line);
                }
                CacheItem item = new CacheItem(fields[0]);
                try {
                    item.filePath = fields[1];
                    // An empty path means no file, and gives an empty name rather than one built
                    // from the path.
                    item.fileName = fields[1].length() > 0 ? new File(fields[1]).getName() : "";
                    item.status = CacheItem.Status.valueOf(fields[2]);
                    item.downloaded = Boolean.parseBoolean(fields[3]);
                    item.keepAlways = Boolean.parseBoolean(fields[4]);
                    item.progress = Integer.parseInt(fields[5]);
                    item.lastChange = Long.parseLong(fields[6]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache entry in " + fileName + ": " + line, e);
                }
                map.items.put(item.url, item);
            }
        } finally {
            reader.close();
        }
        return map;
    }

    /**
     * Writes the map to the named file of the app's private files, through a temporary file so
     * that a failed save leaves the previous file whole.
     */
    void save(Context context, String fileName) throws IOException {
        // The header line starts with '#', which load skips.
        StringBuilder text = new StringBuilder(HEADER).append('\n');
        // Only the text is built under the lock; the slower file writing happens after the lock is
        // released.
        synchronized (this) {
            for (CacheItem item : items.values()) {
                text.append(item.url).append('\t').append(item.filePath).append('\t').append(item.status.name())
                        .append('\t').append(item.downloaded).append('\t').append(item.keepAlways)
                        .append('\t').append(item.progress).append('\t').append(item.lastChange).append('\n');
            }
        }
        File file = context.getFileStreamPath(fileName);
        File temp = context.getFileStreamPath(fileName + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(text.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // The file is replaced only by the rename. On failure the temporary copy is removed and
        // the old file stays untouched.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
