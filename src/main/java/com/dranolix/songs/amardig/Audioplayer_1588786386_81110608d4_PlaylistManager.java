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

public class Audioplayer_1588786386_81110608d4_PlaylistManager extends IntentService {
	/**
	 * Also the SharedPreferences file name for the stored status and the root of the action and
	 * broadcast names, so changing it loses any status already stored. Extras use the separate
	 * EXTRA_PREFIX.
	 */
	private static final String			BASE_NAME					= "com.example.songs.amardig.Audioplayer_1588786386_81110608d4.PlaylistManager";

	private static final String				ACTION_LOAD				= BASE_NAME
																+ ".action.LOAD";
	private static final String				ACTION_SAVE				= BASE_NAME
																+ ".action.SAVE";
	private static final String				ACTION_EXPAND				= BASE_NAME
																+ ".action.EXPAND";
	private static final String				ACTION_CANCEL		= BASE_NAME
																+ ".action.CANCEL";
	private static final String			EXTRA_PREFIX				= "com.example.songs.amardig.PlaylistManager.extra.";
	private static final String				EXTRA_STATUS						= EXTRA_PREFIX
																+ "STATUS";
	private static final String				EXTRA_FILENAME						= EXTRA_PREFIX
																+ "FILENAME";
	private static final String				EXTRA_FILES_RES_ID						= EXTRA_PREFIX
																+ "FILES_RES_ID";
	private static final String				EXTRA_TITLES_RES_ID						= EXTRA_PREFIX
																+ "TITLES_RES_ID";
	private static final String				EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX
																+ "DESCRIPTIONS_RES_ID";
	private static final String				EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX
																+ "TRACK_TYPES_RES_ID";
	private static final String 			EXTRA_PLAYLIST_ID				= EXTRA_PREFIX
																+ "PLAYLIST_ID";
	private static final String				EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX
																+ "MAX_AGE_MILLISECS";
	private static final String				EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX
																+ "SAVE_AFTER_EXPANDING";

	private static final String			BROADCAST_PREFIX					= BASE_NAME
																+ ".broadcast";
	private static final String			BROADCAST_PLAYLIST_LOADED				= BROADCAST_PREFIX
																+ ".PLAYLIST_LOADED";
	private static final String				BROADCAST_PLAYLIST_NOT_LOADED				= BROADCAST_PREFIX
																+ ".PLAYLIST_NOT_LOADED";
	private static final String				BROADCAST_ERROR				= BROADCAST_PREFIX
																+ ".ERROR";
	private static final String				BROADCAST_PLAYLIST_SAVED				= BROADCAST_PREFIX
																+ ".PLAYLIST_SAVED";
	private static final String				BROADCAST_PLAYLIST_EXPANDED				= BROADCAST_PREFIX
																+ ".PLAYLIST_EXPANDED";
	
	/**
	 * Returns BASE_NAME plus a dot, which is the shared start of every ACTION_ and BROADCAST_
	 * string here.
	 */
	public static final String getPackagePrefix() {
		return Audioplayer_1588786386_81110608d4_PlaylistManager.BASE_NAME + ".";
	}
	
	/**
	 * Create an intent for use with startService() to load a playlist from the
	 * specified file asynchronously.
	 * 
	 * @param context
	 *            Context to use for creating the intent.
	 * 
	 * @param filename
	 *            Name of file in which playlist is stored (no path).
	 * 
	 * @return Intent to use with startService().
	 * 
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component, so only this service handles the intent. The max-age extra of 0
		// set below overrides the one-day default that onHandleIntent uses only when the extra is
		// absent.
		Intent intent = new Intent(Audioplayer_1588786386_81110608d4_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1588786386_81110608d4_PlaylistManager.class);
		
		// Set filename to preferred filename used to load playlist.
		intent.putExtra(Audioplayer_1588786386_81110608d4_PlaylistManager.EXTRA_FILENAME, filename);
		
		// Disable check for stale playlist.
		intent.putExtra(Audioplayer_1588786386_81110608d4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/** Playlist that is currently loaded. */
	private static Playlist					currentPlaylist	= null;

	public Audioplayer_1588786386_81110608d4_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audioplayer_1588786386_81110608d4_PlaylistManager");
	}

	/**
	 * Load a playlist from the specified file and update the status. Handles
	 * FileNotFoundException and IOException thrown during loading.
	 * 
	 * @param filename
	 *            Name of file from which to load the playlist (no path).
	 * 
	 * @param maxAgeMilliSecs
	 *            Maximum age of playlist in milliseconds. If zero or negative,
	 *            ignore. Otherwise, there is a test to see if the playlist's age
	 *            is between zero (to prevent problems if the time this method
	 *            was called by this class is apparently earlier than when the
	 *            playlist file was saved, perhaps due to system clock changes)
	 *            and maxAgeMillisecs.
	 * 
	 * @return Loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stays null when the playlist is stale, not found, unreadable, cancelled or failed. On
		// cancel no status is set here, so the caller's LOADING remains.
		Playlist playlist = null;
		
		// Create loader class to perform the actual work.
		loader = new Playlist.PlaylistLoader();
                
		// Should always work, but we'll check anyway.
		if (loader != null) {
			try {
				// Sampled before open(), so the time spent loading does not count toward the
				// playlist's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// See if loading was cancelled or failed.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					if (maxAgeMilliSecs > 0L) {
						// Example: maxAge 86,400,000 ms with the file saved 90,000,000 ms before
						// the start time gives STALE. A negative age means a save time ahead of
						// the clock.
						long playlistAgeMilliSecs = currentTimeMillisecs
							- loader.timestamp;
						
						// maxAgeMilliSecs is a positive, non-zero number, so
						// check age.
						if (playlistAgeMilliSecs < 0
							|| playlistAgeMilliSecs > maxAgeMilliSecs) {
							// Current clock suggests that the playlist is either
							// from the future,
							// or more than maxAgeMilliSecs old. In either case,
							// it's stale.
							setStatus(PlaylistStatus.STALE);
							// playlist is still null here.
							return playlist;
						}
					}
					// Build the playlist from the loaded data.
					playlist = loader.readPlaylist(this);
					
					// Stored as FRESH before AudioService is told, so a status read from that
					// callback already sees FRESH.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				// Must stay ahead of the IOException catch; FileNotFoundException is a subclass of
				// IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read current playlist status from SharedPreferences.
	 * 
	 * @param context
	 *            ContextWrapper used to read SharedPreferences (typically, this
	 *            service).
	 * 
	 * @return PlaylistStatus value of status. If SharedPreferences or key not
	 *         found, then return UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned when the preferences or the "STATUS" key are missing. The key must match the
		// one setStatus writes.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			Audioplayer_1588786386_81110608d4_PlaylistManager.BASE_NAME, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// Values are stored as enum names, so renaming a PlaylistStatus constant stops valueOf
			// from accepting values written earlier.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN
					.name()));
		}
		return playlistStatus;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 *            Playlist to set as current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so it is shared by every instance of this service and by all callers.
		currentPlaylist = playlist;
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Unless a playlist is being saved, cancel any loading.
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isStarted() || loader.isInProgress())) {
			// Skipped while SAVING, because the loader then belongs to the save in progress.
			loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
		}

		// Cancel any expanding.
		if (expander != null
			&& (expander.isStarted() || expander.isInProgress())) {
			// Expansion is cancelled whatever the status.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Save the specified playlist to disk under the specified filename.
	 * 
	 * @param playlistToSave
	 *            Playlist object
	 * 
	 * @param filename
	 *            Name of file (w/o path) specifying playlist filename. If null
	 *            or empty, report an error.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Null or empty filename, or no playlist: ERROR_SAVING, and the error broadcast leaves out
		// a null filename.
		if (playlistToSave == null || filename == null
			|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING must be set before the new loader exists, so onDestroy does not cancel it.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy and CANCEL act on this save loader from now on.
			loader = new Playlist.PlaylistLoader(
				playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * @param status
	 *            Status to set as current status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field and the stored preference are always updated together. Static readers see only
		// the stored one.
		this.status = status;
		Audioplayer_1588786386_81110608d4_PlaylistManager.this.saveStatusToPrefs(
			"STATUS", status);		
	}

	/*
	 * Status of most recent loading/expansion/save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Loader used for the most recent loading or saving.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/*
	 * Expander used for the most recent expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/*
	 * Created in onCreate()
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL request and read on the worker thread. Once true it stays
	 * true for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Broadcast that playlist saved.
	 * 
	 * @param filename
	 *            String filename playlist saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast error information.
	 * 
	 * @param filename
	 *            Filename or null
	 * 
	 * @param playlistId
	 *            Playlist ID or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so callers must call setStatus before broadcastError.
		intent.putExtra(Audioplayer_1588786386_81110608d4_PlaylistManager.EXTRA_STATUS, status.name());
		// Filename and playlist id extras are added only when non-null.
		if (filename != null) {
			intent.putExtra(Audioplayer_1588786386_81110608d4_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audioplayer_1588786386_81110608d4_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save the specified status to shared preferences, for viewing by clients
	 * such as the playlist fragment.
	 * 
	 * @param key
	 *            Key for SharedPreferences store.
	 * 
	 * @param status
	 *            PlaylistStatus value to save to SharedPreferences.
	 */
	private void saveStatusToPrefs(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
			Audioplayer_1588786386_81110608d4_PlaylistManager.BASE_NAME, 0);
		// Very unlikely to be null, but could be.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			// Very unlikely to be null, but could be.
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes before returning, so a readStatus that follows sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Convenience method allows for checking whether or not an IntentService
	 * being managed is in the middle of expanding a playlist.
	 * 
	 * @param context
	 *            ContextWrapper for getting SharedPreferences (typically,
	 *            IntentService to be managed).
	 * 
	 * @return boolean If expanding is in progress, true. Otherwise, false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Uses the stored status, so it works from any context that can open these preferences.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method.
	 * 
	 * @param context
	 *            ContextWrapper for getting SharedPreferences (typically,
	 *            IntentService to be managed).
	 * 
	 * @return boolean Whether or not playlist is being loaded (or expanded,
	 *         which assumes that Loading has already been completed)
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading too.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method allows for checking whether or not an IntentService
	 * being managed is saving (or expanding) a playlist.
	 * 
	 * @param context
	 *            ContextWrapper for getting SharedPreferences (typically,
	 *            IntentService to be managed).
	 * 
	 * @return boolean If saving or expanding is in progress, true. Otherwise,
	 *         false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		// EXPANDING counts as saving too.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers use broadcastManager, so none may run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			String action = intent.getAction();
			String filename = null;
			if (Audioplayer_1588786386_81110608d4_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so an empty name moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				// Missing max-age extra defaults to 24 * 3600 * 1000 = 86,400,000 ms.
				// createLoadIntent passes 0 instead.
				filename = intent.getStringExtra(Audioplayer_1588786386_81110608d4_PlaylistManager.EXTRA_FILENAME);
				// Default maximum age of playlist is one day (in milli-secs).
				long maxAgeMilliSecs = intent.getLongExtra(Audioplayer_1588786386_81110608d4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist.
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Was the loading interrupted?
					if (cancelled || (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
						// Interrupted while loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Tested ahead of the null case because a cancelled load also returns
						// null. A cancelled expander left from an earlier EXPAND also counts.
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						Intent intentBroadcastPlaylistLoaded = new Intent();
						intentBroadcastPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentBroadcastPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the intent goes to broadcastManager, so
						// getCurrentPlaylist already returns it then.
						currentPlaylist = playlist;
						intentBroadcastPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						intentBroadcastPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentBroadcastPlaylistLoaded);
					}
				}
			}
			else if (Audioplayer_1588786386_81110608d4_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Work on the playlist that is current when expanding starts.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String pId = playlistToExpand.id;
					// Each id defaults to 0 when its extra is absent. 0 is not a valid resource
					// id, so getStringArray throws, and all four extras are needed.
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
                    		
					// Resource id of the string array specifying files.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					// Resource id of the string array specifying file titles.
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					// Resource id of the string array specifying file
					// descriptions.
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					// Resource id of the string array specifying track types.
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Filename to save to after expanding, if requested.
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null one still saves if asked,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Resources resources = null;
					Playlist playlist = null;

					// Checked before any expander is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null
						&& (resources = this.getResources()) != null) {
						// Create an expander object.
						this.expander = new Playlist.PlaylistExpander(
							playlistToExpand.id, playlistToExpand.name);
						if (this.expander != null) {
							// Get resource arrays specifying files, titles,
							// descriptions and track types.
							String[] filesArray = resources
								.getStringArray(filesResId);
							String[] titlesArray = resources
								.getStringArray(titlesResId);
							String[] descriptionsArray = resources
								.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources
								.getStringArray(trackTypesResId);
							// Copy the playlist's properties to the expander.
							this.expander.sharedFile = playlistToExpand.sharedFile;
							this.expander.sharedDescription = playlistToExpand.sharedDescription;
							this.expander.sharedTitle = playlistToExpand.sharedTitle;
							this.expander.sharedType = playlistToExpand.sharedType;
							// Add the tracks and expand the playlist.
							playlist = expander.expand(filesArray, titlesArray,
								descriptionsArray, trackTypesArray).build();
						}
					}
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded result.
						AudioService
							.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intentBroadcastPlaylistExpanded = new Intent();
							intentBroadcastPlaylistExpanded
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcastPlaylistExpanded
								.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded result becomes current before the intent goes to
							// broadcastManager.
							currentPlaylist = playlist;
							intentBroadcastPlaylistExpanded
								.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager
								.sendBroadcast(intentBroadcastPlaylistExpanded);
						}
						// If requested, save the expanded playlist under the
						// specified filename.
						if (saveAfterExpanding) {
							// savePlaylist overwrites the status with SAVING, then SAVED or
							// ERROR_SAVING, so EXPANDED does not remain.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audioplayer_1588786386_81110608d4_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Handle the start of this service.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If this is a stop request...
		if (intent != null
			&& ACTION_CANCEL.equals(intent.getAction())) {
			// Note the cancellation.
			cancelled = true;
			// Stop loading if loading.
			if (loader != null) {
				// Written from the main thread while the worker may be loading. The loader field
				// is volatile for that reason.
				loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
			}
			// Stop expanding if expanding.
			if (expander != null) {
				expander.cancel();
			}
			// Stop ourselves.
			stopSelf();
		}
		// The CANCEL intent is still passed to super and queued. onHandleIntent matches no branch
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
