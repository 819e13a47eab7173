/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to in-process receivers through LocalBroadcastManager. Status changes go
 * through setStatus, which keeps the status in a volatile field and also commits it to private
 * SharedPreferences, so the static readStatus and is...Or... helpers can query it from any context
 * without a live instance. A loaded or expanded playlist is kept in the static currentPlaylist,
 * and EXPAND and SAVE act on it, so a LOAD or setCurrentPlaylist call must come first. CANCEL is
 * handled in onStartCommand on the main thread: it raises flags and interrupts the running loader
 * or expander, and the worker checks those flags after each long step.
 */
package com.dranolix.songs.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588786330_cf409c4217_PlaylistManager extends IntentService
{
    /**
     * Preferences file that holds the one PREF_STATUS entry; the value stored is the enum
     * constant's name, which readStatus turns back into a PlaylistStatus with valueOf.
     */
    private static final String PREFS_NAME = "com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance: an IntentService stops once its queue is
     * empty, and a later EXPAND or SAVE still finds the playlist here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only in onStartCommand and never reset, so once CANCEL arrives, every later request
     * handled by this instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, on the main thread,
     * can reach the object the worker is using.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    public Audioplayer_1588786330_cf409c4217_PlaylistManager() // First lifecycle call
    {
        // The name given to the IntentService becomes the name of its worker thread.
        super("Audioplayer_1588786330_cf409c4217_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The request carries a max age of 0, which turns off the staleness check in loadPlaylist, so
     * any saved timestamp is accepted. A LOAD intent without this extra gets a one-day limit
     * instead (86400000 ms in onHandleIntent). The caller still has to pass the intent to
     * startService.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent result = new Intent("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.action.LOAD", null, context, Audioplayer_1588786330_cf409c4217_PlaylistManager.class);
        result.putExtra("com.example.songs.amardig.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.example.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return result;
    }

    /**
     * Returns null when the load is cancelled or fails, or when the file is stale, missing or
     * unreadable. Only failed, stale, missing, unreadable and fresh set a status here; a cancelled
     * load leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        // A new loader is made for each load and published in the field before open runs, so a
        // CANCEL or onDestroy during the read can mark it INTERRUPTED.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try{
                // The clock is read before open, so the age is measured from the moment the load
                // began, not from when the read finished.
                long timeNow = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    // Worked example with maxAge 86400000: a timestamp 90000000 ms old gives diff
                    // 90000000 > maxAge, so the result is STALE and null. A timestamp in the
                    // future gives diff < 0 and is also treated as stale. With maxAge 0 the file
                    // is read whatever its age.
                    long diff = (timeNow - playlistLoader.timestamp);
                    if(maxAge > 0 && (diff < 0 || diff > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // sends PLAYLIST_LOADED.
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
     * Static, so the status can be read without a service instance. It returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains(PREF_STATUS))
            {
                result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The common prefix of the action and broadcast strings used in this class.
     */
    public static String getActionPrefix()
    {
        return "com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. A successful save ends in SAVED and PLAYLIST_SAVED. If save throws an
     * IOException, the result is ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean savedOk = false;

        if(playlist != null && filename != null && !"".equals(filename))
        {
            // The SAVE action has already set SAVING, but the EXPAND path arrives here from
            // EXPANDED. While the status is SAVING, onDestroy leaves the loader uninterrupted.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null)
            {
                try {
                    playlistLoader.save(this, filename);
                    savedOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if(savedOk)
                {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            }
            else
            {
                return;
            }
        }

        // Covers both invalid input and a save that threw.
        if(!savedOk)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates this instance's field first and then the persisted copy that the static readers use.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.songs.amardig.PlaylistManager.extra.FILENAME", filename);
        // broadcastManager is set in onCreate, so these helpers work only after that has run.
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the failure status before
     * calling this. Filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // For example, after a failed EXPAND this reads ERROR_EXPANDING, and after a cancelled one
        // it reads CANCELLED_EXPANDING.
        intent.putExtra("com.example.songs.amardig.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        {
            intent.putExtra("com.example.songs.amardig.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null)
        {
            intent.putExtra("com.example.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it answers correctly across instances and from any component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // IntentService calls onCreate before it hands any intent to onHandleIntent, so every
        // broadcast helper finds this set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish; otherwise a running or started loader is marked
        // INTERRUPTED. A running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isInProgress() || playlistLoader.isStarted()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isInProgress() || playlistExpander.isStarted()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        if (intent != null)
        {
            action = intent.getAction();
            if ("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename is checked, so even an invalid request passes
                // through LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.example.songs.amardig.PlaylistManager.extra.FILENAME");
                long maxAgeMilliSecs = intent.getLongExtra("com.example.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation can come from the instance flag, from the loader, or from an
                    // expander left over from an earlier EXPAND in this instance. Any one of them
                    // turns the outcome into CANCELLED_LOADING, even if a playlist was read.
                    boolean cancel = (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()));
                    if (cancel)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.example.songs.amardig.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.example.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING so that receivers can tell the
                        // cases apart.
                        broadcast.putExtra("com.example.songs.amardig.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.example.songs.amardig.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // A null or empty filename ends here without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String existingPlaylistId = null;
                // A local copy, so a setCurrentPlaylist call during the expansion does not change
                // which playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;
                if(playlistToExpand != null)
                {
                    existingPlaylistId = playlistToExpand.id;
                    // Four string-array resource ids whose arrays are passed together to expand.
                    int filesResId = intent.getIntExtra("com.example.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.example.songs.amardig.PlaylistManager.extra.FILENAME");

                    // Saving needs the flag and a non-empty name. A null filename passes this test
                    // and is then rejected in savePlaylist as ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra("com.example.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // Published in the field before the slow expand, so CANCEL can reach
                            // it during the expansion.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                // The shared attributes of the source playlist are copied so the
                                // expanded playlist keeps them.
                                playlistExpander.sharedFile = playlistToExpand.sharedFile;
                                playlistExpander.sharedDescription = playlistToExpand.sharedDescription;
                                playlistExpander.sharedTitle = playlistToExpand.sharedTitle;
                                playlistExpander.sharedType = playlistToExpand.sharedType;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // Checked after build because cancel() may be called from the main thread
                    // during expand.
                    boolean cancel = (playlistExpander != null && playlistExpander.isCancelled());
                    if(cancel)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                    else
                    {
                        // playlist stays null when getResources returned null.
                        if(playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. currentPlaylist is
                            // replaced with it only afterwards.
                            AudioService.onPlaylistExpanded(playlist);
                            if(playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, as in the LOAD path, so receivers
                                // see the expanded playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.example.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving happens after the EXPANDED broadcast, so the status goes on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingPlaylistId);
                        }
                    }
                }
                else
                {
                    // No current playlist: existingPlaylistId is still null, so the error
                    // broadcast carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                }
            }
            else if ("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.example.songs.amardig.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, which is why
     * CANCEL can take effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();

            if ("com.example.songs.amardig.Audioplayer_1588786330_cf409c4217.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if(playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // stopSelf without an id asks for the service to stop regardless of other requests
                // still in the queue. The CANCEL intent itself is still passed to super and
                // queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
