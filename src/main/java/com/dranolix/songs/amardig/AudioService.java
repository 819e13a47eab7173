/*
 * Plays one playlist's tracks with a MediaPlayer, driven by start intents (PLAY, PAUSE, STOP,
 * PREV, NEXT). A PLAY for another playlist fires that playlist's load intent and waits. The
 * manager's worker thread then calls onPlaylistLoaded or onPlaylistExpanded, which hop to the main
 * thread and install the playlist when its id is the one awaited. Remote tracks play from the
 * cache when AudioCacheService is running and has them, and playing positions are written back to
 * that cache on pause, stop and completion. Every state change is mirrored into the playlist and
 * broadcast locally.
 */
package com.dranolix.songs.amardig;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it (ServiceBinder) to read its
 * state and send it start intents to control it; it reports through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION = "com.dranolix.songs.amardig.audio.action.";
    private static final String EXTRA = "com.dranolix.songs.amardig.extra.";
    private static final String BROADCAST = "com.dranolix.songs.amardig.broadcast.";
    /**
     * This class is player type 0, the type the screens put in their intents.
     */
    private static final int PLAYER_TYPE = 0;

    /**
     * The running instance, for the static callbacks of the playlist managers' worker threads.
     */
    private static volatile AudioService instance;

    /**
     * The index autoStart plays once the awaited playlist is handed in.
     */
    int startIndex;
    private boolean autoStart;
    /**
     * The id of the playlist a PLAY intent asked for and the service had to load; null when none.
     */
    private String awaitedPlaylistId;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;

    private LocalBroadcastManager broadcastManager;
    private CacheController cache;

    /**
     * Bound without BIND_AUTO_CREATE: the cache is asked only while it runs; without it remote
     * tracks stream and no position is kept.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder wrapping a CacheController; anything else leaves
            // cache null, and the service plays as if the cache were not running.
            Object bound = service instanceof ServiceBinder ? ((ServiceBinder) service).serviceRef.get() : null;
            cache = bound instanceof CacheController ? (CacheController) bound : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only when it still points here, so a newer instance registered in the meantime
        // is kept.
        if (instance == this) {
            instance = null;
        }
        // Stopping first saves the position through the cache, before the binding is dropped.
        stop();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The index defaults to 0 when the intent carries none.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A missing playlist id, or the id already loaded, plays directly from the current
            // playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's playlist: its manager loads it and onPlaylistLoaded hands it in.
                awaitedPlaylistId = playlistId;
                startIndex = index;
                autoStart = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    if (loadIntent != null) {
                        // When the load intent is absent nothing is loaded, and the request stays
                        // awaited until a matching playlist arrives.
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver, so the wait is dropped.
                    awaitedPlaylistId = null;
                }
            } else {
                // With no playlist yet, play does nothing.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // Nothing plays when advance reports no next track.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: a service killed by the system is not restarted just to receive a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Called on a manager's worker thread with a freshly loaded playlist.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps all service fields on one thread, and the instance is
        // read only when the post runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A load for a playlist that is no longer awaited, or one arriving after the
                // service is gone, is dropped.
                if (service != null && service.awaitedPlaylistId != null && service.awaitedPlaylistId.equals(loaded.id)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(loaded);
                    if (service.autoStart) {
                        service.autoStart = false;
                        service.play(service.startIndex);
                    }
                }
            }
        });
    }

    /**
     * Called on a manager's worker thread with the expanded playlist, before it is broadcast. The
     * service takes its tracks; the expansion rebuilds the playlist from its resources, so an index
     * into the saved order it replaces is dropped and nothing starts playing.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.awaitedPlaylistId != null && service.awaitedPlaylistId.equals(expanded.id)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(expanded);
                    service.autoStart = false;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * Not held in a pause: a paused service keeps its track for a resume.
     */
    public boolean isActive() {
        // Example: Preparing, Stopped and Playing all count as active; only Paused does not.
        return state != PlayerState.Paused;
    }

    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * True when the current track comes from its remote address, not from an asset or the cache.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // An item with no title shows its url instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * In milliseconds; -1 while unknown (nothing prepared).
     */
    public int getDuration() {
        // player is non-null whenever prepared is true, since release clears both together.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // Only a prepared player can seek; earlier calls are ignored and no broadcast goes
            // out.
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            send(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Resumes when the track at index is the paused one; otherwise starts that track from its stored
     * position.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Identity comparison: the same item object, still paused, resumes where it stopped
        // instead of reloading.
        if (state == PlayerState.Paused && item == currentItem) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // stop saves the old track's position and releases its player before the new one is built.
        stop();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // The stored position is in milliseconds, as savePosition recorded it from
                // getCurrentPosition; 0, or no cache, starts at the beginning.
                int position = storedPosition(currentItem);
                if (position > 0) {
                    mp.seekTo(position);
                }
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track starts from the beginning next time.
                if (cache != null && currentItem.isCacheable()) {
                    // Must run before release, which clears currentItem.
                    cache.setProgress(currentItem.url, 0);
                }
                // release comes before play so that play's own stop finds no player and does not
                // save a STOPPED position over the 0 just stored.
                if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    release();
                    play(playlist.getCurrentIndex());
                } else {
                    release();
                    setState(PlayerState.Stopped);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                return true;
            }
        });
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // The state becomes Preparing only after prepareAsync is accepted; onPrepared later moves
        // it to Playing.
        setState(PlayerState.Preparing);
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle());
        send(text);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    /**
     * Assets play from assets/&lt;playlist folder&gt;/, a downloaded file from the cache, the rest by URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: url a.mp3 in folder songs opens assets/songs/a.mp3; with no folder it opens
            // assets/a.mp3.
            AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed as soon as the player has taken it.
                afd.close();
            }
        } else if (cache != null && cache.isDownloaded(item.url)) {
            player.setDataSource(cache.getFilePath(item.url));
        } else {
            streaming = true;
            player.setDataSource(item.url);
        }
    }

    private int storedPosition(AudioItem item) {
        // Assets, live streams and a missing cache all start at 0.
        return cache != null && item.isCacheable() ? cache.getCacheItem(item.url).progress : 0;
    }

    private void savePosition(CacheItem.Status status) {
        // Nothing is saved before prepare completes, since until then the player has no position.
        if (cache != null && prepared && currentItem.isCacheable()) {
            cache.updateProgress(currentItem.url, player.getCurrentPosition(), status);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            // Saved with status PAUSED, so a later start of the same track seeks back to this
            // point.
            savePosition(CacheItem.Status.PAUSED);
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        // A stopped service with no player broadcasts nothing.
        if (player != null) {
            savePosition(CacheItem.Status.STOPPED);
            release();
            setState(PlayerState.Stopped);
        }
    }

    private void release() {
        player.release();
        player = null;
        prepared = false;
        // Because currentItem is cleared here, callers read the title or url before calling
        // release.
        currentItem = null;
    }

    private void fail() {
        // Taken before release, which clears currentItem and would leave an empty title.
        String title = getTitle();
        release();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
        send(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist carries the state to the rows that show it and to the saved screen state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PLAYER_TYPE);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries the default category, which the receivers' filters must include
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
