/*
 * Runs playlist loading, expansion and saving as queued requests on an IntentService worker
 * thread, choosing the work by each Intent's action. Every step records a PlaylistStatus in a
 * volatile field and also, by name, in private SharedPreferences, so the static readStatus-based
 * queries can report progress without a service instance. Outcomes go out as local broadcasts that
 * carry the filename, playlist id or status name. A loaded or expanded playlist becomes the static
 * currentPlaylist, which expansion and saving then read. A cancel request is acted on in
 * onStartCommand on the main thread, so it can reach work that is already running.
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

public class Audioplayer_1588785669_5650fb36fd_PlaylistManager extends IntentService {
    /**
     * Serves both as the SharedPreferences file name and as the prefix of every action and
     * broadcast name.
     */
    private static final String PREFS_NAME = "com.dranolix.songs.amardig.Audioplayer_1588785669_5650fb36fd.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
	// Extras use a shorter prefix than the actions and broadcasts.
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dranolix.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.dranolix.songs.amardig.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.dranolix.songs.amardig.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dranolix.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dranolix.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dranolix.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranolix.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranolix.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranolix.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String BC_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
	static final String BC_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BC_ERROR = PREFS_NAME + ".broadcast.ERROR";
	static final String BC_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
	static final String BC_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
	static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
	private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";
	/**
	 * 86400000 ms is 24 hours; onHandleIntent falls back to it when a load intent carries no
	 * max-age extra.
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 86400000;
	/**
	 * Zero turns off the staleness check in loadPlaylist, which only applies when maxAge > 0.
	 */
	static final int NO_MAX_AGE_MILLISECS = 0;
    /**
     * Static, so the playlist outlives each service instance and is shared with the static
     * accessors below.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so volatile is
     * needed for the write to be seen.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can interrupt or cancel the running work from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    
    public Audioplayer_1588785669_5650fb36fd_PlaylistManager() {
		super(Audioplayer_1588785669_5650fb36fd_PlaylistManager.class.getSimpleName());
	}

    static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1588785669_5650fb36fd_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// The cast matters: onHandleIntent reads this with getLongExtra, which ignores an int
		// extra and would fall back to the 24-hour default.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) NO_MAX_AGE_MILLISECS);
		return i;
	}

    /**
     * Reads the persisted status, so any context can ask; an expansion also counts as loading.
     */
    static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus== PlaylistStatus.LOADING || playlistStatus== PlaylistStatus.EXPANDING;
	}

    /**
     * Returns null on cancel, loader failure, stale file, missing file or I/O error. On cancel the
     * status stays LOADING; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before open, so the age is measured from the start of the
				// request.
				final long t = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) {
					return result;
				}
				final long age = t - loader.timestamp;
				// Example: maxAge 86400000 and a file stamped 25 hours ago gives age 90000000,
				// which is more than maxAge, so the result is STALE and null. A timestamp in the
				// future gives a negative age and is also STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					result = null;
				} else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		final String DEFAULT = PlaylistStatus.UNKNOWN.name();
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when nothing has been stored yet; valueOf throws
		// IllegalArgumentException if the stored name matches no constant.
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings && settings.contains(STATUS_KEY)) {
			final String statusname = settings.getString(STATUS_KEY, DEFAULT);
			result = PlaylistStatus.valueOf(statusname);
		}
		return result;
	}

	// Prefix shared by the actions and broadcasts of this service.
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Bad input is reported as ERROR_SAVING before any loader is made; a null filename is also
		// left out of the broadcast.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping the playlist, so onDestroy and cancel act on
		// the save rather than on an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads it. commit writes synchronously, so
		// other components reading preferences see the new status once this returns.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BC_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so each caller sets the status before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		// An expansion counts as saving too, because it may end with a save.
		return playlistStatus== PlaylistStatus.SAVING || playlistStatus== PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, so it must exist before onHandleIntent runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not interrupted while saving, so a save in progress can finish; a running
		// expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if (loader.isInProgress() || loader.isStarted()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
				}
			}
		}
		if (expander != null) {
			if (expander.isInProgress() || expander.isStarted()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so a missing or empty name goes
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (null != filename && !("".equals(filename))) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns: the service flag or a cancelled loader or
					// expander turns any result, even a loaded playlist, into CANCELLED_LOADING.
					if (!cancelled && (null == loader || !loader.isCancelled()) && (null == expander || !expander.isCancelled())) {
						if (playlist != null) {
							if (null != playlist) {
								final Intent i = new Intent();
								i.setAction(BC_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on success; a failed load leaves
								// the previous playlist in place.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(i);
							}
						} else {
							final Intent i = new Intent();
							i.setAction(BC_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must come
				// first, or the request ends with ERROR_EXPANDING.
				final Playlist oldplaylist = currentPlaylist;
				String savedPlaylistId = null;
				if (oldplaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					savedPlaylistId = oldplaylist.id;
				}
				Playlist playlist = null;
				// The four ids default to 0, which is not a valid resource id; getStringArray
				// throws Resources.NotFoundException for it, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldplaylist.id);
					return;
				} else if (oldplaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the old id and name, and the shared values are
						// copied from the old playlist before expand runs.
						expander = new Playlist.PlaylistExpander(oldplaylist.id, oldplaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.sharedFile = oldplaylist.sharedFile;
							expander.sharedDescription = oldplaylist.sharedDescription;
							expander.sharedTitle = oldplaylist.sharedTitle;
							expander.sharedType = oldplaylist.sharedType;
							playlist = expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// Checked after expand because a cancel can arrive from the main thread while it
				// runs; the error carries the id saved before expansion.
				if(null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (null != playlist) {
						final Intent i = new Intent();
						i.setAction(BC_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(i);
					}
					// The save runs within the same request, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, savedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this request is handled, not when it
				// was sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent is delivered. The cancel intent still goes
		// to super and is queued, but onHandleIntent has no branch for ACTION_CANCEL, so it does
		// nothing there.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
