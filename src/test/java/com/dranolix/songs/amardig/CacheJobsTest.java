/*
 * Exercises the download cache end to end from the row context menu of Audio624025. A StubServer
 * serves files from a temp folder, and start saves a playlist of its URLs before launching the
 * screen. choose feeds menu items whose group picks the action and whose id picks the row.
 * ScreenHost runs services and background work only when asked, so serveUntil keeps calling
 * host.serve until a condition holds or ten seconds pass. Tests then read the item status, the
 * file on disk, progress broadcasts, the saved audio_cache.dat text and the AudioCacheService
 * notification.
 */
package com.dranolix.songs.amardig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.dranolix.songs.amardig.stub.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** Issue 7: the download cache, used through the screen's row context menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

    /**
     * Tests compare the downloaded file and the reported byte counts against this array.
     */
    private static final byte[] SONG = "ID3 a short placeholder song".getBytes(StandardCharsets.UTF_8);
    /**
     * Prefix of the intent extra keys read below, for example EXTRA + "PROGRESS_BYTES".
     */
    private static final String EXTRA = "com.dranolix.songs.amardig.extra.";

    private StubServer server;
    private ScreenHost host;
    private ActivityController<Audio624025> controller;
    private Audio624025 screen;
    private CacheController cache;
    private String[] urls;

    @Before
    public void setUp() throws Exception {
        // A new temp folder for each test holds song.mp3, which the server answers for the path
        // /song.mp3.
        File folder = Files.createTempDirectory("songs").toFile();
        Files.write(new File(folder, "song.mp3").toPath(), SONG);
        server = new StubServer(folder);
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // Stops the server that setUp started for this test.
        server.stop();
    }

    /** Starts the screen on a saved playlist of remote tracks (paths on the stand-in server), which the playlist manager loads. */
    private void start(String... paths) throws Exception {
        // Each path becomes a full URL on the server's base URL, and every track gets the type
        // url.
        urls = new String[paths.length];
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = server.getBaseUrl() + paths[i];
            types[i] = "url";
        }
        // The same URL array fills the first three columns, so each track's title is its URL.
        Playlist playlist = new Playlist.PlaylistExpander("Audio624025/playlist_0", "Audio624025")
                .expand(urls, urls, urls, types).build();
        // Written before host.start so the playlist is already on disk when the screen starts.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio624025_playlist.json");
        controller = host.start(Audio624025.class, new Intent(host.app, Audio624025.class));
        screen = controller.get();
        cache = screen.getCacheController();
    }

    /**
     * Groups as used in these tests: 11 download and play, 12 download, 13 cancel, 18 rewind, 19
     * delete; the item id is the row index, and the screen must report the item as handled.
     */
    private void choose(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** Does the host's part (main looper, started services, background tasks) until done. */
    private void serveUntil(BooleanSupplier done) throws InterruptedException {
        // A ten-second deadline: if the condition never holds, the assertion fails with "timed
        // out" instead of hanging the build.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.serve();
            // The short sleep gives downloader and loader threads time to progress between serve
            // passes.
            Thread.sleep(10);
        }
    }

    private CacheItem.Status status(int index) {
        // Reads the live item, so each poll in serveUntil sees the latest status.
        return cache.getCacheItem(urls[index]).status;
    }

    /**
     * Downloads one row and waits until the cache marks it downloaded; tests that need the file on
     * disk start from this.
     */
    private void download(int index) throws InterruptedException {
        choose(12, index);
        serveUntil(() -> cache.isDownloaded(urls[index]));
    }

    @Test
    public void downloadFetchesTheTrackWithProgressAndSavesTheMap() throws Exception {
        start("/song.mp3");
        List<Intent> progress = new ArrayList<>();
        IntentFilter progressFilter = new IntentFilter("com.dranolix.songs.amardig.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent);
            }
        }, progressFilter);
        AudioCacheService service = host.service(AudioCacheService.class);
        File saved = host.app.getFileStreamPath("audio_cache.dat");

        choose(12, 0);
        // The foreground notification shows as soon as the job is chosen, before any serving.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Both the flag and the map file are awaited because the file is written separately from
        // the flag.
        serveUntil(() -> cache.isDownloaded(urls[0]) && saved.exists());

        String path = cache.getFilePath(urls[0]);
        assertEquals(CacheItem.Status.DOWNLOADED, status(0));
        // The file sits under the cache directory and holds exactly the served bytes.
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // Only the final progress broadcast is checked; its done and total byte counts both equal
        // the song's length.
        Intent last = progress.get(progress.size() - 1);
        assertEquals(SONG.length, last.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, last.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        // The last download ended: the notification is gone and the map is in its file.
        assertTrue(shadowOf(service).isForegroundStopped());
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // A saved line is tab-separated as uri, file path, status, downloaded flag, then more
        // fields; the match stops after the flag.
        assertTrue(text, text.contains(urls[0] + "\t" + path + "\tDOWNLOADED\ttrue\t"));
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentOnceDownloaded() throws Exception {
        start("/song.mp3");
        // Group 11 queues a download and play; the one FileDownloader intent is delivered by hand
        // and the looper idled, so the play intent must follow from that single delivery.
        choose(11, 0);
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        host.deliver(download);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(cache.isDownloaded(urls[0]));
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals("com.dranolix.songs.amardig.audio.action.PLAY", play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        // The play intent names row 0 as its track.
        assertEquals(0, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
    }

    private String rowStatus(int index) {
        // Serving first lets pending status updates reach the row before its text is read.
        host.serve();
        return ((TextView) ScreenHost.row(screen, index).findViewById(R.id.row_status)).getText().toString();
    }

    @Test
    public void aFinishedDownloadShowsInTheRowAtOnce() throws Exception {
        start("/song.mp3");
        download(0);
        // Only rowStatus's single serve runs after the wait, so the row must change when the
        // download ends without any later refresh.
        assertEquals(screen.getString(R.string.row_downloaded), rowStatus(0));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        start(StubServer.STREAM_PATH);
        choose(12, 0);
        // The downloader runs on its own worker thread, as on a device, so the cancel reaches it mid-way.
        Intent download = shadowOf(host.app).getNextStartedService();
        // Built directly rather than served by the host, so the test holds the instance and can
        // later pass it the cancel as start id 2.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        downloader.onStartCommand(download, 0, 1);
        String path = cache.getFilePath(urls[0]);
        File part = new File(path + ".part");
        // Bytes go to path + ".part" while the transfer runs, so a non-empty part file shows the
        // download is under way.
        serveUntil(() -> status(0) == CacheItem.Status.DOWNLOADING && part.length() > 0);

        choose(13, 0);
        // Group 13 sends a CANCEL action to FileDownloader.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.dranolix.songs.amardig.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Once CANCELLED, neither the part file nor the final file may remain, and the
        // notification must be gone.
        serveUntil(() -> status(0) == CacheItem.Status.CANCELLED);

        assertFalse(new File(path).exists());
        assertFalse(part.exists());
        assertFalse(cache.isDownloaded(urls[0]));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        start("/song.mp3");
        download(0);
        String path = cache.getFilePath(urls[0]);

        // The file is on this device: deleting it needs no network.
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(19, 0);
        serveUntil(() -> !cache.isDownloaded(urls[0]));
        assertFalse(new File(path).exists());
        // After a delete the item stays in the map as READY, unlike an item whose file vanished,
        // which becomes NONE.
        assertEquals(CacheItem.Status.READY, status(0));
    }

    @Test
    public void rewindResetsTheStoredPosition() throws Exception {
        start("/song.mp3");
        // The position AudioService stored when the track was paused.
        cache.updateProgress(urls[0], 42000, CacheItem.Status.PAUSED);

        // Group 18 rewinds: the stored 42000 becomes 0 at once, with no serving.
        choose(18, 0);
        assertEquals(0, cache.getCacheItem(urls[0]).progress);
    }

    @Test
    public void offlineDownloadIsRefusedAndAMissingFileIsUnmarkedOnTheNextStart() throws Exception {
        start("/song.mp3");
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the second half.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        choose(12, 0);
        // Offline, nothing is started, no item is added and no notification is shown.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertFalse(cache.containsItem(urls[0]));
        assertEquals(0, shadowOf(host.service(AudioCacheService.class)).getLastForegroundNotificationId());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        download(0);
        assertTrue(new File(cache.getFilePath(urls[0])).delete());
        // Stop then restart takes the screen through its restart path, which finds the file
        // missing.
        controller.stop();
        controller.restart();
        serveUntil(() -> !cache.isDownloaded(urls[0]));
        // The item whose file vanished goes back to NONE.
        assertEquals(CacheItem.Status.NONE, status(0));
    }

    @Test
    public void aColdStartUnmarksADownloadWhoseFileIsGone() throws Exception {
        start("/song.mp3");
        File saved = host.app.getFileStreamPath("audio_cache.dat");
        choose(12, 0);
        serveUntil(() -> cache.isDownloaded(urls[0]) && saved.exists());
        controller.pause().stop().destroy();
        assertTrue(new File(cache.getFilePath(urls[0])).delete());

        // A new process: an empty cache registry, with the cache and playlist files on disk.
        host = new ScreenHost();
        screen = host.startScreen();
        cache = screen.getCacheController();
        // The loader fills the new map in the background, so the wait covers the entry's arrival
        // before its status is read.
        serveUntil(() -> cache.containsItem(urls[0]) && status(0) == CacheItem.Status.NONE);
        // A NONE item shows an empty status in its row.
        assertEquals("", rowStatus(0));
    }

    @Test
    public void theCacheFileIsLoadedAndTheScreenFileMergedAndDeletedOnStart() throws Exception {
        String a = server.getBaseUrl() + "/a.mp3";
        String b = server.getBaseUrl() + "/b.mp3";
        // Fields in order: uri, an empty file path, status, downloaded false, true (read back as
        // keepAlways), 1500 (read back as progress), and a last field.
        Files.write(host.app.getFileStreamPath("audio_cache.dat").toPath(),
                (a + "\t\tSTOPPED\tfalse\ttrue\t1500\t100\n").getBytes(StandardCharsets.UTF_8));
        File screenFile = host.app.getFileStreamPath("Audio624025_cache.dat");
        // The screen's own cache file holds b as PAUSED at 2500.
        Files.write(screenFile.toPath(), (b + "\t\tPAUSED\tfalse\tfalse\t2500\t200\n").getBytes(StandardCharsets.UTF_8));

        start("/a.mp3", "/b.mp3");
        // Done once b has merged in and the screen's file has been deleted.
        serveUntil(() -> cache.containsItem(b) && !screenFile.exists());
        assertEquals(1500, cache.getCacheItem(a).progress);
        assertTrue(cache.getCacheItem(a).keepAlways);
        assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem(b).status);
        assertEquals(2500, cache.getCacheItem(b).progress);
    }

    @Test
    public void refusedAndFailedDownloadsEndInErrorWithoutAFile() throws Exception {
        // The status page is text/html, which the cache does not accept; the other file does not exist.
        start("/7.html", "/missing.mp3");
        choose(12, 0);
        choose(12, 1);
        // Both downloads end in ERROR: the HTML page is refused for its type, and the missing file
        // fails on the server.
        serveUntil(() -> status(0) == CacheItem.Status.ERROR && status(1) == CacheItem.Status.ERROR);

        // No final file remains for either download, and no part file for the missing one.
        assertFalse(new File(cache.getFilePath(urls[0])).exists());
        assertFalse(new File(cache.getFilePath(urls[1])).exists());
        assertFalse(new File(cache.getFilePath(urls[1]) + ".part").exists());
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }
}
