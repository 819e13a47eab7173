/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static helpers can report progress
 * to other components without a service instance. Results go out as local broadcasts that carry
 * the status name, filename and playlist id, and a loaded or expanded playlist replaces the static
 * current playlist. Cancel requests are caught in onStartCommand on the main thread, which flags
 * the loader or expander while onHandleIntent is still busy with it.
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

public class Audioplayer_1588786197_96d5ad85bc_PlaylistManager extends IntentService {

	/**
	 * Static, so the service and its static accessors share it across service instances; it is
	 * replaced by setCurrentPlaylist or by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and mark these on the main thread while
	 * onHandleIntent replaces them on the worker thread; the loader field holds the loader for
	 * both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * In-memory copy of the last status; the broadcasts read this field, not the prefs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel request sets this, it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The prefs file name is the actions prefix without its trailing dot; extras use a different
	 * prefix from actions.
	 */
	private final static String
		ACTIONS_PREFIX									= "com.example.songs.amardig.Audioplayer_1588786197_96d5ad85bc.PlaylistManager.",
		ACTION_LOAD										= ACTIONS_PREFIX + "action.LOAD",
		ACTION_EXPAND									= ACTIONS_PREFIX + "action.EXPAND",
		ACTION_SAVE										= ACTIONS_PREFIX + "action.SAVE",
		ACTION_CANCEL									= ACTIONS_PREFIX + "action.CANCEL",
		BROADCAST_PREFIX								= ACTIONS_PREFIX + "broadcast.",
		BROADCAST_PLAYLIST_LOADED						= BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_EXPANDED						= BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED						= BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_NOT_LOADED					= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_ERROR									= BROADCAST_PREFIX + "ERROR",
		STATUS_PREFS_NAME								= ACTIONS_PREFIX.substring(0, ACTIONS_PREFIX.lastIndexOf('.')),
		STATUS_PREFS_KEY								= "STATUS",
		EXTRAS_PREFIX									= "com.example.songs.amardig.PlaylistManager.extra.",
		EXTRA_FILES_RES_ID								= EXTRAS_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID								= EXTRAS_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID						= EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID						= EXTRAS_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_FILENAME									= EXTRAS_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS							= EXTRAS_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING						= EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_STATUS									= EXTRAS_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID								= EXTRAS_PREFIX + "PLAYLIST_ID";

	public Audioplayer_1588786197_96d5ad85bc_PlaylistManager()
	{
		super("Audioplayer_1588786197_96d5ad85bc_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTIONS_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588786197_96d5ad85bc_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * These helpers read the persisted status, so any component with a context can call them even
	 * when the service isn't running; they see whatever status was last committed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	} // isLoadingOrExpanding(ContextWrapper)

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Keeps both copies in step; broadcasts read the field, and getStatus reads the prefs.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Also write it to the shared prefs so other objects can read it.
		putStatus(STATUS_PREFS_KEY, newStatus);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREFS_KEY))
			{
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued; a cancel here reaches
	 * a loader or expander that is blocking the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancelling is handled here because onHandleIntent() only runs once the earlier intents are done.
		String action = null;
		if (intent != null && (action = intent.getAction()) != null)
		{
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					// Mark the running load or save as cancelled.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// Stopping leads to onDestroy, which also interrupts any loader or expander still
				// marked as started or in progress.
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass and later reaches onHandleIntent,
		// where it has no effect.
		return super.onStartCommand(intent, flags, startId);

	} // onStartCommand(Intent, int, int)

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only an unfinished load is interrupted.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isStarted() || playlistLoader.isInProgress())
			{
				// Mark the unfinished load as cancelled.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isInProgress()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// All three cancel signals are checked because a cancel may arrive while
					// loadPlaylist is blocking; a cancelled load is reported as CANCELLED_LOADING
					// through the error broadcast, not as not-loaded.
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (loadedPlaylist != null)
						{
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						}
						else
						{
							// Status here is STALE, NOT_FOUND or ERROR_LOADING. It is sent with the
							// broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else
				{
					// There's no filename, so we can't load the playlist.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}

				return;

			} // if (ACTION_LOAD.equals(action))
			else if (ACTION_EXPAND.equals(action))
			{
				// Expands the current playlist from four string-array resources whose ids come
				// from the extras; a missing extra gives id 0.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null)
				{
					String currentPlaylistID = playlistToExpand.id;

					/*
					 * The Intent used to start this action should have the integer resource IDs of
					 * string arrays containing the file names, titles, descriptions and track types.
					 */
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
							titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes the empty-string test, so saving still runs if the
					// flag is set, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] trackFileNames = null, trackTitles = null, trackDescriptions = null, trackTypes = null;
					Playlist expandedPlaylist = null;

					// A cancel that arrived before this request started ends it here, before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (playlistExpander != null)
							{
								trackFileNames = res.getStringArray(filesResID);
								trackTitles = res.getStringArray(titlesResID);
								trackDescriptions = res.getStringArray(descriptionsResID);
								trackTypes = res.getStringArray(trackTypesResID);

								/*
								 * Copy the remaining playlist fields to the expander.
								 */
								playlistExpander.sharedFile = playlistToExpand.sharedFile;
								playlistExpander.sharedDescription = playlistToExpand.sharedDescription;
								playlistExpander.sharedTitle = playlistToExpand.sharedTitle;
								playlistExpander.sharedType = playlistToExpand.sharedType;

								// expand returns a builder whose build gives the new playlist; a
								// cancel during expand is picked up right after by isCancelled.
								expandedPlaylist = playlistExpander.expand (	trackFileNames,
																				trackTitles,
																				trackDescriptions,
																				trackTypes)
																	.build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylistID);

						return;
					}

					if (expandedPlaylist != null)
					{
						// The audio service is told before the broadcast, and the broadcast makes
						// the expanded playlist current; an optional save then moves the status on
						// to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, currentPlaylistID);
					}

					return;

				} // if (playlistToExpand != null)
				else
				{
					// Playlist to expand is null, so we can't expand it.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

					return;
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null current playlist or a missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

				return;

			} // if (ACTION_SAVE.equals(action))
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}

		} // if (intent != null)

	} // onHandleIntent(Intent)

	/**
	 * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
	 * and the data is young enough; otherwise it returns null with status ERROR_LOADING, STALE or
	 * NOT_FOUND, or still LOADING when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		// Kept in the field so a cancel on the main thread can mark it interrupted while open is
		// blocking.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// The start time is taken before open, so time spent loading doesn't count toward
				// the playlist's age.
				long millisLoadStarted = System.currentTimeMillis();

				// NOTE: This method won't return till it's finished!
				playlistLoader.open(this, filename);
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: a load started at 100000 with a stored timestamp of 40000 gives an
					// age of 60000; with the one-day default that is fresh, and with a max age of
					// 50000 it is stale. A timestamp later than the start gives a negative age,
					// which is also stale, and a max age of 0 or less skips the check.
					long age = millisLoadStarted - playlistLoader.timestamp;

					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// The playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistLoader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// FileNotFoundException must be caught before IOException because it is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return result;

	} // loadPlaylist(String, long)

	/**
	 * Puts a new loader that wraps the playlist into the shared loader field, so onStartCommand
	 * can mark the save interrupted too; onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		//noinspection ConstantConditions
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null)
		{
			return;
		}

		try
		{
			// Success gives SAVED and a saved broadcast; an IOException gives ERROR_SAVING and an
			// error broadcast with the filename.
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	} // savePlaylist(Playlist, String)

	/*
	 * Common function to put (commit) a status string to SharedPreferences.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		// commit writes synchronously on the calling thread, which is the worker thread for every
		// call made from onHandleIntent.
		SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);

		if (statusPrefs != null)
		{
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/*
	 * Functions to broadcast status changes using Intents.
	 */
	private void broadcastPlaylistLoaded (Playlist playlist, String filename)
	{
		// The playlist becomes current before the broadcast is sent, so receivers that call
		// getCurrentPlaylist see the new one.
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded playlist becomes the current one.
			currentPlaylist = expandedPlaylist;

			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved (String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the status left by loadPlaylist, so receivers can tell STALE apart from NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status is always included, but the filename and playlist id only when known, so
	 * receivers must handle either one being absent.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			// In some cases, we don't know which filename we tried to expand or save.
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		localBroadcastManager.sendBroadcast(intent);
	}
}
