/*
 * Robolectric tests of how the Audio624025 screen gets its playlist. On a first start it expands
 * the resource arrays into three tracks and saves them as JSON in the app's files folder. A later
 * start reads that file back unless it is too old, and the refresh menu item shows a spinner until
 * a new expansion arrives. PlaylistExpander and PlaylistLoader are also driven directly, covering
 * m3u lists and a full save and load. Each test gets a new ScreenHost, and editSavedFile needs a
 * start that has already saved the file.
 */
package com.dranolix.songs.amardig;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh host and
     * application.
     */
    private final ScreenHost host = new ScreenHost();
    private final File saved = new File(host.app.getFilesDir(), "Audio624025_playlist.json");

    /**
     * Finds the screen's RecyclerView and casts its adapter, so each assertion sees the rows on
     * screen now.
     */
    private static PlaylistAdapter adapter(Audio624025 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Rewrites the saved playlist file: its first title and its age.
     */
    private void editSavedFile(String firstTitle, long ageMillis) throws Exception {
        // Reads the whole file as UTF-8 JSON; this throws if no start has saved the file yet.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        // Backdates the stamp, so 3,600,000 ms makes the file look one hour old.
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThePlaylist() {
        // No saved file exists yet, so the screen has to expand the resource arrays itself.
        Audio624025 screen = host.startScreen();
        assertEquals(3, adapter(screen).getItemCount());
        assertEquals("Tone C", adapter(screen).getItem(2).title);
        assertEquals("tone3.ogg", adapter(screen).getItem(2).url);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, Audio624025_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void laterStartLoadsTheFileWithTheSavedModesAndAStaleFileIsExpandedAgain() throws Exception {
        // A full start, pause, stop and destroy lifecycle, after which the host serves the queued
        // work, leaves a saved file to edit.
        host.start(Audio624025.class, new Intent(host.app, Audio624025.class)).pause().stop().destroy();
        host.serve();
        host.app.getSharedPreferences("com.dranolix.songs.amardig.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // An hour-old file is still read: the edited first title shows up.
        editSavedFile("Saved A", 60 * 60 * 1000L);
        Audio624025 screen = host.startScreen();
        assertEquals("Saved A", adapter(screen).getItem(0).title);
        assertEquals(3, adapter(screen).getItemCount());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);

        // At 25 hours the file is expanded again and the resource title returns, so the screen's
        // age limit lies between one and 25 hours.
        editSavedFile("Saved A", 25 * 60 * 60 * 1000L);
        screen = host.startScreen();
        assertEquals("Tone A", adapter(screen).getItem(0).title);
    }

    @Test
    public void refreshRunsTheSpinnerUntilTheExpandedPlaylistArrives() {
        Audio624025 screen = host.startScreen();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Selecting refresh starts an expansion, and the item's action view stays expanded as a
        // spinner until the result comes back.
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.serve();
        // Once the host has served the work, the spinner is collapsed and the three expanded
        // tracks are shown.
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(3, adapter(screen).getItemCount());
    }

    @Test
    public void maxAgeZeroReadsAnOldFile() throws Exception {
        host.startScreen();
        editSavedFile("Old A", 30L * 24 * 60 * 60 * 1000);
        // Clearing the held playlist means the status and playlist checked below can only come
        // from the file.
        Audio624025_PlaylistManager.setCurrentPlaylist(null);
        // Given only a file name, this load intent reads a file 30 days old and reports FRESH.
        host.deliver(Audio624025_PlaylistManager.createLoadIntent(host.app, "Audio624025_playlist.json"));
        assertEquals(PlaylistStatus.FRESH, Audio624025_PlaylistManager.readStatus(host.app));
        assertEquals("Old A", Audio624025_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void m3uEntriesTakeTheirTitlesAndResolveAgainstTheListAndABadListFailsTheExpansion() throws Exception {
        File m3u = new File(host.app.getCacheDir(), "list.m3u");
        try (FileWriter out = new FileWriter(m3u)) {
            // A header, then an EXTINF line giving the title Song One for the relative entry, a
            // blank line that is skipped, and an absolute URL with no EXTINF line.
            out.write("#EXTM3U\n#EXTINF:5,Song One\nsongs/one.mp3\n\nhttp://example.invalid/two.mp3\n");
        }
        // One track of type playlist whose URL is the list file; expanding it replaces that track
        // with the list's two entries.
        Playlist playlist = new Playlist.PlaylistExpander("Audio624025/playlist_0", "x")
                .expand(new String[]{"file://" + m3u.getAbsolutePath()}, new String[]{"List"}, new String[]{"d"},
                        new String[]{"playlist"}).build();
        assertEquals(2, playlist.size());
        assertEquals("Song One", playlist.getItem(0).title);
        // The relative entry is resolved against the list's own folder into a file URI.
        assertEquals(new File(m3u.getParentFile(), "songs/one.mp3").toURI().toString(), playlist.getItem(0).url);
        assertTrue(playlist.getItem(0).isCacheable());
        // With no EXTINF line, the entry's title is its URL.
        assertEquals("http://example.invalid/two.mp3", playlist.getItem(1).title);

        // A list that cannot be opened makes build return null rather than an empty playlist.
        assertNull(new Playlist.PlaylistExpander("Audio624025/playlist_0", "x")
                .expand(new String[]{"missing.m3u"}, new String[]{"t"}, new String[]{"d"},
                        new String[]{"playlist"}).build());
    }

    @Test
    public void savedFileKeepsEveryFieldTheCodeReads() throws Exception {
        // One track each of type asset, url and live, so the read-back can check how each source
        // type survives.
        Playlist playlist = new Playlist.PlaylistExpander("Audio624025/playlist_0", "Songs")
                .expand(new String[]{"a.ogg", "http://h/b.mp3", "http://h/live"}, new String[]{"A", "B", "L"},
                        new String[]{"da", "db", "dl"}, new String[]{"asset", "url", "live"}).build();
        playlist.sharedTitle = "st";
        playlist.sharedFile = "sf";
        playlist.sharedDescription = "sd";
        playlist.sharedType = "sy";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.getItem(1).album = "al";
        playlist.getItem(1).artist = "ar";
        playlist.getItem(1).year = "1999";
        // Saves under a separate file name, so the screen's own file is not touched.
        new Playlist.PlaylistLoader(playlist).save(host.app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open has to come before readPlaylist; loader.timestamp is read only after both calls.
        loader.open(host.app, "round.json");
        Playlist back = loader.readPlaylist(host.app);
        // The stamp must be within a minute of now, so save writes the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertEquals("Audio624025/playlist_0", back.id);
        assertEquals("Songs", back.name);
        // The folder is the part of the id before the slash.
        assertEquals("Audio624025", back.folder);
        assertEquals("st sf sd sy", back.sharedTitle + " " + back.sharedFile + " " + back.sharedDescription + " " + back.sharedType);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertTrue(back.isSameOrder(playlist));
        // Tracks are looked up by URL, so the field checks do not depend on position.
        AudioItem b = back.getItem(back.indexOfUrl("http://h/b.mp3"));
        assertEquals("B db al ar 1999", b.title + " " + b.description + " " + b.album + " " + b.artist + " " + b.year);
        assertTrue(back.getItem(back.indexOfUrl("http://h/live")).source.isLive());
        assertTrue(back.getItem(back.indexOfUrl("a.ogg")).isAsset());
    }
}
