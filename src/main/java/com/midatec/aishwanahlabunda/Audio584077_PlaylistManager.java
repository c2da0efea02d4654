package com.midatec.aishwanahlabunda;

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
 * This class handles loading, expanding and saving playlists, which is done
 * asynchronously in this IntentService.  Results and errors are reported through
 * local broadcasts, and the current status is kept in the shared preferences.
 */

public class Audio584077_PlaylistManager extends IntentService { 
	
	/**
	 * These are written on the worker thread in onHandleIntent and read on the main thread in
	 * onStartCommand and onDestroy, so they are volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile; // current playlist file
	
	private volatile Playlist.PlaylistExpander expander; // current playlist expander

	/** only one of these at a time for now */
	private static Playlist currentPlaylist;
	
	/**
	 * Nothing in this class clears this flag. Once set, it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled; // set to true when a cancel intent arrives to stop the loading/expansion process
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
    public Audio584077_PlaylistManager() {
        super("Audio584077_PlaylistManager");
    }
    
    /**
     * Set currentPlaylist statically.  
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
	
    /**
     * Get the current playlist.  Note that this may be null if no playlist is currently loaded.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the status that setStatus persisted, so other components can check it without a
     * service instance. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(
    		final ContextWrapper contextWrapper
    ) {
    	// default to UNKNOWN and then see if we have a new-and-improved status in prefs
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
   		SharedPreferences prefs = 
   			contextWrapper.getSharedPreferences("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager", Context.MODE_PRIVATE);
   		if (prefs != null) {
   			if (prefs.contains("STATUS")) {
   				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
   			}
   		}
    	return result;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public void onCreate() {    	
    	super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
    @Override 
    public void onDestroy() {
    	// A save in progress is not cancelled, so a file being written is not cut short. A load or
    	// expansion still running is cancelled.
    	if (status != PlaylistStatus.SAVING && !(playlistFile == null) && (playlistFile.isRunning() || playlistFile.isPending())) {
    		playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    	}
    	if (!(expander == null) && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
        super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	String playlistFilename;
    	if (!(intent == null)) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra, the maximum age is 24 hours (86,400,000 ms). createLoadIntent
    			// passes 0, which turns off the age check.
    			final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
    			// A missing or empty filename gives ERROR_LOADING. A null filename is left out of
    			// the error broadcast.
    			if (playlistFilename == null || "".equals(playlistFilename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(playlistFilename, null);
    			} else { // try to do the loading
    				final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeMillis);
    				// A cancel that arrives while loading wins over any result, even a playlist
    				// that did load.
    				if (cancelled 
    						|| (!(playlistFile == null) && playlistFile.isCancelled()) 
    						|| (!(expander == null) && expander.isCancelled())
    				) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(playlistFilename, null);
    				} else if (playlist == null) {
       					broadcastNotLoaded(playlistFilename);
    				} else {
       					broadcastLoaded(playlist, playlistFilename);
    				}
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			// We always expand the current playlist.
    			this.setStatus(PlaylistStatus.EXPANDING);
    			final Playlist currentPlaylist = Audio584077_PlaylistManager.getCurrentPlaylist();
    			Playlist newPlaylist = null;
    			final String playlistId = (currentPlaylist == null) ? null : currentPlaylist.id; // for broadcasting any errors
    			if (currentPlaylist == null) {
    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			} else { // currentPlaylist not null
    				// All four resource IDs must be supplied. The default 0 is not a valid
    				// resource ID, and getStringArray throws Resources.NotFoundException for it.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving happens only when the extra is true and the filename is not empty. A
    				// null filename passes this test, but savePlaylist then rejects it with
    				// ERROR_SAVING.
    				final boolean saveAfterExpanding = (!"".equals(playlistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    	        	if (cancelled) {
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, currentPlaylist.id);
    	        	} else {
    	        		Resources resources = getResources();
    	        		if (resources == null) {
    	        			// do nothing, newPlaylist will remain null, so we'll handle it in the next step
    	        		} else {
    	        			// Create the playlist expander
	                		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	            			if (!(expander == null)) {
	            				// Load up the expander
	            				String[] stringArrayFiles = resources.getStringArray(filesResId);
	            				String[] stringArrayTitles = resources.getStringArray(titlesResId);
	            				String[] stringArrayDescriptions = resources.getStringArray(descriptionsResId);
	            				String[] stringArrayTrackTypes = resources.getStringArray(trackTypesResId);
	            				// The expander takes the current playlist's prefix, suffix,
	            				// delimiter and file suffix before expanding.
	            				expander.prefix = currentPlaylist.prefix;
	            				expander.suffix = currentPlaylist.suffix;
	            				expander.fileDelimiter = currentPlaylist.fileDelimiter;
	            				expander.fileSuffix = currentPlaylist.fileSuffix;
	            				// Expand the list and get the resulting playlist
	            				newPlaylist = expander.expand(
	        						stringArrayFiles, stringArrayTitles, 
	        						stringArrayDescriptions, stringArrayTrackTypes
	            				).build(); 
	            			}
        				}
    	        	} 
	        		// An expander cancelled during expand wins over its result.
	        		if (!(expander == null) && expander.isCancelled()) { 
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
	                   if (newPlaylist == null) {
	    	        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	        		broadcastError(null, currentPlaylist.id);
	                   } else { // newPlaylist not null
	                	   this.setStatus(PlaylistStatus.EXPANDED);
	                	   // AudioService gets newPlaylist before broadcastExpanded replaces the
	                	   // static one with it.
	                	   AudioService.onPlaylistExpanded(newPlaylist);
	                	   broadcastExpanded(newPlaylist);
	  	        		if (saveAfterExpanding) {
	  	        			savePlaylist(newPlaylist, playlistFilename);
	  	        		}
	                   }
	            	}
    			}
    		} else if (ACTION_SAVE.equals(action)) {
    			// Just save whatever the current playlist is
    			this.setStatus(PlaylistStatus.SAVING);
    			// Saves the static current playlist. A null playlist or filename ends in
    			// ERROR_SAVING.
    			savePlaylist(
    				getCurrentPlaylist(),
    				intent.getStringExtra(EXTRA_FILENAME)
    			);
    		}
    	}
    }
	
    /**
     * On success the method returns early. Null or empty input, or an IOException, falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (!(playlist == null) && !(filename == null) && !"".equals(filename)) {
    		// Setting SAVING before writing keeps onDestroy from cancelling this file mid-save.
    		this.setStatus(PlaylistStatus.SAVING);			
    		playlistFile = new Playlist.PlaylistFile(playlist);
    		if (playlistFile == null) { 
    			return;
    		} else {
    			try {
    				playlistFile.save(this, filename);
    				this.setStatus(PlaylistStatus.SAVED);
    				// broadcast a message that the playlist has been saved
    				final Intent intent = new Intent();
    				intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
    				intent.addCategory(Intent.CATEGORY_DEFAULT); // required for broadcasts
    				intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
    				return;
    			} catch (IOException ioe) {
			    	ioe.printStackTrace();
				}
	 		}
    	}
		// Any save failure ends here.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /*
     * Returns the newly loaded playlist or null if problems encountered or if the playlist
     * is too old.
     */
    private Playlist loadPlaylist(
    		final String filename,
    		final long maxAgeMillisecs
    ) {
    	Playlist playlist = null;		
		playlistFile = new Playlist.PlaylistFile();
		if (!(playlistFile == null)) { 
	    	try {
	    	    // The time is taken before loading, so age is measured from the start of the load.
	    	    final long currentTimeMillis = System.currentTimeMillis();
	    		playlistFile.load(this, filename);
	    		// If loading was cancelled or failed, no playlist is returned. A failure is
	    		// ERROR_LOADING; the caller reports a cancel.
	    		if (playlistFile.isCancelled() || playlistFile.hasError()) {
	    		  if (playlistFile.hasError()) {
	    		    setStatus(PlaylistStatus.ERROR_LOADING);
	    		  }
	    		} else {
		    		// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
		    		// the playlist is STALE.
		    		final long playlistAge = currentTimeMillis - playlistFile.timestamp;
		    		// A playlist with a negative age or older than maxAgeMillisecs is stale.
		    		// If maxAgeMillisecs is less than or equal to zero, we'll ignore it.
	    			if (maxAgeMillisecs <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillisecs) {
	    				playlist = playlistFile.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService is told about a fresh playlist before the loaded broadcast
	    				// goes out.
	    				AudioService.onPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    			}
				} 
	    	} catch (FileNotFoundException fnfe) {
		    	// FileNotFoundException is a subclass of IOException and must be caught first to
		    	// get NOT_FOUND.
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
		    	ioe.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
    
    /**
     * The field and the shared preferences always hold the same status. commit() writes
     * synchronously, so getStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
		// save the status in the preferences so that other components can read it
		SharedPreferences prefs = getSharedPreferences("com.midatec.aishwanahlabunda.Audio584077.PlaylistManager", Context.MODE_PRIVATE);
		if (!(prefs == null)) {
			SharedPreferences.Editor editor = prefs.edit();
			if (!(editor == null)) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
    }
    
    // Broadcast an error message that includes the current status name.
    private void broadcastError(final String playlistFilename, final String playlistId) {
		// Broadcast an error message
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT); // required for broadcasts
		// The status comes from the field, so callers set the status before broadcasting an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (!(playlistFilename == null)) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (!(playlistId == null)) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    // Broadcast the playlist
    private void broadcastLoaded(final Playlist playlist, final String playlistFilename) {
		// broadcast a message that the playlist has been loaded; the status was
		// already set while loading
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); // required for broadcasts
		// The static playlist is replaced before sending, so receivers calling getCurrentPlaylist
		// see the new one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastNotLoaded(final String playlistFilename) {
		// broadcast a message that the playlist could not be loaded, including the status
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); // required for broadcasts
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(final Playlist playlist) {
		// broadcast a message that the playlist has been expanded; the status was
    	// already set before
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); // required for broadcasts
		// The same holds as in broadcastLoaded: receivers see the expanded playlist through
		// getCurrentPlaylist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id); 
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Creates an intent for the service to use to load the playlist, without a maximum age.
     */
    static Intent createLoadIntent(
    		final Context context, 
    		final String playlistFilename
    ) {
		// A max age of 0 means the loaded playlist is never treated as stale.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio584077_PlaylistManager.class); 		
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /* Cancel requests are handled here instead of being queued for onHandleIntent(),
     * so that they take effect while another intent is still being handled.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread while onHandleIntent may still be busy on the worker
    	// thread. The cancel intent is also passed to super and queued, but onHandleIntent matches
    	// no branch for it.
    	if (!(intent == null)) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) { // the cancel intent tells everything to quit
    			// The flag is set first, then the running file and expander are told to stop.
    			this.cancelled = true;
    			if (!(playlistFile == null)) {
    				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    			}
    			if (!(expander == null)) {
    				expander.cancel();
    			}
    			this.stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    	
    }
    
    private static final String ACTION_LOAD = "com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.action.CANCEL";
 
	/**
	 * Broadcast actions begin with this prefix. The shared preferences file name is the same text
	 * without the trailing dot. The extras use a different prefix.
	 */
	private static final String PLAYLISTMANAGER_PREFS_PREFIX = "com.midatec.aishwanahlabunda.Audio584077.PlaylistManager.";
	/**
	 * A broadcast action that fires when the playlistManager is finished saving a playlist.
	 */
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = PLAYLISTMANAGER_PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * A broadcast action string that fires when the playlistManager has loaded a new playlist. 
     */
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = PLAYLISTMANAGER_PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
	// broadcast when loading gave no playlist, e.g. the file could not be found or the
	// playlist was stale
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PLAYLISTMANAGER_PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PLAYLISTMANAGER_PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR_BROADCAST_ACTION = PLAYLISTMANAGER_PREFS_PREFIX + "broadcast.ERROR";
	/**
	 * Returns the prefix used by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		return PLAYLISTMANAGER_PREFS_PREFIX;
	}
	/**
	 * Used for loading intent:  the filename containing the playlist to load
	 */
	public static final String EXTRA_FILENAME = "com.midatec.aishwanahlabunda.PlaylistManager.extra.FILENAME";
	/* the ID of the playlist that a broadcast refers to */
	public static final String EXTRA_PLAYLIST_ID = "com.midatec.aishwanahlabunda.PlaylistManager.extra.PLAYLIST_ID";
	// intent extra values for specifying the resources containing the appropriate string
	// array values for expanding a playlist
	public static final String EXTRA_FILES_RES_ID = "com.midatec.aishwanahlabunda.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.midatec.aishwanahlabunda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.midatec.aishwanahlabunda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.midatec.aishwanahlabunda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Specifies whether a playlist should be saved after it is expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.midatec.aishwanahlabunda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Specifies the maximum time that a playlist should be considered fresh.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.midatec.aishwanahlabunda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Indicates the status of the playlistManager.
	 */
	public static final String EXTRA_STATUS = "com.midatec.aishwanahlabunda.PlaylistManager.extra.STATUS";
}
