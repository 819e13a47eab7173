/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each status change goes through setStatus,
 * which keeps it both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the helpers built on it. The last loaded or expanded playlist
 * is held in a static field shared across the process; EXPAND and SAVE work on it, so a load or
 * setCurrentPlaylist must come first. Cancel requests act in onStartCommand, since a queued intent
 * would only run after the current job.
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

public class Audio624025_PlaylistManager extends IntentService {
	/**
	 * Set only when a loaded or expanded broadcast is actually sent, or through
	 * setCurrentPlaylist; it outlives any single service instance.
	 */
	private static Playlist currentPlaylist = null;

	static final public String ACTION_LOAD;
	static final public String ACTION_SAVE;
	static final public String ACTION_EXPAND;
	static final public String ACTION_CANCEL;

	private static final String BROADCAST_PLAYLIST_LOADED;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED;
	private static final String BROADCAST_PLAYLIST_SAVED;
	private static final String BROADCAST_PLAYLIST_ERROR;

	private static final String EXTRA_FILENAME;
	private static final String EXTRA_FILES_RES_ID;
	private static final String EXTRA_TITLES_RES_ID;
	private static final String EXTRA_DESCRIPTIONS_RES_ID;
	private static final String EXTRA_TRACK_TYPES_RES_ID;
	private static final String EXTRA_SAVE_AFTER_EXPANDING;
	private static final String EXTRA_MAX_AGE_MILLISECS;
	private static final String EXTRA_STATUS;
	private static final String EXTRA_PLAYLIST_ID;

	private static final String KEY_STATUS;

	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request, it is never cleared in this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	static {
		// Action and broadcast names share one prefix; for example, ACTION_LOAD is the prefix
		// followed by "action.LOAD".
		final String p = Audio624025_PlaylistManager.getActionPrefix();
		ACTION_LOAD = p + "action.LOAD";
		ACTION_SAVE = p + "action.SAVE";
		ACTION_EXPAND = p + "action.EXPAND";
		ACTION_CANCEL = p + "action.CANCEL";

		final String b = p + "broadcast.";
		BROADCAST_PLAYLIST_LOADED = b + "PLAYLIST_LOADED";
		BROADCAST_PLAYLIST_NOT_LOADED = b + "PLAYLIST_NOT_LOADED";
		BROADCAST_PLAYLIST_SAVED = b + "PLAYLIST_SAVED";
		BROADCAST_PLAYLIST_ERROR = b + "ERROR";
		
		// extras use a prefix without the activity name
		final String e = "com.dranolix.songs.amardig.PlaylistManager.extra.";
		EXTRA_FILENAME = e + "FILENAME";
		EXTRA_FILES_RES_ID = e + "FILES_RES_ID";
		EXTRA_TITLES_RES_ID = e + "TITLES_RES_ID";
		EXTRA_DESCRIPTIONS_RES_ID = e + "DESCRIPTIONS_RES_ID";
		EXTRA_TRACK_TYPES_RES_ID = e + "TRACK_TYPES_RES_ID";
		EXTRA_SAVE_AFTER_EXPANDING = e + "SAVE_AFTER_EXPANDING";
		EXTRA_MAX_AGE_MILLISECS  = e + "MAX_AGE_MILLISECS";
		EXTRA_STATUS = e + "STATUS";
		EXTRA_PLAYLIST_ID = e + "PLAYLIST_ID";

		// SharedPreferences key under which setStatus stores the status name.
		KEY_STATUS = "STATUS";
	}
	
	static final public String getActionPrefix() { return "com.dranolix.songs.amardig.Audio624025.PlaylistManager."; }

	public Audio624025_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audio624025_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file loads whatever
	 * its age; without this extra, the default would be one day.
	 */
	static  Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio624025_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast method relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is left to finish; only a load is marked interrupted and an
		// expansion cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isStarted() || loader.isInProgress()))
				loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
		}
		if(expander != null && (expander.isStarted() || expander.isInProgress())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the request arrives, so cancellation reaches a
		// running job at once. The cancel intent is still queued by super, and onHandleIntent then
		// ignores it.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 24*60*60*1000 = 86,400,000 ms, one
				// day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if(filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation overrides the result: even a loaded playlist is then reported
					// as a CANCELLED_LOADING error.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result covers stale, missing and failed files; the not-loaded
					// broadcast carries the status name so receivers can tell these apart.
					if(result != null)
						broadcastLoaded(filename, result);
					else
						broadcastNotLoaded(filename);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = getCurrentPlaylist();
				// Fails with ERROR_EXPANDING when nothing has been loaded or set yet.
				if(original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = original.id;
				Playlist result = null;
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
				final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					//now split files, titles, descriptions, etc. into arrays
					Resources res = getResources();
					if(res != null) {
						// Kept in a field so that onStartCommand and onDestroy can cancel it
						// mid-expansion.
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						String[] files = res.getStringArray(filesId);
						String[] titles = res.getStringArray(titlesId);
						String[] descs = res.getStringArray(descsId);
						String[] types = res.getStringArray(typesId);
						expander.sharedFile = original.sharedFile;
						expander.sharedDescription = original.sharedDescription;
						expander.sharedTitle = original.sharedTitle;
						expander.sharedType = original.sharedType;
						result = 
							expander.expand(files, titles, descs, types)
								.build();
					}
				}
				// A cancelled expander takes priority over whatever result was built.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before it is broadcast.
					AudioService.onPlaylistExpanded(result);
					if(result != null)
						broadcastExpanded(result);
					// The save runs after the expanded broadcast, so receivers hear of the
					// expansion before any SAVED or error broadcast from saving.
					if(shouldSave)
						savePlaylist(result, filename);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if there is none, savePlaylist ends in
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Returns null on cancel, failure, stale data or a missing file, and the status set here tells
	 * these apart. On cancel the status stays LOADING, and the caller replaces it with
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return result;
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if(loader.isCancelled()) return result;
			if(loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return result; }
			// With a max age of 86,400,000, a file written 90,000,000 ms ago is STALE. A timestamp
			// in the future also counts as stale, and a max age of 0 or less accepts any age.
			final long diffMillis = now - loader.timestamp;
			if(maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before the caller broadcasts the load.
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			// This catch must come before IOException, because FileNotFoundException is its
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true, so every path that does not complete a save, including null input, ends
		// in ERROR_SAVING with an error broadcast.
		boolean error = true;
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader; while the status is SAVING, onDestroy leaves this one
			// running.
			loader = new Playlist.PlaylistLoader(playlist); 
			if(loader == null) return;
			try {
				loader.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastLoaded(String filename, Playlist result) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(result != null) {
			currentPlaylist = result;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the last status set, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist result) {
		Intent intent = new Intent();
		// This action is overwritten with the expanded action below; when the result is null,
		// nothing is sent.
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(result != null) {
			currentPlaylist = result;
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Declared after the static block, but it is read only from instance methods, so it is already
	 * initialised when used.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = Audio624025_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
	 */
	private static void saveStatus(ContextWrapper context, String name, PlaylistStatus status) {
		SharedPreferences preferences = context.getSharedPreferences("com.dranolix.songs.amardig.Audio624025.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if(ed != null) {
				ed.putString(name, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status has ever been written.
	 */
	static  PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.dranolix.songs.amardig.Audio624025.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null) {
			if(preferences.contains(KEY_STATUS))
				result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These helpers read the stored value, so they report the last status written even after the
	 * service has stopped.
	 */
	static  boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static  boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	static  boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * The field feeds broadcasts and onDestroy, while the stored copy serves readers outside the
	 * service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(this, KEY_STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist; 
	}

}
