/*
 * Drives playback from the Audio624025 screen down to AudioService through Robolectric's
 * ShadowMediaPlayer. Each tone asset is registered as two seconds long, so advancing the main
 * looper's clock plays tracks to their end. setUp maps file descriptors to "asset@offset" keys so
 * that the key asset() builds matches what the player opens. Tests click rows and controls, let
 * host.serve run service work, then read views and service state. Other tests cover Playlist
 * rules, modes kept across screen restarts, sharing, playing an unloaded playlist, time and error
 * display, and resuming a remote track.
 */
package com.dranolix.songs.amardig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dranolix.songs.amardig.stub.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 4: playback, shuffle and repeat, and share, from the screen down to AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private ScreenHost host;
    private ActivityController<Audio624025> controller;
    private Audio624025 screen;
    private AudioService service;
    /**
     * Set only by the remote-track test; tearDown stops it when present.
     */
    private StubServer stub;

    @Before
    public void setUp() throws IOException {
        // An asset plays through its file descriptor, which a device reads at the asset's offset
        // in the package: that offset names it here. Each placeholder tone lasts two seconds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[]{"tone1.ogg", "tone2.ogg", "tone3.ogg"}) {
            // MediaInfo(2000, 0) means a duration of 2000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(asset(tone), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        host = new ScreenHost();
        // Fetched from the host once; the tests assert on this instance and on what the screen
        // shows from it.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform so later tests get plain data sources.
        DataSource.reset();
        if (stub != null) {
            stub.stop();
        }
    }

    private DataSource asset(String name) throws IOException {
        // Built from the same descriptor, offset and length the player will use, so the transform
        // yields the same "asset@offset" key the shadow looks up.
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio624025/" + name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private void start(Intent intent) {
        controller = host.start(Audio624025.class, intent);
        screen = controller.get();
    }

    private void start() {
        start(new Intent(host.app, Audio624025.class));
    }

    /**
     * Moves the main looper's clock on by ms, which lets the shadow player progress and finish
     * tracks, then serves pending work.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.serve();
    }

    private View row(int index) {
        return ScreenHost.row(screen, index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Clicks, then serves, so both screen and service have updated before the next assertion.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.serve();
    }

    @Test
    public void tappingRowPlaysPausesResumesSeeksAndStops() {
        start();
        row(1).performClick();
        host.serve();
        assertEquals("Tone B", shown(R.id.track_title));
        // The two-second duration shows as 0:02 and sets the seek bar's max to 2000 ms.
        assertEquals("0:02", shown(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        assertEquals(screen.getString(R.string.row_playing), text(row(1), R.id.row_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.row_paused), text(row(1), R.id.row_status));
        idle(500);
        // Half a second into the pause, the current time is invisible.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // fromUser is true, so the screen seeks the service to 1500 ms, shown as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.serve();
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", shown(R.id.time_current));

        // Stop comes from the options menu and clears the title line.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.serve();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", shown(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousFollowThePlaylistAndEndOfTrackFollowsRepeatAndShuffle() {
        start();
        row(0).performClick();
        host.serve();
        click(R.id.next);
        assertEquals("Tone B", service.getTitle());
        click(R.id.prev);
        assertEquals("Tone A", service.getTitle());

        // Repeat off: each finished track is followed by the next, and the last one stops.
        idle(2000);
        assertEquals("Tone B", service.getTitle());
        idle(2000);
        assertEquals("Tone C", service.getTitle());
        idle(2000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        // The first tap sets repeat to one track, so the finished Tone B plays again.
        click(R.id.indicator_repeat);
        row(1).performClick();
        host.serve();
        idle(2000);
        assertEquals("Tone B", service.getTitle());
        assertTrue(service.isPlaying());

        // The second tap repeats all tracks, so the end of Tone C wraps to Tone A.
        click(R.id.indicator_repeat);
        row(2).performClick();
        host.serve();
        idle(2000);
        assertEquals("Tone A", service.getTitle());

        // Shuffled, the end of a track moves on in the new order, which the service shares.
        click(R.id.indicator_shuffle);
        // The service returns the shuffled playlist, and its current track is still Tone A.
        Playlist shuffled = service.getPlaylist();
        int index = shuffled.getCurrentIndex();
        assertEquals("Tone A", shuffled.getItem(index).title);
        idle(2000);
        // Repeat is still all tracks, so (index + 1) % 3 wraps past the last position.
        assertEquals(shuffled.getItem((index + 1) % 3).title, service.getTitle());

        // While the service plays another playlist, next and previous only move the selection.
        Playlist other = new Playlist.PlaylistExpander("Other/playlist_0", "Other").expand(new String[]{"x.ogg"},
                new String[]{"X"}, new String[]{""}, new String[]{"asset"}).build();
        service.setPlaylist(other);
        index = shuffled.getCurrentIndex();
        click(R.id.next);
        assertEquals((index + 1) % 3, shuffled.getCurrentIndex());
        click(R.id.prev);
        assertEquals(index, shuffled.getCurrentIndex());
        assertSame(other, service.getPlaylist());
        // No command for the service was queued.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void shuffleAndRepeatSwitchToastTintCheckTheMenuAndOutliveTheScreen() {
        start();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // An active indicator takes the play button's tint.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());

        // Menu choices set the modes directly, and the repeat icon returns to the plain one.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertChecked(R.id.repeat_mode_all, R.id.shuffle_mode_off);

        // After the screen is destroyed and rebuilt, the modes come back in both the menu and the
        // service.
        controller.pause().stop().destroy();
        start();
        assertChecked(R.id.repeat_mode_all, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shuffleOnShowsTheNewOrderAndATapPlaysTheTrackItShows() {
        start();
        // Shuffled until the order changes; the rows share the playlist with the service.
        do {
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            host.serve();
        } while ("Tone A".equals(service.getPlaylist().getItem(0).title));
        String first = text(row(0), R.id.row_title);
        assertEquals(service.getPlaylist().getItem(0).title, first);
        // A tap on the first row plays the title that row shows.
        row(0).performClick();
        host.serve();
        assertEquals(first, service.getTitle());
    }

    /**
     * Inflates the screen's options menu into a detached PopupMenu and lets onPrepareOptionsMenu
     * set the checks, so each listed item's check is read as the screen would set it.
     */
    private void assertChecked(int... ids) {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.play)).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        for (int id : ids) {
            assertTrue(menu.findItem(id).isChecked());
        }
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheFallbackTitle() {
        start();
        // The toolbar's Share action, as a tap on it
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share).getActionView().performClick();
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // With nothing playing, the shared text names the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                sent.getStringExtra(Intent.EXTRA_TEXT));

        row(0).performClick();
        host.serve();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(screen.getString(R.string.listening_to, "Tone A"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A context item of group 4 with id 1 shares row 1, Tone B, whatever is playing.
        RoboMenuItem rowShare = new RoboMenuItem(1);
        rowShare.setGroupId(4);
        screen.onContextItemSelected(rowShare);
        assertEquals(screen.getString(R.string.listening_to, "Tone B"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() {
        // AutoPlayTrack 1 makes the screen play Tone B once bound, with no extra serving.
        start(new Intent(host.app, Audio624025.class).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Tone B", shown(R.id.track_title));
    }

    @Test
    public void playForAPlaylistTheServiceDoesNotHoldLoadsItFirst() {
        start(); // the screen's first start saves its playlist
        // A separate service instance that holds no playlist.
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        String extra = "com.dranolix.songs.amardig.extra.";
        Intent play = new Intent("com.dranolix.songs.amardig.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", "Audio624025/playlist_0")
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio624025_PlaylistManager.createLoadIntent(host.app, "Audio624025_playlist.json"), 0));
        fresh.onStartCommand(play, 0, 1);
        // Playback waits for the load: right after the command the playlist is still null.
        assertNull(fresh.getPlaylist());
        host.serve();
        assertEquals("Audio624025/playlist_0", fresh.getPlaylist().id);
        // Track index 2 is Tone C.
        assertEquals("Tone C", fresh.getTitle());
        assertTrue(fresh.isPlaying());
    }

    @Test
    public void repeatAndShuffleAtTheEndsOfTheList() {
        Playlist list = new Playlist.PlaylistExpander("L/playlist_0", "L").expand(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        list.setCurrentIndex(2);
        // With repeat off, completing the last track returns false and stays; a manual advance
        // wraps to 0, and previous at 0 stays.
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        // With one-track repeat, completion replays index 0, but a manual advance still moves to
        // 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // With all-track repeat, completing at index 2 wraps to 0, and previous at 0 wraps to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        AudioItem current = list.getCurrentItem();
        // Shuffling keeps the current item current.
        list.shuffle();
        assertSame(current, list.getCurrentItem());
    }

    @Test
    public void unknownTimesShowAsZeroAndAnUnplayableTrackReportsAnError() throws IOException {
        // Tone C gets a 1000 ms preparation delay, so duration and position read -1 until it is
        // prepared; Tone A throws when its source is set.
        ShadowMediaPlayer.addMediaInfo(asset("tone3.ogg"), new ShadowMediaPlayer.MediaInfo(2000, 1000));
        ShadowMediaPlayer.addException(asset("tone1.ogg"), new IOException("unreadable"));
        start();
        row(2).performClick();
        host.serve();
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getPosition());
        controller.stop().start(); // the controls are read again from the service
        assertEquals("0:00", shown(R.id.time_current));
        assertEquals("0:00", shown(R.id.time_total));
        // Once the delay has passed, the total shows 0:02.
        idle(1000);
        assertEquals("0:02", shown(R.id.time_total));

        row(0).performClick();
        host.serve();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The error appears in the title line with the track's name.
        assertEquals(screen.getString(R.string.error_playing_track, "Tone A"), shown(R.id.track_title));
    }

    @Test
    public void stateNamesTheServiceSendsAreTheOnesTheScreenParses() {
        start();
        row(0).performClick();
        host.serve();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(screen);
        // Every PlayerState name is sent in declaration order, and the screen must parse each one.
        for (AudioService.PlayerState state : AudioService.PlayerState.values()) {
            broadcasts.sendBroadcastSync(stateChanged(state.name()));
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility()); // Paused came last
        try {
            // Enum names are case-sensitive, so the upper-case name throws
            // IllegalArgumentException out of sendBroadcastSync.
            broadcasts.sendBroadcastSync(stateChanged("PAUSED"));
            fail("an upper-case name is not a PlayerState");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static Intent stateChanged(String state) {
        return new Intent("com.dranolix.songs.amardig.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dranolix.songs.amardig.extra.STATE", state);
    }

    @Test
    public void remoteTrackStreamsOrPlaysItsDownloadFromItsStoredPosition() throws IOException {
        stub = new StubServer(Files.createTempDirectory("songs").toFile());
        String url = stub.getBaseUrl() + "/song.ogg";
        String file = new File(host.app.getCacheDir(), "song.ogg").getPath();
        // The URL and the local file are both registered as one-minute media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchFile("audio_cache.dat");
        AudioService player = Robolectric.buildService(AudioService.class).create().get(); // binds the cache
        player.setPlaylist(new Playlist.PlaylistExpander("R/playlist_0", "R").expand(new String[]{url},
                new String[]{"Song"}, new String[]{""}, new String[]{"url"}).build());
        // The same play intent is reused for each start below.
        Intent play = new Intent(player.getPlayAction()).putExtra("com.dranolix.songs.amardig.extra.TRACK_INDEX", 0);
        // Serving lets the player's binding to the cache service complete before it plays.
        host.serve();

        player.onStartCommand(play, 0, 1);
        // Five seconds of clock, so the pause stores position 5000.
        idle(5000);
        assertTrue(player.isStreaming());
        player.onStartCommand(new Intent(player.getPauseAction()), 0, 2);
        // Pausing a remote track writes its position and PAUSED status into the cache item.
        assertEquals(5000, cache.getCacheItem(url).progress);
        assertEquals(CacheItem.Status.PAUSED, cache.getCacheItem(url).status);
        player.onStartCommand(new Intent(player.getStopAction()), 0, 3);

        // Points the entry at the local file and marks it downloaded, so the next play uses the
        // file instead of the stream.
        AudioCacheService.getCacheMap("audio_cache.dat").setFilePath(url, file);
        cache.setDownloaded(url, true);
        player.onStartCommand(play, 0, 4);
        host.serve();
        assertFalse(player.isStreaming());
        // Resumes within 100 ms of the stored 5000.
        assertEquals(5000, player.getPosition(), 100); // it plays on from there

        player.onStartCommand(new Intent(player.getStopAction()), 0, 5);
        cache.setProgress(url, 0); // rewind
        player.onStartCommand(play, 0, 6);
        host.serve();
        // With the stored position reset to 0, playback starts from the beginning.
        assertEquals(0, player.getPosition(), 100);
    }
}
