package com.jalvomex.nadadering.doraemon;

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
 * PlaylistManager
 * 
 * An IntentService that loads, expands and saves playlists.
 * The current status is kept in shared preferences and results are
 * reported through local broadcasts whose actions start with
 * {@link #getActionPrefix()}.
 */
public class Audio364754_PlaylistManager extends IntentService {
	/**
	 * Every request action and every result broadcast action starts with this prefix; receivers
	 * must match the full prefixed string.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.jalvomex.nadadering.doraemon.Audio364754.PlaylistManager.";
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	/**
	 * These result suffixes are never sent alone; each send site prepends PLAYLIST_MANAGER_PREFIX.
	 */
	private static final String ACTION_PLAYLIST_LOADED ="broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "broadcast.ERROR";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in int arithmetic. Used only when an intent
	 * carries no EXTRA_MAX_AGE.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000; // milliseconds in a day
	private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.doraemon.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SHARED_PREFS_NAME = "com.jalvomex.nadadering.doraemon.Audio364754.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance. It is set by a successful LOAD, a successful
	 * EXPAND or setCurrentPlaylist, and it is the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio364754_PlaylistManager() {
		super("Audio364754_PlaylistManager");
	}
	
	/**
	 * Create an intent to send to the PlaylistManager to load the playlist.
	 * @param callingContext the context of the caller of this function
	 * @param filename the filename to load
	 */
    static Intent createLoadIntent(Context callingContext, String filename) {
        Intent rtn = new Intent(ACTION_LOAD, null, callingContext, Audio364754_PlaylistManager.class);
        rtn.putExtra(EXTRA_FILENAME, filename);
        // Always 0, so loads started through this intent accept a cache of any age and skip the
        // staleness check.
        long maxAge = 0L;
        rtn.putExtra(EXTRA_MAX_AGE, maxAge);
        return rtn;
    }
    
    /**
     * Actually load the playlist.
     * @param filename the playlist file to load
     * @param maxAge the allowed maximum age of the cache or 0 for any age
     * @return the playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist rtn = null;
    	loader = new Playlist.PlaylistLoader();
    	try { 
    		// Taken before open, so the cache age is measured from the start of the request.
    		long now = System.currentTimeMillis();
			loader.read(this, filename);
			// On cancel or loader error no exception is thrown, so the result is null and the
			// status is left as the caller set it (LOADING).
			if (!(loader.isCancelled() || loader.isFailed())) {
				// Check cache age
				long cacheAge = now - loader.timestamp;
				// maxAge 0 disables the check. A negative age means the timestamp is in the future
				// and counts as stale. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms
				// old gives STALE.
				if (maxAge > 0L && (cacheAge < 0 || cacheAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				rtn = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(rtn);
				}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	return rtn;
    }
    
    /**
     * Get the current status.
     * @param caller the object calling this function
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
    	// Reads the persisted status rather than the instance field, so any context can query it
    	// without a running service. A stored name that is not a PlaylistStatus constant makes
    	// valueOf throw IllegalArgumentException.
    	PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = caller.getSharedPreferences(SHARED_PREFS_NAME,
        		Context.MODE_PRIVATE);
        if (null != settings) {
        	if (settings.contains(SHARED_PREF_STATUS)) {
        		rtn = PlaylistStatus.valueOf(settings.getString(SHARED_PREF_STATUS,
        				PlaylistStatus.UNKNOWN.name()));
        	}
        }
    	return rtn;
    }
    
    public static String getActionPrefix() {
    	return PLAYLIST_MANAGER_PREFIX;
    }
    
    /**
     * Set the current playlist.
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Save the passed in playlist as the specified filename
     * @param playlist the playlist to save
     * @param filename the filename to save into
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING without any
        // write.
        if (null == playlist || null == filename || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    } else {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
            try {
	    		if (loader == null) return;
				loader.write(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		    	Intent resultIntent = new Intent();
	    		resultIntent.setAction(PLAYLIST_MANAGER_PREFIX + ACTION_PLAYLIST_SAVED);
	    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		resultIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcaster.sendBroadcast(resultIntent);
            } catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_SAVING);
		    	broadcastError(filename, null);
			}
	    }
    }
    
    /**
     * Set and save the current status
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// The field is set first because broadcastError sends status.name(). commit() writes
    	// synchronously, so getStatus sees the new value before any broadcast that follows.
    	status = newStatus;
        SharedPreferences settings = this.getSharedPreferences(SHARED_PREFS_NAME,
        		Context.MODE_PRIVATE);
        if (null != settings) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (null != editor) {
            	editor.putString(SHARED_PREF_STATUS, newStatus.name());
            	editor.commit();        		
        	}
        }
    }
    
    /**
     * Broadcast an error message with optional filename and playlist ID.
     * @param filename the filename or null
     * @param playlistId the playlist ID or null
     */
    private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(PLAYLIST_MANAGER_PREFIX + ACTION_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this so the broadcast carries the reason.
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(resultIntent);
    }
    
    /**
     * Returns the current in memory playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Returns true iff the status is expanding.
     * @param caller the object calling this function
     * @return whether it is expanding now
     */
    static boolean isExpanding(ContextWrapper caller) {
    	return getStatus(caller) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true iff the status is either loading or expanding
     * @param caller the object calling this function
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
    	PlaylistStatus ps = getStatus(caller);
    	return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true iff the status is either saving or expanding
     * @param caller the object calling this function
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
    	PlaylistStatus ps = getStatus(caller);
    	return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate(); // if we override onCreate here we have to call
		// super.onCreate or bad things happen
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Stop whatever is happening.
    	// A running load is cancelled unless a save is in progress.
    	if (!(status == PlaylistStatus.SAVING)) {
    		if (null != loader) {
    			if (loader.isRunning() || loader.isPending()) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (null != expander) {
    		if (expander.isRunning() || expander.isPending())
    			expander.cancel();
    	}
    	super.onDestroy(); // call at the end
    }


	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (null == intent) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // The default of one day applies only when the extra is absent.
	        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
	        // If we couldn't get the filename extra then we have an error
    		if (null == filename || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    	    	broadcastError(filename, null);
	        } else {				
	        	Playlist playlist = loadPlaylist(filename, maxAge);
	        // only report the result if nothing was cancelled
	        if (!cancelled && (null == loader || !loader.isCancelled()) &&
	            	(null == expander || !expander.isCancelled())) {
	        	if (null != playlist) {
	        		if (null != playlist) {
	        			Intent resultIntent = new Intent();
	                	resultIntent.setAction(PLAYLIST_MANAGER_PREFIX + ACTION_PLAYLIST_LOADED);
	                	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// save to local for expander also
            			currentPlaylist = playlist;
            			resultIntent.putExtra(EXTRA_FILENAME, filename);
            			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcaster.sendBroadcast(resultIntent);
	            	}
	        	} else {		            	
	            	Intent resultIntent = new Intent();
	                resultIntent.setAction(PLAYLIST_MANAGER_PREFIX + ACTION_PLAYLIST_NOT_LOADED);
	                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The status tells the receiver why: STALE, NOT_FOUND, ERROR_LOADING, or
	                // LOADING when the loader stopped without an exception.
	                resultIntent.putExtra(EXTRA_STATUS, status.name());
                	resultIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(resultIntent);
	        	}
        	} else {
                // This overwrites whatever status loadPlaylist left.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            }
	        }
		} else if (ACTION_EXPAND.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);
	        // EXPAND needs a playlist already in currentPlaylist. Without one it reports
	        // ERROR_EXPANDING with no playlist ID.
	        Playlist sourcePlaylist = currentPlaylist;
	        String playlistId = null;
	        Playlist playlist = null;
	        if (null != sourcePlaylist) {
	            playlistId = sourcePlaylist.id;
	        	// Each of these ids must name a string array resource.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfter;
				// Only an empty filename turns saving off. A null filename with the flag set
				// reaches savePlaylist and ends in ERROR_SAVING.
				if ("".equals(saveFilename))
					saveAfter = false;
				else
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	// A CANCEL received before this point stops the expansion before it starts.
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, sourcePlaylist.id);
	            	return;
	            	
	        	} else if (null != sourcePlaylist) {
	    			Resources res = getResources();
	        		if (null != res) {
	        			// load up from resources
	        			expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
	        					sourcePlaylist.title);
	        			if (null != expander) {
		        			String[] files = res.getStringArray(filesResId);
		        			String[] titles = res.getStringArray(titlesResId);
		        			String[] descriptions = res.getStringArray(descriptionsResId);
		        			String[] trackTypes = res.getStringArray(trackTypesResId);
		        			expander.description = sourcePlaylist.description;
		        			expander.artwork = sourcePlaylist.artwork;
		        			expander.category = sourcePlaylist.category;
		        			expander.author = sourcePlaylist.author;
		        			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        			}
	        		}
	        	}
	        	if (null != expander && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            	
	        	} else if (null != playlist) {
	        		setStatus(PlaylistStatus.EXPANDED);
	        		// hand the expanded playlist to the audio service
        			AudioService.onPlaylistExpanded(playlist);
	        		if (null != playlist) {
	        			Intent resultIntent = new Intent();
	                	resultIntent.setAction(PLAYLIST_MANAGER_PREFIX + ACTION_PLAYLIST_EXPANDED);
	                	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// save to local for saver also
            			currentPlaylist = playlist;
            			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			broadcaster.sendBroadcast(resultIntent);
	            	}
	        		// Saving runs after the EXPANDED broadcast, so the status moves EXPANDED, then
	        		// SAVING, then SAVED or ERROR_SAVING.
	        		if (saveAfter) {
	        			savePlaylist(playlist, saveFilename);
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
	        	}
		    } else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
	        }
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist was last loaded, expanded or set.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a CANCEL acts on work already
        // running instead of waiting behind it.
        if (null != intent) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (null != loader) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (null != expander) {
	        		expander.cancel();
	        	}
	            // Stopping triggers onDestroy, which cancels the loader and expander again.
	            stopSelf();
	        }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
