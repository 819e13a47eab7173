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
 * Runs each queued intent in turn on one worker thread. The current status is also written to
 * shared preferences, so other components can read it through getStatus without binding to the
 * service.
 */
public class PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_STATUS = "com.sampledev.songs.amardig.PlaylistManager.extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID = "com.sampledev.songs.amardig.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.sampledev.songs.amardig.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.sampledev.songs.amardig.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;  
    private static Playlist currentPlaylist;	
        
    public PlaylistManager() {
        super("Audioplayer_1588786505_05c98695e4_PlaylistManager");        
    }

    public static String getPrefix() \u007B return "com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager."; \u007D

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
    static Intent createLoadIntent(Context context, String filename) \u007B
        Intent intent = new Intent("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    \u007D
        
    static PlaylistStatus getStatus(ContextWrapper context) \u007B
    	PlaylistStatus result = PlaylistStatus.UNKNOWN; 
 		SharedPreferences prefs = context.getSharedPreferences("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) \u007B
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	\u007D
 		return result;
	\u007D
         
    static boolean isExpanding(ContextWrapper context) \u007B
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    \u007D    
             
    static boolean isLoadingOrExpanding(ContextWrapper context) \u007B
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    \u007D    

    static boolean isSavingOrExpanding(ContextWrapper context) \u007B
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    \u007D    

    static Playlist getCurrentPlaylist() \u007B
    	return currentPlaylist;
    \u007D

    static void setCurrentPlaylist(Playlist playlist) \u007B
    	currentPlaylist = playlist;
    \u007D
               
    @Override
    public void onCreate() \u007B
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    \u007D
    
	@Override
	public void onDestroy() \u007B
    	if (status != PlaylistStatus.SAVING) \u007B
    		if (loader != null) \u007B
	    		if (loader.isStarted() || loader.isInProgress()) \u007B
	    			loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
	    		\u007D
	    	\u007D
    	\u007D
    	if (expander != null) \u007B
    		if (expander.isStarted() || expander.isInProgress()) \u007B
	    		expander.cancel();
    		\u007D
    	\u007D
		super.onDestroy();
	\u007D

    @Override
    protected void onHandleIntent(Intent intent) \u007B
		if (intent != null) \u007B
	    	final String action = intent.getAction();
	        if ("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.action.LOAD".equals(action)) \u007B
	        	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.sampledev.songs.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	if (filename != null && !"".equals(filename)) \u007B	        		
	        		final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);        		
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) \u007B 	        				        			
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			sendErrorBroadcast(filename, null);
	        		\u007D
	        		else \u007B        			
	        			if (playlist != null) \u007B	        		
	        				notifyPlaylistLoaded(filename, playlist);	        				        				        			        				        		
	        			\u007D
	        			else \u007B        				
	        				Intent rIntent = new Intent();
       						rIntent.setAction("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       						rIntent.addCategory(Intent.CATEGORY_DEFAULT);
       						rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.STATUS", status.name());
       						rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME", filename);
       						broadcastManager.sendBroadcast(rIntent);
	        			\u007D        				
        			\u007D
        		\u007D
        		else \u007B
	        		setStatus(PlaylistStatus.ERROR_LOADING);        				
	        		sendErrorBroadcast(filename, null);
        		\u007D
	        \u007D
	        else if ("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.action.EXPAND".equals(action)) \u007B
	        	expandPlaylist(intent);	        		        	
	        \u007D
	        else if ("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.action.SAVE".equals(action)) \u007B	        	
	        	setStatus(PlaylistStatus.SAVING);	        		        	
	        	savePlaylist(currentPlaylist, intent.getStringExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME"));    
	        \u007D
	        else if ("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.action.CANCEL".equals(action)) \u007B	        	
	        	// cancelling is handled in onStartCommand
	        \u007D
		\u007D
    \u007D
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) \u007B
    	if (intent != null) \u007B    	        
	    	final String action = intent.getAction();
	        if ("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.action.CANCEL".equals(action)) \u007B
	        	cancelled = true;
	        	if (loader != null) \u007B
	        		loader.state = Playlist.PlaylistLoader.LoaderState.INTERRUPTED;
	        	\u007D
	        	if (expander != null) \u007B
	        		expander.cancel();
	        	\u007D
	        	stopSelf();
	        \u007D	        
    	\u007D
        return super.onStartCommand(intent, flags, startId);
	\u007D
            
    private void savePlaylist(Playlist playlist, String filename) \u007B        
    	if (playlist != null && filename != null && !"".equals(filename)) \u007B        	
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) \u007B return; \u007D
			try \u007B
				loader.save(this, filename);			
	       		setStatus(PlaylistStatus.SAVED);
	       		sendPlaylistSavedBroadcast(filename);
	       		return;
			\u007D
			catch (IOException ioex) \u007B
				ioex.printStackTrace();
			\u007D			
    	\u007D        
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	sendErrorBroadcast(filename, null);
	\u007D    

    private void expandPlaylist(Intent intent) \u007B    	
    	setStatus(PlaylistStatus.EXPANDING);
    	final Playlist playlist = currentPlaylist;        				        		        		        		
		if (playlist != null) \u007B			
    		final String playlistId = playlist.id;
	    		final int filesResId = intent.getIntExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILES_RES_ID", 0);
	    		final int titlesResId = intent.getIntExtra("com.sampledev.songs.amardig.PlaylistManager.extra.TITLES_RES_ID", 0);
	    		final int descriptionsResId = intent.getIntExtra("com.sampledev.songs.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    		final int typesResId = intent.getIntExtra("com.sampledev.songs.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME");
		        final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.sampledev.songs.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	    		Playlist expandedPlaylist = null;
	    		if (cancelled) \u007B	    		
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				sendErrorBroadcast(null, playlist.id);	    		        				        		        		
    				return;
	    		\u007D
	    		else \u007B
	        	   	Resources resources = getResources();
		        	if (resources != null \u0026\u0026 playlist != null) \u007B
	        			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);					        			
	        			if (expander != null) \u007B
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(typesResId);						
							expander.sharedFile = playlist.sharedFile;
							expander.sharedDescription = playlist.sharedDescription;
							expander.sharedTitle = playlist.sharedTitle;
							expander.sharedType = playlist.sharedType;
	        				expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	        			\u007D		        			
    				\u007D
    			\u007D    			
				if (expander != null \u0026\u0026 expander.isCancelled()) \u007B        			
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				sendErrorBroadcast(null, playlistId);	    		        				        		        		
                	return;
				\u007D
				else if (expandedPlaylist != null) \u007B	   
	        		setStatus(PlaylistStatus.EXPANDED);
    		    	AudioService.onPlaylistExpanded(expandedPlaylist);		
    				if (expandedPlaylist != null) \u007B
    					Intent rIntent = new Intent();
    					rIntent.setAction("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    					rIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					currentPlaylist = expandedPlaylist;
    					rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
    			        broadcastManager.sendBroadcast(rIntent);
    				\u007D			        
    				if (saveAfterExpanding) \u007B
    					savePlaylist(expandedPlaylist, filename);
    				\u007D
	       		\u007D
	        	else \u007B
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		sendErrorBroadcast(null, playlistId);
	        	\u007D
    	\u007D
		else \u007B
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		sendErrorBroadcast(null, null);
		\u007D
    \u007D

    private void setStatus(PlaylistStatus newStatus) \u007B
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    \u007D
     
    private void saveStatus(String key, PlaylistStatus aStatus) \u007B
 		SharedPreferences prefs = getSharedPreferences("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) \u007B
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) \u007B
        		editor.putString(key, aStatus.name());
        		editor.commit();
    		\u007D
		\u007D
	\u007D
             
	private void sendPlaylistSavedBroadcast(String filename) \u007B
		Intent rIntent = new Intent();
        rIntent.setAction("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.broadcast.PLAYLIST_SAVED");
        rIntent.addCategory(Intent.CATEGORY_DEFAULT);
        rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(rIntent);
    \u007D 
    
    private void sendErrorBroadcast(String filename, String playlistId) \u007B
		Intent rIntent = new Intent();
        rIntent.setAction("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.broadcast.ERROR");
        rIntent.addCategory(Intent.CATEGORY_DEFAULT);
        rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) \u007B
            rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME", filename);
        \u007D
        if (playlistId != null) \u007B
            rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        \u007D
        broadcastManager.sendBroadcast(rIntent);
    \u007D 

	private void notifyPlaylistLoaded(final String filename, final Playlist playlist) \u007B       	
        Intent rIntent = new Intent();
       	rIntent.setAction("com.sampledev.songs.amardig.Audioplayer_1588786505_05c98695e4.PlaylistManager.broadcast.PLAYLIST_LOADED");
       	rIntent.addCategory(Intent.CATEGORY_DEFAULT);       	
       	currentPlaylist = playlist;
       	rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.FILENAME", filename);
       	rIntent.putExtra("com.sampledev.songs.amardig.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
       	broadcastManager.sendBroadcast(rIntent);
    \u007D
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) \u007B
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) \u007B return playlist; \u007D
        try \u007B
			long timestamp = System.currentTimeMillis();                
			loader.open(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (!(loader.isCancelled() || loader.hasFailed())) \u007B	                
				long ageInMillisecs = timestamp - loader.timestamp;
	         	if (maxAgeMillisecs > 0 \u0026\u0026 (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) \u007B
	         		setStatus(PlaylistStatus.STALE);
	         	\u007D
	         	else \u007B
					playlist = loader.readPlaylist(this);
           			setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				\u007D		                	
			\u007D
        \u007D
        catch(FileNotFoundException fnfex) \u007B
        	setStatus(PlaylistStatus.NOT_FOUND);
        \u007D
        catch (IOException ex) \u007B
        	ex.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
        \u007D
        return playlist;
        
    \u007D
\u007D
