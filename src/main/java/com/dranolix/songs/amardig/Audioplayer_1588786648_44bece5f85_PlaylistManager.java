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

/**
 * IntentService responsible for loading, expanding and saving local playlists on a background
 * thread. The classes {@code Playlist.PlaylistLoader} and {@code Playlist.PlaylistExpander} are
 * utilized here.
 * <p/>
 * This service serves other application components in several ways:
 * <p/>
 * - Requests to load, save, expand, or cancel operations on playlists are sent to this service as
 * intents. The service performs them in the background and reports the result through local
 * broadcasts. See {@code createLoadIntent()}, {@code onHandleIntent()}, and
 * {@code onStartCommand()}.
 * <p/>
 * - The last known status is kept in a preferences file, so that other components can query it
 * through the static methods of this class.
 */
public class Audioplayer_1588786648_44bece5f85_PlaylistManager extends IntentService {

    private final static String ACTION_PREFIX =
            "com.dranolix.songs.amardig.Audioplayer_1588786648_44bece5f85.PlaylistManager.";

    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Prefix of the extras, which differs from the prefix of the actions
     */
    private final static String EXTRA_PREFIX = "com.dranolix.songs.amardig.PlaylistManager.";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * The maximum playlist age; an older playlist is reported as stale instead of being parsed
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private final static String PREFERENCES_FILE =
            "com.dranolix.songs.amardig.Audioplayer_1588786648_44bece5f85.PlaylistManager";

    /**
     * Default max age of a playlist before it is reported as stale
     */
    protected final static long MAX_AGE_MILLISECS_DEFAULT = 24 * 60 * 60 * 1000; // one day

    /**
     * Name of the key for the status in preferences
     */
    protected final static String STATUS_KEY = "STATUS";

    /**
     * The loader for the playlists XMLs
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The class used to expand the playlists, if relevant
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Whether the loading has been cancelled
     */
    private volatile boolean cancelRequested;

    /**
     * The object used to send updates to other components of the app
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Keeps the current status, but also saves it so that other classes can know when the loading
     * is done by using static methods.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Keeps a reference to the current playlists retrieved and attached to the service. Typically,
     * playlists are loaded from storage, then expanded, then saved.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a new instance of this service and gives it a label
     */
    public Audioplayer_1588786648_44bece5f85_PlaylistManager() {
        // IntentService uses this name for its worker thread. Intents are handled there one at a
        // time.
        super("Audioplayer_1588786648_44bece5f85_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist and returns it. The {@code MAX_AGE_MILLISECS} parameter
     * is set to zero, so the age of the file is not checked.
     *
     * @param _context  The {@code Context} on which to base this {@code Intent}
     * @param fileName The name of the file to load
     * @return The {@code Intent} to be send to this service
     */
    static Intent createLoadIntent(Context _context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, _context,
                Audioplayer_1588786648_44bece5f85_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero disables the age check in loadPlaylist. An intent without this extra would use the
        // one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist by calling the {@code PlaylistLoader} class, which will load individual
     * tracks into memory
     *
     * @param fileName        The name of the XML file to load
     * @param maxAgeMillisecs The maximum age of the file; zero or less disables the check
     * @return A newly instantiated {@code Playlist} parsed from the XML file, or null if loading is interrupted or a
     * fault happens
     */
    private Playlist loadPlaylist(
            final String fileName,
            final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The timestamp is taken before open(), so the age includes no loading time. A
                // file modified after this instant has a negative age and is treated as stale.
                long currentTS = System.currentTimeMillis();
                loader.open(this, fileName);

                // If the loader reports cancelled or failed here, nothing is parsed and null is
                // returned. A failure is ERROR_LOADING; a cancel leaves the status as the caller
                // set it.
                if (loader.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTS - loader.timestamp;
                    // With the one-day default, maxAgeMillisecs is 86,400,000. A file 90,000,000
                    // ms old is STALE and is not parsed, so null is returned.
                    if (maxAgeMillisecs > 0
                            && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves a playlists to disk, locally
     *
     * @param playlist The {@code Playlist} object to save
     * @param fileName The name of the XML file to save
     */
    private void savePlaylist(final Playlist playlist, String fileName) {

        // A null playlist, a null name or an empty name skips saving and reports ERROR_SAVING.
        if ((playlist != null)
                && (fileName != null)
                && !"".equals(fileName)) {

            updateStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later cancel targets the saving loader.
            // onDestroy skips cancelling while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from falling through to the error report
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Reads the current status from preferences file and returns a readable status object.
     *
     * @param context the {@code ContextWrapper} whose preferences are read
     * @return the {@code PlaylistStatus} of this playlist manager service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The value is the last one persisted, not a live state. A run that ended without a final
        // updateStatus leaves LOADING, SAVING or EXPANDING behind.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the action prefix
     *
     * @return The {@code String} action prefix used by this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the {@code Playlist} object to reference
     *
     * @param _playlist The {@code Playlist} object to reference
     */
    static void setCurrentPlaylist(final Playlist _playlist) {
        currentPlaylist = _playlist;
    }

    /**
     * Returns the {@code Playlist} object currently referenced
     *
     * @return The current {@code Playlist}, or null if none is set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine if the {@code Context} in which this instance was called from is expanding a
     * {@code Playlist}
     *
     * @return True if the last known {@code PlaylistStatus} was {@code EXPANDING}
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the {@code Context} in which this instance was called from is either
     * loading or expanding a {@code Playlist}
     *
     * @return True if the last known {@code PlaylistStatus} was either {@code LOADING} or
     * {@code EXPANDING}
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus sts = readStatus(cw);
        return (sts == PlaylistStatus.LOADING) || (sts == PlaylistStatus.EXPANDING);
    }

    /**
     * Determine if the {@code Context} in which this instance was called from is either
     * saving or expanding a {@code Playlist}
     *
     * @return True if the last known {@code PlaylistStatus} was either {@code SAVING} or
     * {@code EXPANDING}
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus sts = readStatus(cw);
        // EXPANDING counts as saving because an expand request may end with a save of the expanded
        // playlist.
        return (sts == PlaylistStatus.SAVING) || (sts == PlaylistStatus.EXPANDING);
    }

    /**
     * Necessary to initialize a local broadcast manager so we can send intents from this service to
     * other app components
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels loading and expanding when the service is destroyed
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isInProgress() || loader.isStarted())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
        }

        if ((expander != null)
                && (expander.isInProgress() || expander.isStarted())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The main method of this service. It processes the load, expand and save intents and
     * broadcasts their results.
     *
     * @param intent The {@code Intent} to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                String playlistFileName;

                // LOADING is persisted before the extras are checked, so isLoading is true even
                // for a request that is about to fail.
                updateStatus(PlaylistStatus.LOADING);

                playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // passes 0, which disables the age check.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS_DEFAULT);

                if ((playlistFileName == null) || "".equals(playlistFileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                } else {

                    Playlist playlist = null;
                    playlist = loadPlaylist(playlistFileName, maxAgeMS);

                    // Cancellation is checked before the result, so a playlist parsed just before
                    // a cancel is still reported as an error.
                    if (cancelRequested || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can call
                            // getCurrentPlaylist immediately.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so replacing it during this run does not change
                // which playlist is expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String currentPlaylistID = playlist.id;
                    // Each resource id extra is required. With the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An absent file name is null, not "", so it passes this test. savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(fileName);

                    // the expanded playlist; stays null when expanding is cancelled or fails
                    Playlist expandedPlaylist = null;

                    if (cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {

                            expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.sharedFile = playlist.sharedFile;
                                expander.sharedDescription = playlist.sharedDescription;
                                expander.sharedTitle = playlist.sharedTitle;
                                expander.sharedType = playlist.sharedType;

                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, and the save below
                            // runs after it. Receivers therefore see EXPANDED before SAVED or
                            // ERROR.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                String playlistPath;

                updateStatus(PlaylistStatus.SAVING);

                // With no current playlist, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                playlistPath = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, playlistPath);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Called when this service has been started by an intent
     *
     * @param intent  The {@code Intent} used to invoke the service
     * @param flags   Additional data about this start request
     * @param startId A unique integer representing this specific request to start
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancelling happens here because onStartCommand runs on the main thread as soon as
            // the intent arrives. In onHandleIntent it would wait behind the job it is meant to
            // stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy, which cancels the loader and expander again.
                stopSelf();
            }
        }
        // The cancel intent still goes to the worker queue, where onHandleIntent ignores
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the broadcast intent for PLAYLIST_SAVED in order to update the user interface of other app
     * components from this service
     */
    private void broadcastPlaylistSaved(String saveFileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, saveFileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends the broadcast intent for ERROR in order to update the user interface of other
     * app components from this service
     *
     * @param sourceFileName   The name of the file concerned, or null
     * @param sourcePlaylistID The id of the playlist concerned, or null
     */
    private void broadcastError(String sourceFileName, String sourcePlaylistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current field value, so callers call updateStatus before
        // broadcastError to report the new status.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (sourceFileName != null)
            localIntent.putExtra(EXTRA_FILENAME, sourceFileName);
        if (sourcePlaylistID != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistID);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Updates the preferences file to save the last known status. This field is queried by the
     * readStatus() method.
     *
     * @param newStatus The new status
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    /**
     * Helper method to store the playlists status value into key/value preferences file
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value. It blocks only the worker thread for calls made from
                // onHandleIntent.
                editor.commit();
            }
        }
    }

}
