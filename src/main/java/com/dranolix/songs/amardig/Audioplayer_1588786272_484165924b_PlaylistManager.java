/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static status queries
 * can answer from any component with a context. EXPAND and SAVE act on the static playlist that a
 * successful load, an expand or setLoadedPlaylist put there. CANCEL is acted on as soon as it
 * arrives, not in queue order: it flags the service and interrupts the current loader and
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

public class Audioplayer_1588786272_484165924b_PlaylistManager extends IntentService
{
  /**
   * Set only by a CANCEL in onStartCommand on the main thread and read by the worker, so volatile
   * makes the write visible there. Nothing in this class clears it, so it holds for the rest of
   * this service instance.
   */
  private volatile boolean cancelled;
  
  /**
   * Static, so it outlives this service instance. It stays null until the first successful load or
   * a setLoadedPlaylist call.
   */
  private static Playlist loadedPlaylist;

  /**
   * Holds whichever loader the worker used last, for loading or for saving, so that onStartCommand
   * and onDestroy on the main thread can mark it INTERRUPTED.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  /**
   * Assigned in onCreate, and every broadcast helper uses it, so none of them may run before
   * onCreate.
   */
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Kept after an EXPAND finishes, so an expander cancelled earlier also makes a later LOAD end as
   * CANCELLED_LOADING.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirror of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED intent read it, so
   * it must be set before they send. onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1588786272_484165924b_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1588786272_484165924b_PlaylistManager");
  }

  /**
   * The maximum age of 0 turns off the staleness check in loadPlaylist. An intent without that
   * extra gets one day instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1588786272_484165924b_PlaylistManager.class);
    localIntent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null on cancel, loader error, staleness, a missing file or an IOException. All but
   * cancel change the status; on cancel it stays as the caller set it.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // Stored in the field before open, so a CANCEL arriving during the read can reach this loader.
    loader = new Playlist.PlaylistLoader();
    
    Playlist playlist;
    
    if (loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        
        loader.open(this, paramString);
        // A failed open sets ERROR_LOADING. A cancelled one returns without a status change, and
        // onHandleIntent then sees the cancel and sets CANCELLED_LOADING.
        if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        
        if ((loader.isCancelled()) || (loader.hasFailed()))
        {
          return null;
        }
        
        // Example: with a maximum age of 86,400,000 ms and a timestamp 90,000,000 ms before now,
        // age is 90,000,000, above the limit, so the status becomes STALE and readPlaylist is
        // skipped.
        long age = now - loader.timestamp;
        
        // A positive maximum age rejects playlists older than that (or modified in the future)
        if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
        {
          setStatus(PlaylistStatus.STALE);
          
          return null;
        }
        
        playlist = loader.readPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService learns of the playlist here, before onHandleIntent stores it in the static
        // field and broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
        
        return playlist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException extends IOException, so this catch must stay before the general
        // one for NOT_FOUND to be reported rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
        
        return null;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        
        setStatus(PlaylistStatus.ERROR_LOADING);
        
        return null;
      }
    }
    
    return null;
  }

  /**
   * Reads the value that setStatus persisted, so no service reference is needed. With no STATUS
   * key stored it returns UNKNOWN. valueOf throws IllegalArgumentException for a string that is
   * not a constant name, but this class only stores name() values.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus1 = PlaylistStatus.UNKNOWN;
    
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      PlaylistStatus localPlaylistStatus2 = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      
      return localPlaylistStatus2;
    }
    return localPlaylistStatus1;
  }

  /**
   * Every action and broadcast string in this class starts with this prefix. The extra keys use a
   * different one.
   */
  public static String getActionPrefix()
  {
    return "com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.";
  }
  
  /**
   * Lets other code put a playlist in place for EXPAND and SAVE without running a LOAD.
   */
  static void setLoadedPlaylist(Playlist pPlaylist)
  {
    loadedPlaylist = pPlaylist; 
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, for example SAVE before any load, or a null or empty name fails at once
    // with ERROR_SAVING. When the name is null the error broadcast carries no FILENAME.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(paramString, null);
      
      return;
    }
    
    // Set again here because the EXPAND path arrives with status EXPANDED. While SAVING is the
    // status, onDestroy leaves this loader alone.
    setStatus(PlaylistStatus.SAVING);
    
    // Replaces the field, so a CANCEL during the save marks this saving loader INTERRUPTED.
    loader = new Playlist.PlaylistLoader(paramPlaylist);
    
    if (loader == null) { return; }
    
    try
    {
      loader.save(this, paramString);
      
      // Written before the broadcast, so a receiver calling getStatus already sees SAVED.
      setStatus(PlaylistStatus.SAVED);
      
      broadcastPlaylistSaved(paramString);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(paramString, null);
    }
  }

  /**
   * Each status change updates the field and commits to SharedPreferences on the calling thread.
   */
  private void setStatus(PlaylistStatus s)
  {
    status = s;
    
    persistStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent intent = new Intent();
    
    intent.setAction("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    
    intent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILENAME", paramString);
    
    localBroadcastManager.sendBroadcast(intent);
  }

  private void persistStatus(String paramString, PlaylistStatus s)
  {
    SharedPreferences prefs = getSharedPreferences("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(paramString, s.name());
        
        // commit blocks until the write is done, so the persisted status is current before any
        // broadcast that follows.
        editor.commit();
      }
    }
    
    return;
  }

  /**
   * STATUS always comes from the field, so callers set the failing status first. FILENAME and
   * PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent intent = new Intent();
    
    intent.setAction("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");

    intent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.STATUS", status.name());
    
    if (paramString1 != null)
    {
      intent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null)
    {
      intent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    
    localBroadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus pStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here.
    return (pStatus == PlaylistStatus.LOADING) || (pStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus pStatus = getStatus(paramContextWrapper);
    // EXPANDING counts here too, so during an expand both isLoading and isSaving return true.
    return (pStatus == PlaylistStatus.SAVING) || (pStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Runs when the service stops, after stopSelf or once the queue is empty. A loader still
    // reading, or already cancelled, is marked INTERRUPTED unless a save is under way. An expander
    // in the same state is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isInProgress()) || (loader.isCancelled())))
    {
      loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
    }
    if ((expander != null) && ((expander.isInProgress()) || (expander.isCancelled())))
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // IntentService may pass null when the service is restarted after its process was killed.
    // There is nothing to do then.
    if (paramIntent == null) {
    	return;
    	}

    String action = paramIntent.getAction();
    
    if ("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before any check, so getStatus and isLoading report it while the file is read.
      setStatus(PlaylistStatus.LOADING);
      
      Playlist loadedPlaylist = null;
      
      String paramString = paramIntent.getStringExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILENAME");
      
      long maxAgeMillis = paramIntent.getLongExtra("com.exampledev.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 1000 * 60 * 60 * 24 = 86400000 == milliseconds in 1 day
      
      if ((paramString == null) || ("".equals(paramString)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        
        broadcastError(paramString, null);
        
        return;
      }
      loadedPlaylist = loadPlaylist(paramString, maxAgeMillis);
      
      // This check comes after loadPlaylist and overrides whatever status it set, so a cancel wins
      // even over a successful read. In that case AudioService has already been told of the
      // playlist, but the static field and PLAYLIST_LOADED are skipped. A set cancelled flag makes
      // every later LOAD in this instance end here.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      { 
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(paramString, null);
        return;
      }
      
      if (loadedPlaylist != null)
      {
        if (loadedPlaylist != null)
        {
          // Stored before the broadcast, so a receiver calling getLoadedPlaylist gets the new
          // playlist.
          setLoadedPlaylist(loadedPlaylist);
          
          broadcastPlaylistLoaded(paramString, loadedPlaylist.id);
        }
        return;
      }
      
      // Sent with the status loadPlaylist left, for example STALE or NOT_FOUND. After a loader
      // cancel that status is still LOADING.
      Intent intent = new Intent();
      
      intent.setAction("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      
      intent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.STATUS", status.name());
      intent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILENAME", paramString);
      
      localBroadcastManager.sendBroadcast(intent);
      
      return;
    }
    
    if ("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.action.EXPAND".equals(action))
    {
      // With no static playlist this ends with ERROR_EXPANDING and an error broadcast without an
      // ID.
      setStatus(PlaylistStatus.EXPANDING);
      
      Playlist expanded = null, localPlaylist = getLoadedPlaylist();
      if (localPlaylist != null)
      {
        String pID = localPlaylist.id;
        
        // All four resource IDs must be supplied. A missing extra gives 0, and getStringArray
        // throws Resources.NotFoundException for an ID with no array.
        int filesResId = paramIntent.getIntExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = paramIntent.getIntExtra("com.exampledev.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = paramIntent.getIntExtra("com.exampledev.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = paramIntent.getIntExtra("com.exampledev.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        
        String pFileName = paramIntent.getStringExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILENAME");
        
        // A null filename passes the empty-string test, and savePlaylist then rejects it with
        // ERROR_SAVING. An empty filename skips the save.
        boolean saveAfterExpanding = (!"".equals(pFileName)) && (paramIntent.getBooleanExtra("com.exampledev.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
          broadcastError(null, localPlaylist.id);
          return;
        }
        else if (localPlaylist != null) {
          Resources r = getResources();
          if (r != null) {
            // The new expander goes into the field before expand runs, so onStartCommand can
            // cancel it partway through.
            expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);
            if (expander != null) {
              String[] arrayOfFiles = r.getStringArray(filesResId);
              String[] arrayOfTitles = r.getStringArray(titlesResId);
              String[] arrayOfDescriptions = r.getStringArray(descriptionsResId);
              String[] arrayOfTrackTypes = r.getStringArray(trackTypesResId);
              
              expander.sharedFile = localPlaylist.sharedFile;
              expander.sharedDescription = localPlaylist.sharedDescription;
              expander.sharedTitle = localPlaylist.sharedTitle;
              expander.sharedType = localPlaylist.sharedType;
               
              expanded = (expander.expand(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes)).build();
            }
          }
        }
        
        // Checked after expand returns, so a cancelled expander gives CANCELLED_EXPANDING even if
        // build produced a playlist.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
          broadcastError(null, pID);
          
          return;
        }
        
        if (expanded != null) //success
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          AudioService.onPlaylistExpanded(expanded);
          
          if (expanded != null) //success
          {
            Intent intent = new Intent();
            
            intent.setAction("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // This is the static field, because the LOAD branch's local variable of the same name
            // is out of scope here. The expanded playlist replaces the loaded one for later EXPAND
            // and SAVE.
            loadedPlaylist = expanded;
            intent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            
            localBroadcastManager.sendBroadcast(intent);
          }
          
          if (saveAfterExpanding)
          {
            // Runs after EXPANDED is broadcast, and moves the status on to SAVING and then SAVED
            // or ERROR_SAVING.
            savePlaylist(expanded, pFileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          
          broadcastError(null, pID);
        }
      }
      else
      { 
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        
        broadcastError(null, null);
      }
      
      return;
    }
    
    if ("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again. With no loaded playlist, or a null or empty filename, it
      // ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      
      String paramString = paramIntent.getStringExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILENAME");
      
      savePlaylist(getLoadedPlaylist(), paramString);
      
      return;
    }
    
    // CANCEL is acted on in onStartCommand when it arrives, so nothing is left to do once the
    // queue reaches it.
    if ("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.action.CANCEL".equals(action))
    {
    }
    
    return;
  }

  /**
   * Sent only after the static field holds the playlist whose ID it carries.
   */
  private void broadcastPlaylistLoaded(String paramString1, String paramString2)
  {
	Intent localIntent = new Intent();
    
    localIntent.setAction("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.broadcast.PLAYLIST_LOADED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    
    localIntent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.FILENAME", paramString1);
    localIntent.putExtra("com.exampledev.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    
    localBroadcastManager.sendBroadcast(localIntent);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
    // reaches a LOAD or EXPAND already running on the worker, rather than waiting behind it.
    if ((paramIntent != null) && ("com.exampledev.songs.amardig.Audioplayer_1588786272_484165924b.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      cancelled = true;
      
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
      }
      
      if (expander != null)
      {
        expander.cancel();
      }
      
      // With no start ID, stopSelf stops the service without waiting for queued intents. The
      // CANCEL intent is still passed to super below.
      stopSelf();
    }
    
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
