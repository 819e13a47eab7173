/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers by local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so static helpers
 * such as getStatus can read progress without a handle to the service. Loading reads a file
 * through a PlaylistLoader and rejects it when older than a maximum age. Expanding builds a new
 * playlist from string-array resources on top of the static current playlist and can save it
 * afterwards. A cancel request is handled in onStartCommand before it is queued, setting a flag
 * and interrupting the active loader or expander.
 */
package com.dranolix.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588786445_3bae21b10b_PlaylistManager extends IntentService {
  public static final String ACTION_LOAD =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR =
      "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.broadcast.ERROR";

  public static final String EXTRA_FILENAME =
      "com.dranolix.songs.amardig.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID =
      "com.dranolix.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.dranolix.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dranolix.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dranolix.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dranolix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dranolix.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID =
      "com.dranolix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS =
      "com.dranolix.songs.amardig.PlaylistManager.extra.STATUS";

  /**
   * Applies only when a load intent has no max-age extra: 1000 * 60 * 60 * 24 = 86,400,000 ms.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;  // 1 day

  /**
   * Static, so it outlives any one service instance and is reachable through the static accessors;
   * it is replaced on a successful load or expansion, and is both the base for an expansion and
   * the playlist a save request writes.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * These fields are written on the worker thread in onHandleIntent and read or changed from the
   * main thread in onStartCommand and onDestroy, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel request and never cleared in this instance, so every later load or expansion
   * handled by the same instance ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audioplayer_1588786445_3bae21b10b_PlaylistManager() {
    super("Audioplayer_1588786445_3bae21b10b_PlaylistManager");
  }

  /**
   * With a max age of 0, loadPlaylist skips its age check, so a saved playlist of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context cn, String filename) {
    Intent i = new Intent(ACTION_LOAD, null, cn, Audioplayer_1588786445_3bae21b10b_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // a maximum age of 0 means the playlist never expires
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Falls back to UNKNOWN when no status has been written yet; a stored string must be a
   * PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus getStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Must be the same preferences name that putStatus writes to, or readers only ever see
    // UNKNOWN.
    SharedPreferences prefs = cw.getSharedPreferences(
        "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return (getStatus(cw) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts here because an expansion can end with a save when SAVE_AFTER_EXPANDING
   * is set.
   */
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = getStatus(cw);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Matches the leading part of the action and broadcast names, but not of the EXTRA_ keys, which
   * use a shorter prefix.
   */
  public static String getPrefix() {
    return "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
    // process get them.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // cancel any load/expansion that may be in progress
    // we can't cancel a save operation
    if (status != PlaylistStatus.SAVING) {
      // savePlaylist puts its own loader in this same field, which is why the SAVING check above
      // guards this interrupt.
      if (loader != null && (loader.isStarted() || loader.isInProgress())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
      }
    }
    if (expander != null && (expander.isStarted() || expander.isInProgress())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Load, expand and save branches each set a starting status and report the outcome by local
   * broadcast; ACTION_CANCEL only reaches here after onStartCommand has already acted on it.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        Playlist p;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent always supplies 0 here; other senders that omit the extra get the
        // one-day default.
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

        // A null or empty filename fails before any file access; a null name is simply left out of
        // the error broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        p = loadPlaylist(filename, maxAgeMillisecs);
        // loadPlaylist returns null on cancel without setting a status, so cancellation must be
        // checked before the null case, or a cancelled load would be reported as not loaded.
        if (this.cancelled ||
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } else if (p != null) {
          if (p != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast is sent, so a receiver calling getCurrentPlaylist sees
            // the new playlist.
            currentPlaylist = p;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(i);
          }
        } else {
          // EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_STATUS, status.name());
          i.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(i);
        }
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        String filename;
        boolean saveAfterExpanding;
        String playlistId = "";

        // check status of current playlist
        Playlist playlist = currentPlaylist;
        // Expansion builds on the current playlist; with none loaded it fails at once with
        // ERROR_EXPANDING and no filename or id.
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        playlistId = playlist.id;

        // Each id must name a string-array resource; getStringArray throws
        // Resources.NotFoundException for an id that does not exist, and a missing extra gives 0.
        filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        saveAfterExpanding =
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // An empty filename turns the save off, but a null one leaves it on, and savePlaylist then
        // reports ERROR_SAVING after the expansion succeeds.
        if (filename != null && "".equals(filename)) {
          saveAfterExpanding = false;
        }

        Playlist p = null;
        // check for cancelled actions
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else {
          if (playlist != null) {
            // get resources
            Resources res = getResources();
            if (res == null) {
              p = null;
            } else {
              // perform playlist expansion
              expander =
                  new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                // copy other fields
                expander.sharedFile = playlist.sharedFile;
                expander.sharedDescription = playlist.sharedDescription;
                expander.sharedTitle = playlist.sharedTitle;
                expander.sharedType = playlist.sharedType;
                p = expander.expand(files, titles, descriptions, trackTypeStrings).build();
              } else {
                p = null;
              }
            }
          } else {
            p = null;
          }
        }
        // A playlist built by a cancelled expander is discarded, leaving currentPlaylist
        // unchanged.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else if (p != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist. currentPlaylist is replaced with it only
          // after this.
          AudioService.onPlaylistExpanded(p);
          if (p != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = p;
            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
            broadcastManager.sendBroadcast(i);
          }
          // save playlist
          if (saveAfterExpanding) {
            // Runs on the same thread after the EXPANDED broadcast, so receivers see the expansion
            // first and then PLAYLIST_SAVED or an error; the status moves from EXPANDED through
            // SAVING to SAVED or ERROR_SAVING.
            savePlaylist(p, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // Saves whatever is current; if nothing is loaded, savePlaylist reports ERROR_SAVING.
        Playlist p = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, filename);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        // no action
        return;
      }
    }
  }

  /**
   * Runs on the main thread for each start request before super queues the intent, so a cancel
   * takes effect while an earlier request is still running instead of waiting its turn; stopSelf
   * then ends the service, and onDestroy interrupts anything left.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // stop any loads or expansions in progress
        if (loader != null) {
          // The loader is interrupted by setting its state field, the expander through cancel().
          loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
        }
        if (expander != null) {
          expander.cancel();
        }

        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null on cancel, failure, staleness, a missing file or an IOException, and sets a
   * matching status for all but cancel.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMillisecs) {
    Playlist p = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }

    try {
      // Reading the clock before open keeps the time spent opening out of the age.
      long currentTimeMillisecs = System.currentTimeMillis();
      loader.open(this, filename);
      // A failed open sets ERROR_LOADING; a cancelled one returns null and leaves the status at
      // LOADING.
      if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
      if (loader.isCancelled() || loader.hasFailed()) {
        return null;
      }
      // check if file was saved too long ago
      long ageMillisecs = currentTimeMillisecs - loader.timestamp;
      if (maxAgeMillisecs > 0 &&
          (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      p = loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the load before onHandleIntent stores it in currentPlaylist and
      // broadcasts.
      AudioService.onPlaylistLoaded(p);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return p;
  }

  /**
   * A null playlist or a null or empty filename fails before any file work; otherwise a successful
   * write ends in SAVED with a PLAYLIST_SAVED broadcast and an IOException in ERROR_SAVING with an
   * error broadcast.
   */
  private void savePlaylist(Playlist p, final String filename) {
    if (p == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    boolean saveSuccessful = true; // optimism

    try {
      // need a PlaylistLoader to save
      loader = new Playlist.PlaylistLoader(p);
      if (loader == null) {
        saveSuccessful = false;
        return;
      }

      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    } catch (IOException e) {
      e.printStackTrace();
      saveSuccessful = false;
    }

    if (!saveSuccessful) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
  }

  /**
   * The in-memory copy feeds this instance's broadcasts, and the persisted copy feeds the static
   * status queries.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void putStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(
        "com.dranolix.songs.amardig.Audioplayer_1588786445_3bae21b10b.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the stored status is updated before the next step runs.
        editor.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent i = new Intent();
    i.setAction(BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * Receivers tell failure kinds apart by EXTRA_STATUS, which carries the status at send time;
   * filename and id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }
}
