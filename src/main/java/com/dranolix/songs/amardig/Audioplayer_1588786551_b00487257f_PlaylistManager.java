/*
 * Runs playlist jobs for the player as an IntentService: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources, and SAVE writes the held playlist to a file. The
 * jobs are handled one at a time on the worker thread and answered with local broadcasts. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll progress through readStatus and the is... helpers. Load and expand results
 * go into a static field that EXPAND and SAVE read, so one of them or setLoadedPlaylist must run
 * first. A CANCEL intent is caught in onStartCommand, where it interrupts the current loader or
 * expander.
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

public class Audioplayer_1588786551_b00487257f_PlaylistManager extends IntentService {
	/**
	 * Used for request actions, for broadcast actions and as the name of the shared preferences
	 * file that holds the status.
	 */
	private static final String PREFIX = "com.dranolix.songs.amardig.Audioplayer_1588786551_b00487257f.PlaylistManager";
	// Intent extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.dranolix.songs.amardig.PlaylistManager";
	
	/**
	 * These requests are handled in onHandleIntent; CANCEL is acted on in onStartCommand instead,
	 * before it is queued.
	 */
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	
	/**
	 * Results are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them; each carries CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED= PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = PREFIX + ".broadcast.ERROR";

	/**
	 * The RES_ID extras hold integer ids of string-array resources and default to 0 when absent.
	 */
	static final String EXTRA_DESCRIPTIONS = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_FILES = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	static final String EXTRA_TITLES = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so it outlives each service instance as long as the process lives; set by a
	 * successful load or expand and by setLoadedPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Set only by a CANCEL intent; once true, each later LOAD with a filename in this instance
	 * reports CANCELLED_LOADING, and an EXPAND with a held playlist reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current worker objects, kept in volatile fields so the main thread can interrupt or
	 * cancel them from onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audioplayer_1588786551_b00487257f_PlaylistManager() {
		super("Audioplayer_1588786551_b00487257f_PlaylistManager");
		
		// Only the field starts at UNKNOWN; the preferences keep whatever was last written until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
	 * old it is.
	 */
	static Intent newLoadIntent(Context context, final String FILENAME) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1588786551_b00487257f_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, FILENAME);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns null when the file is stale, not found, unreadable, cancelled or failed. For
	 * cancelled reads the status stays LOADING; failed ones set ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String FILENAME, long maxAgeMillisecs) {
		Playlist result = null;
		// Stored in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// interrupt this loader.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				final long time = System.currentTimeMillis();

				playlistStore.open(this, FILENAME);
				// On failure the status becomes ERROR_LOADING and the next check skips reading, so
				// null is returned.
				if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// With a clock of 10,000, a timestamp of 4,000 and a max age of 5,000, the age
					// is 6,000, so the status becomes STALE and null is returned; a timestamp
					// later than the clock gives a negative age and is stale too, while a max age
					// of 0 or less skips the check.
					long ageMillisecs =  time - playlistStore.timestamp;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) setStatus(PlaylistStatus.STALE);
					else {
						result = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the load, even
						// when a cancel later turns the outcome into CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status last written by any instance, so callers can check it without a running
	 * service; a missing key gives UNKNOWN, and a stored string that is not a constant name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = c.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	public static String getPrefix() { return PREFIX + "."; }
	
	/**
	 * Sets the cached playlist.
	 * @param p The new cached playlist.
	 */
	static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }

	/**
	 * Saves the given playlist to the given file.
	 * @param p  The playlist to save.
	 * @param filename  The name of the file to save.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean success = false;
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					// success is set only after save returns, so an IOException leaves it false
					// and takes the error path below.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) { e.printStackTrace(); }
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set the status and write it to shared preferences as well.
	 * @param s  The new status.
	 */
	private void setStatus(PlaylistStatus s) {
		// The preference key "STATUS" is the one readStatus looks up.
		status = s;
		writeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent result = new Intent();
		result.setAction(ACTION_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}
	
	private void writeStatus(final String LABEL, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(LABEL, status.name());
				// commit writes synchronously; every caller runs on the worker thread, so the wait
				// does not block the UI.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever each caller set just before calling, e.g. ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }

	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override  public void onCreate() {
		super.onCreate();
		
		// Created here so it exists before any intent reaches onHandleIntent, whose broadcasts
		// depend on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// Stop any running load or expand.
		if (status != PlaylistStatus.SAVING) {
			// A loader doing a save (status SAVING) is not interrupted; a loader doing a load gets
			// its state set to INTERRUPTED directly.
			if (playlistStore != null && (playlistStore.isStarted() || playlistStore.isInProgress())) playlistStore.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
		}
		if (expander != null && (expander.isStarted() || expander.isInProgress())) expander.cancel();
		super.onDestroy();
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String ACTION = intent.getAction();
			if (ACTION_LOAD.equals(ACTION)) {
				// The status is set before the filename is checked, so pollers see LOADING even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra the max age is 86400000 ms, i.e. 24 hours; newLoadIntent
				// always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				Playlist p = null;
				if (FILENAME != null && !"".equals(FILENAME)) {
					p = loadPlaylist(FILENAME, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
					return;
				}
				// If the operation was cancelled, report it as an error.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(FILENAME, null);
				} else if (p != null) {
					if (p != null) {
						Intent result = new Intent();
						result.setAction(ACTION_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLoadedPlaylist see
						// the new playlist.
						loadedPlaylist = p;
						result.putExtra(EXTRA_FILENAME, FILENAME);
						result.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(result);
					}
				} else {
					Intent notFoundResult = new Intent();
					notFoundResult.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notFoundResult.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
					// nothing loaded.
					notFoundResult.putExtra(EXTRA_STATUS, status.name());
					notFoundResult.putExtra(EXTRA_FILENAME, FILENAME);
					broadcastManager.sendBroadcast(notFoundResult);
				}
			} else if (ACTION_EXPAND.equals(ACTION)) {
				// EXPANDING is persisted first, so isExpanding and the combined checks report true
				// while resources are read and the expander runs.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Keep a reference to the cached playlist to expand.
				final Playlist CACHED_PLAYLIST = loadedPlaylist;
				// Without a held playlist there is nothing to expand, so the request ends with
				// ERROR_EXPANDING and a broadcast carrying neither filename nor id.
				if (CACHED_PLAYLIST == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = null;
				Playlist p = null;
				
				final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES, 0);
				final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES, 0);
				final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
				final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
				final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename still passes
				// this check and then makes savePlaylist report ERROR_SAVING.
				final boolean SAVE_AFTER_EXPANDING = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(FILENAME);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					playlistId = CACHED_PLAYLIST.id;
					broadcastError(null, playlistId);
					return;
				} else if (CACHED_PLAYLIST != null) {
					playlistId = CACHED_PLAYLIST.id;
					final Resources RES = getResources();
					if (RES != null) {
						// The expander takes the cached playlist's id and name, and is kept in the
						// field so a CANCEL can stop it mid-run.
						expander = new Playlist.PlaylistExpander(CACHED_PLAYLIST.id, CACHED_PLAYLIST.name);
						if (expander != null) {
							String[] files = RES.getStringArray(FILES_RES_ID);
							String[] titles = RES.getStringArray(TITLES_RES_ID);
							String[] descriptions = RES.getStringArray(DESCRIPTIONS_RES_ID);
							String[] trackTypes = RES.getStringArray(TRACK_TYPES_RES_ID);
							expander.sharedFile = CACHED_PLAYLIST.sharedFile;
							expander.sharedDescription = CACHED_PLAYLIST.sharedDescription;
							expander.sharedTitle = CACHED_PLAYLIST.sharedTitle;
							expander.sharedType = CACHED_PLAYLIST.sharedType;
							
							p = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Only the expander's own flag is checked here; a CANCEL that arrives mid-run
				// reaches it through expander.cancel in onStartCommand.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(p);
					
					if (p != null) {
						playlistId = p.id;
						Intent result = new Intent();
						result.setAction(ACTION_PLAYLIST_EXPANDED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the held one, so a later SAVE or EXPAND
						// works on it.
						loadedPlaylist = p;
						result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
						broadcastManager.sendBroadcast(result);
					}
					
					// Saving runs after the EXPANDED broadcast, so receivers get that first and
					// then a SAVED or error broadcast.
					if (SAVE_AFTER_EXPANDING) savePlaylist(p, FILENAME);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(ACTION)) {
				// The held playlist is saved as it is; if none is held, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(ACTION)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Android calls this on the main thread as each intent arrives, before IntentService queues
	 * it, so a CANCEL takes effect while an earlier intent is still being handled.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String ACTION = intent.getAction();
			if (ACTION_CANCEL.equals(ACTION)) {
				cancelled = true;
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
				if (expander != null) expander.cancel();
				// stopSelf ends the service, after which onDestroy checks the loader and expander
				// again; the CANCEL intent is still passed to the superclass below.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
