/*
 * Checks AudioCacheMap on its own and AudioCacheService as Robolectric builds it. Every status
 * change is stamped and reported, and merging keeps the entry with the later lastChange. Going
 * past capacity evicts the least recently used entry and deletes its file through the eviction
 * callback. Downloading an item whose file is present starts no job unless a flag asks for one,
 * and broadcasts tagged for another cache file are ignored. Each test builds a new service after
 * setUp clears the static map registration and the broadcast manager singleton.
 */
package com.dranolix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: the rules of the cache map and of the cache service that keeps it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * A loopback address on port 1, used as a map key and as the source named in started intents,
     * which Robolectric records but never runs.
     */
    private static final String URL = "http://127.0.0.1:1/song.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    private AudioCacheService service;

    @Before
    public void setUp() {
        // Both outlive a test: services of earlier tests must not hear this test's broadcasts.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Built after both resets, so the service starts against the cleared registration and a
        // fresh broadcast manager.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void everyChangeIsStampedAndReported() {
        // Records listener calls in order as "uri STATUS", so the assertion below checks both how
        // many calls there were and their sequence.
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (uri, status) -> told.add(uri + " " + status);
        // Taken before the first change, so a wall-clock stamp must be at or after it.
        long before = System.currentTimeMillis();

        map.setStatus(URL, CacheItem.Status.QUEUED);
        assertTrue(map.getItem(URL).lastChange >= before);
        // Setting the same status again is still reported: the expected list holds QUEUED twice,
        // so the listener fires on every call, not only on a change.
        map.setStatus(URL, CacheItem.Status.QUEUED);
        // setDownloaded makes no listener call, since nothing appears between the second QUEUED
        // and PAUSED.
        map.setDownloaded(URL, true);
        // Stores position 1000 and reports PAUSED once.
        map.updateProgress(URL, 1000, CacheItem.Status.PAUSED);
        // NONE means nothing is cached any more.
        map.setStatus(URL, CacheItem.Status.NONE);

        assertFalse(map.isDownloaded(URL));
        assertEquals(Arrays.asList(URL + " QUEUED", URL + " QUEUED", URL + " PAUSED", URL + " NONE"), told);
        // An unknown URI reads as NONE without being added, as the contains check next confirms.
        assertEquals(CacheItem.Status.NONE, map.getStatus("http://127.0.0.1:1/other.mp3"));
        assertFalse(map.contains("http://127.0.0.1:1/other.mp3"));
    }

    @Test
    public void mergeKeepsTheNewerEntryAndEvictionDeletesTheFile() throws Exception {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        mine.setProgress("a", 1);
        mine.setProgress("b", 1);
        theirs.setProgress("a", 2);
        theirs.setProgress("b", 2);
        theirs.setProgress("c", 2);
        // The stamps are set by hand so the merge's choice does not depend on clock resolution: a
        // is newer in theirs (200 > 100), b is newer in mine.
        mine.getItem("a").lastChange = 100;
        theirs.getItem("a").lastChange = 200;
        mine.getItem("b").lastChange = 200;
        theirs.getItem("b").lastChange = 100;
        // Worked through: a takes theirs' progress 2, b keeps mine's 1, and c, present only in
        // theirs, is copied in with 2.
        mine.merge(theirs);
        assertEquals(2, mine.getItem("a").progress);
        assertEquals(1, mine.getItem("b").progress);
        assertEquals(2, mine.getItem("c").progress);

        // Past its capacity the least recently used entry goes, with its file.
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback gets the uri, its file path and whether the delete succeeded.
        AudioCacheMap small = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + path + " " + ok));
        File file = File.createTempFile("cached", ".mp3");
        small.setFilePath("a", file.getPath());
        small.setStatus("b", CacheItem.Status.QUEUED);
        // Reading a makes it the most recently used, so adding c evicts b, not a.
        small.getItem("a");
        small.setStatus("c", CacheItem.Status.QUEUED);
        assertTrue(small.contains("a"));
        assertFalse(small.contains("b"));
        // Order is now a then c, so d evicts a; b had no file and made no callback call, which is
        // why the list holds only a's entry.
        small.setStatus("d", CacheItem.Status.QUEUED);
        assertFalse(small.contains("a"));
        assertFalse(file.exists());
        assertEquals(Collections.singletonList("a " + file.getPath() + " true"), deleted);
    }

    @Test
    public void downloadOfAnItemAlreadyInTheCacheStartsNoDownloadUnlessItsFileIsGone() throws Exception {
        // Switching files starts AudioCacheLoader, which is never run here, so the map is filled
        // by hand below.
        service.switchFile("audio_cache.dat");
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // createFilePath only names the file; its folder and a three-byte file are created here so
        // the item's file is really present.
        String path = map.createFilePath(URL);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3});
        map.setFilePath(URL, path);
        map.setDownloaded(URL, true);

        // With both flags false, an item that is downloaded and has its file only becomes READY,
        // and no foreground notification is shown (id 0).
        assertTrue(service.download(URL, false, false, null));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(URL).status);
        // The loader intent was already taken off the queue at the first assertion, so null here
        // means this call started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, shadowOf(service).getLastForegroundNotificationId());

        // With the second argument true the same call queues a fresh download into the existing
        // path despite the file being there.
        assertTrue(service.download(URL, true, false, null));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(URL).status);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(path, download.getStringExtra("com.dranolix.songs.amardig.extra.TO_PATH"));
    }

    @Test
    public void staleBroadcastsAreIgnored() {
        service.switchFile("audio_cache.dat");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        List<String> heard = new ArrayList<>();
        // Catches the service's SAVED and DOWNLOADING broadcasts; the test passes only if neither
        // input below makes the service send one.
        IntentFilter filter = new IntentFilter("com.dranolix.songs.amardig.AudioCache.broadcast.SAVED");
        filter.addAction("com.dranolix.songs.amardig.AudioCache.broadcast.DOWNLOADING");
        // An intent sent with a category matches only filters that list it, so the DEFAULT
        // category is added here as in the other receivers.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);

        // A download tagged with another cache file, for a track this map does not hold.
        broadcasts.sendBroadcast(new Intent("com.dranolix.songs.amardig.FileDownloader.broadcast.DOWNLOADING")
                .putExtra("com.dranolix.songs.amardig.extra.FROM_URI", URL)
                .putExtra("com.dranolix.songs.amardig.extra.AUDIO_CACHE_FILENAME", "old_cache.dat"));
        // A save result for a file that is not being saved.
        broadcasts.sendBroadcast(new Intent("com.dranolix.songs.amardig.AudioCacheSaver.broadcast.SAVED")
                .putExtra("com.dranolix.songs.amardig.extra.FILENAME", "old_cache.dat"));
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so idling it runs
        // every receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The DOWNLOADING for an untracked URI under another file name created no entry.
        assertFalse(service.containsItem(URL));
        assertTrue(heard.isEmpty());
    }
}
