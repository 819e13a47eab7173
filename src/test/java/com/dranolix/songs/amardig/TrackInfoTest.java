/*
 * Drives the track info dialog for asset, remote and live tracks under Robolectric. It uses a stub
 * media server and a canned status page served by a JDK HttpServer. start() adds one extra track
 * to the shipped playlist arrays and broadcasts the playlist to the screen the way the playlist
 * manager would. Context menu selection then opens a progress dialog, a background lookup runs,
 * and the info dialog replaces the progress dialog. The status page tests control the page body,
 * count its requests, and hold responses behind a latch. This lets them check parsing, error
 * codes, cancellation and the result being kept across recreation.
 */
package com.dranolix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dranolix.songs.amardig.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Issue 5: the track info dialog for asset, remote and live tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Reassigned by start(). After a recreate, deliverPlaylist reads the new instance from it.
     */
    private ActivityController<Audio624025> controller;
    private Audio624025 screen;
    private Playlist playlist;
    private StubServer stub;
    private HttpServer pages;
    /** The body the canned status page server answers with, how often it was asked, and a gate that holds it. */
    private volatile String page;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A count of 0 lets requests through at once; a test swaps in a count of 1 to hold the
     * response until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @After
    public void tearDown() {
        // Stops whichever servers the test started, so their ports are freed between tests.
        if (stub != null) stub.stop();
        if (pages != null) pages.stop(0);
    }

    /** Starts the screen and hands it, the way the playlist manager does, the shipped tracks and one more. */
    private void start(String file, String title, String description, String type) {
        // The constructor registers the bindings with the application; the instance itself is not
        // kept.
        new ScreenHost(); // answers the screen's bindings with the real services
        controller = Robolectric.buildActivity(Audio624025.class).setup();
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The extra track is appended last, so last() indexes it and the shipped tracks keep their
        // positions.
        playlist = new Playlist.PlaylistExpander("Audio624025/playlist_0", "Audio624025").expand(
                plus(res.getStringArray(R.array.Audio624025_track_files), file),
                plus(res.getStringArray(R.array.Audio624025_track_titles), title),
                plus(res.getStringArray(R.array.Audio624025_track_descriptions), description),
                plus(res.getStringArray(R.array.Audio624025_track_types), type)).build();
        // Split out so a recreated activity can be given the playlist again without building it
        // anew.
        deliverPlaylist();
    }

    private void deliverPlaylist() {
        screen = controller.get();
        Audio624025_PlaylistManager.setCurrentPlaylist(playlist);
        // This broadcast makes the screen load the playlist just stored in the manager.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                "com.dranolix.songs.amardig.Audio624025.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle();
    }

    private static String[] plus(String[] a, String s) {
        // Copies into an array one longer and puts s in the new last slot. For example, ["a","b"]
        // plus "c" gives ["a","b","c"].
        String[] b = Arrays.copyOf(a, a.length + 1);
        b[a.length] = s;
        return b;
    }

    /** Chooses Track info in the row context menu of the track. */
    private void trackInfo(int index) {
        // The item id carries the track index and the group id selects the entry.
        // onContextItemSelected must return true for the choice to count.
        RoboMenuItem menuItem = new RoboMenuItem(index);
        menuItem.setGroupId(6);
        assertTrue(screen.onContextItemSelected(menuItem));
    }

    private int last() {
        return playlist.size() - 1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, about five seconds. It idles each round so results
        // posted to the main thread can arrive.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more after the loop, so a timeout fails here rather than passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private static Dialog infoDialog() throws InterruptedException {
        // Waits until the latest dialog is a showing AlertDialog, which means the progress dialog
        // has been replaced by the info dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Track info, which first shows the progress dialog while the info is read. */
    private void trackInfoWithProgress(int index) {
        trackInfo(index);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing right after the choice, before the looper is idled.
        assertTrue(progress instanceof android.app.ProgressDialog && progress.isShowing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Serves /7.html with the current page body, once the gate is open. */
    private String startPages() throws Exception {
        // Port 0 lets the system choose a free port; the URL below reads it back.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // Blocks the server thread, not the lookup, so the lookup stays in flight while
                // the gate is closed.
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        pages.start();
        // Only /7.html is served. Stream paths built on this base are never requested, and the
        // lookup is expected to reach /7.html on the same host.
        return "http://127.0.0.1:" + pages.getAddress().getPort();
    }

    @Test
    public void assetTrackShowsTheTagsReadFromTheFile() throws Exception {
        // A device reads the tags from the asset's slice of the package, which its offset names.
        long offset;
        // The asset's start offset within the package is needed to key the fake tags the way the
        // transform below names descriptors.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio624025/tone1.ogg")) {
            offset = fd.getStartOffset();
        }
        // Robolectric's retriever then sees this descriptor as the key "apk@" plus its start
        // offset, so the tags added below are found when the screen reads the asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "apk@" + start);
        ShadowMediaMetadataRetriever.addMetadata("apk@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        ShadowMediaMetadataRetriever.addMetadata("apk@" + offset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata("apk@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        start("x.ogg", "X", "", "asset");

        // Track 0 is the first shipped asset track, not the added one.
        trackInfoWithProgress(0);
        Dialog dialog = infoDialog();
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("Sine Band", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals("A placeholder tone at 440 Hz", text(dialog, R.id.description_text));
        // An asset track has no status page, so neither live status view is visible.
        assertFalse(shown(dialog, R.id.shoutcast_heading) || shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void urlTrackShowsTheRemoteFilesTags() throws Exception {
        File folder = Files.createTempDirectory("songs").toFile();
        // 64 zero bytes are enough for the stub server to serve the file; the tags come from the
        // fake retriever keyed by the URL.
        Files.write(new File(folder, "song.mp3").toPath(), new byte[64]);
        stub = new StubServer(folder);
        String url = stub.getBaseUrl() + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Band");
        start(url, "Remote", "", "url");

        // last() is the added url track.
        trackInfoWithProgress(last());
        Dialog dialog = infoDialog();
        assertEquals("Remote Song", text(dialog, R.id.title_text));
        assertEquals("Far Band", text(dialog, R.id.artist_text));
        // Tags the file lacks and an empty description leave their sections out.
        assertFalse(shown(dialog, R.id.album_heading) || shown(dialog, R.id.year_heading)
                || shown(dialog, R.id.description_heading));
    }

    @Test
    public void liveTrackShowsTheStatusPage() throws Exception {
        stub = new StubServer(Files.createTempDirectory("songs").toFile());
        // The song title contains a comma, so the lookup must keep what follows the numeric fields
        // whole.
        stub.setSongTitle("Night Song, Part 2");
        List<Socket> listeners = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            Socket socket = new Socket("127.0.0.1", new URL(stub.getBaseUrl()).getPort());
            socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Blocks until the stub answers, so each connection counts as a listener before the
            // next one opens.
            socket.getInputStream().read(new byte[16]);
            listeners.add(socket);
        }
        // Closing one of three listeners leaves 2 current while the peak stays at 3. The await
        // lets the stub register the drop before the screen asks.
        listeners.remove(0).close();
        await(() -> stub.getCurrentListeners() == 2);
        start(stub.getBaseUrl() + StubServer.STREAM_PATH, "Radio", "All night", "live");

        trackInfoWithProgress(last());
        Dialog dialog = infoDialog();
        String nl = System.getProperty("line.separator");
        // The expected text is joined with the platform line separator, so the expectation holds
        // on any host.
        assertEquals("Radio" + nl + nl + "Night Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online" + nl + "2 listeners (1 unique)" + nl + "Peak: 3 listeners" + nl
                + "Max: 32 listeners" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("All night", text(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.artist_heading) || shown(dialog, R.id.album_heading));
        for (Socket socket : listeners) socket.close();
    }

    @Test
    public void badStatusPageIsRememberedAcrossRotation() throws Exception {
        page = "<html>Not a status page</html>";
        String url = startPages() + "/stream";
        StringBuilder description = new StringBuilder();
        // Eighty description lines give the dialog's scroll view room to scroll 40 pixels.
        for (int i = 0; i < 80; i++) description.append("Line ").append(i).append('\n');
        start(url, "Radio", description.toString(), "live");

        trackInfoWithProgress(last());
        Dialog dialog = infoDialog();
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_heading));
        // A page that does not parse leaves its stream URL in lastBadStatusUrl.
        assertEquals(url, screen.lastBadStatusUrl);
        dialog.findViewById(R.id.scrollview).scrollTo(0, 40);

        // recreate replaces the activity. deliverPlaylist then points screen at the new instance
        // and sends it the playlist again.
        controller.recreate();
        deliverPlaylist();
        assertEquals(url, screen.lastBadStatusUrl);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("Radio", text(dialog, R.id.title_text));
        // The restored dialog keeps the scroll offset set before recreation.
        assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());

        dialog.dismiss();
        trackInfo(last());
        // After a single idle the info dialog shows directly, and the hit count stays 1, so the
        // remembered bad URL is not fetched again.
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // A body that parses, held back by a closed gate, so only cancellation can keep the info
        // dialog from appearing.
        page = "<html><body>1,1,1,10,1,64,Song</body></html>";
        gate = new CountDownLatch(1);
        start(startPages() + "/stream", "Radio", "", "live");

        trackInfoWithProgress(last());
        // Taken before cancelling, so the same task can be checked after the screen has let go of
        // it.
        AsyncTask<?, ?, ?> lookup = screen.infoTask;
        // One hit means the request reached the server and the lookup is blocked in flight.
        await(() -> hits.get() == 1);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(lookup.isCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Releasing the gate lets the background work end, so the check below shows its result is
        // dropped.
        gate.countDown();
        await(() -> lookup.getStatus() == AsyncTask.Status.FINISHED);
        // Gives any result posted after finishing time to be queued before the final idle runs it.
        Thread.sleep(100);
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** Runs a lookup of the stream and records what its callback hears, in order. */
    private List<Object> lookUp(String streamUrl) throws InterruptedException {
        List<Object> heard = new ArrayList<>();
        new TrackLookup(new TrackLookup.LoadCallback() {
            @Override
            public void onLoaded(TrackLookupResult result) {
                heard.add(result);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        }).execute(streamUrl);
        // Waits for a TrackLookupResult as the last entry. An error is always followed by one, so
        // a failed lookup yields the error string and then the empty result.
        await(() -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof TrackLookupResult);
        return heard;
    }

    @Test
    public void statusPageParsing() throws Exception {
        String stream = startPages() + "/;stream.mp3";
        // The comma-separated fields map in order to currentListeners, onlineStatus,
        // peakListeners, maxListeners, uniqueListeners and bitrate. Everything after the sixth
        // comma, commas included, is the song title. For example, "5,0,9,50,4,64,Artist - Song,
        // Live" gives 5, 0, 9, 50, 4, 64 and the title "Artist - Song, Live".
        page = "<html><head></head><body>5,0,9,50,4,64,Artist - Song, Live</body></html>";
        List<Object> heard = lookUp(stream);
        assertEquals(1, heard.size());
        TrackLookupResult result = (TrackLookupResult) heard.get(0);
        assertEquals(Arrays.asList(5, 0, 9, 50, 4, 64), Arrays.asList(result.currentListeners,
                result.onlineStatus, result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        assertEquals("Artist - Song, Live", result.getSongTitle());

        // A page without a body, with too few fields or with a count that is no number doesn't parse.
        for (String bad : new String[]{"5,1,9,50,4,64,Song", "<body>5,1,9,50,4,Song</body>", "<body>5,1,x,50,4,64,Song</body>"}) {
            page = bad;
            // Each bad page reports code -3 for the stream URL, then the empty result.
            assertEquals(Arrays.asList(stream + " -3", TrackLookupResult.empty()), lookUp(stream));
        }
    }

    @Test
    public void statusPageThatCannotBeHad() throws Exception {
        String missing = startPages() + "/stream";
        // Removing the context makes the server answer /7.html with an error status; that lookup
        // reports code -1.
        pages.removeContext("/7.html");
        assertEquals(Arrays.asList(missing + " -1", TrackLookupResult.empty()), lookUp(missing));

        int port;
        // Binding port 0 and then closing the socket yields a port that nothing listens on, so the
        // connection is refused; that lookup also reports code -1.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String closed = "http://127.0.0.1:" + port + "/stream";
        assertEquals(Arrays.asList(closed + " -1", TrackLookupResult.empty()), lookUp(closed));
    }
}
