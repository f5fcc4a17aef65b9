/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * keeping one shared playlist in a static field that callers reach through getPlaylist and
 * setPlaylist. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll progress through the static readStatus helpers,
 * while results go out as DEFAULT-category broadcasts. A CANCEL intent is handled in
 * onStartCommand on the main thread, flagging and cancelling the running loader or builder before
 * the queue reaches it. EXPAND and SAVE work on the current playlist, so one must be loaded or set
 * first.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio27354_PlaylistManager extends IntentService {
	
    /**
     * Last status set by setStatus; volatile because the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader from the most recent load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL intent; nothing in this class clears it, so every request this instance
     * handles afterwards sees it set.
     */
    private volatile boolean cancelRequested;
    /**
     * Shared by all callers; replaced only after a successful load or expand, or through
     * setPlaylist.
     */
    private static Playlist currentPlaylist;
	
	@Override
	public void onCreate() {
    	super.onCreate();
    }
	
    public Radio27354_PlaylistManager() {
        super("Radio27354_PlaylistManager");
    }

    static Playlist getPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns the cached playlist only when it loads and is no older than ageMillisecs, else null
     * with status recording why (STALE, NOT_FOUND or ERROR_LOADING); a loader cancel or error
     * returns null with status unchanged.
     */
    private Playlist loadPlaylist(String filename, long ageMillisecs) {
		long now, age;
    	Playlist playlist = null;
    	// Try to read cached playlist
    	loader = new Playlist.PlaylistLoader(); 
		if (loader != null) {
	        try {
	        	// The time is taken before loading, so load time does not count toward the
	        	// playlist's age.
	        	now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) 
					return null; 
				age = now - loader.timestamp;
				// With the default limit of 86,400,000 ms and a file saved 90,000,000 ms ago, age
				// exceeds the limit and the result is STALE with no playlist; a future timestamp
				// gives a negative age, also STALE, and ageMillisecs of zero or less disables the
				// check.
				if (ageMillisecs > 0 && (age < 0 || age > ageMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN if none was stored; a stored name
     * that is not an enum constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS"))  
			ps = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ps;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both loading and saving because an expand may end by saving its
     * result.
     */
    static boolean isBusyLoading(ContextWrapper context) {
    	PlaylistStatus ps = readStatus(context);
    	return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isBusySaving(ContextWrapper context) {
    	PlaylistStatus ps = readStatus(context);
    	return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

	static void setPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast; on
	 * success status moves SAVING then SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
    	}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
        try {
			loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
			// Broadcast playlist saved
			Intent bcast = new Intent();
			bcast.setAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus value) {
    	status = value;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager", 0);
		if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", value.name());
	            editor.commit();
	        }
	    }
    }
    
	/**
	 * Carries the current status name, plus filename and playlist id only when they are not null.
	 */
	private void broadcastError(String filename, String listId) {
		// Broadcast the current error status
		Intent bcast = new Intent();
		bcast.setAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			bcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
		if (listId != null)
			bcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", listId);
		sendBroadcast(bcast);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && (loader != null && (loader.isRunning() || loader.isPending())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (builder != null && (builder.isRunning() || builder.isPending())) 
			builder.cancel();
		super.onDestroy();
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	String action = intent.getAction();
	        if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelRequested = true;
	        	if (loader != null)
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (builder != null)
	        		builder.cancel();
	        	// Stopping leads to onDestroy, which cancels any loader or builder still running
	        	// or pending.
	        	stopSelf();
	        }
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();         
            if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
            	// Default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
            	long ageMillisecs = intent.getLongExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
            	Playlist playlist = null;
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, ageMillisecs);
                }
            	else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
            	}
            	// Cancellation is checked before the result, so a playlist loaded just before a
            	// cancel is discarded.
            	if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
            		// Has been cancelled
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
            	}
            	else if (playlist == null) {
            		// Nothing loaded
            		Intent bcast = new Intent();
                	bcast.setAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                	bcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status tells receivers why nothing was loaded, such as STALE or
                	// NOT_FOUND.
                	bcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
                	bcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
                	sendBroadcast(bcast);
            	}
            	else if (playlist != null){
                    // Let the caller know that we loaded the playlist
                	Intent bcast = new Intent();
                	bcast.setAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	bcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Replaced before broadcasting so receivers calling getPlaylist see the new
                	// playlist.
                	currentPlaylist = playlist;
                	bcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
                	sendBroadcast(bcast);
            	}
            }
            else if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.action.CANCEL".equals(action)) {
            	// Do nothing
            }
            else if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The local copy keeps the playlist being expanded fixed even if setPlaylist runs
            	// meanwhile.
            	Playlist playlist = null, cp = currentPlaylist;
            	if (cp == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
            	}
            	// Captured before building so error broadcasts can name the list even when the
            	// build yields nothing.
            	String listId = cp.id;
            	int filesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int typesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test, so save then rests on
                // SAVE_AFTER_EXPANDING alone and savePlaylist reports ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelRequested) {
					// Cancelled expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cp.id);
					playlist = null;
				}
				else if (cp != null) {
	            	// Expand
	                Resources resources = getResources();
	                if (resources != null) {
			    		builder = new Playlist.PlaylistBuilder(cp.id, cp.title);
						if (builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descResId);
							String[] types = resources.getStringArray(typesResId);
							// The expanded playlist keeps the current playlist's path fields.
							builder.filesPath = cp.filesPath;
							builder.descriptionsPath = cp.descriptionsPath;
							builder.titlesPath = cp.titlesPath;
							builder.trackTypesPath = cp.trackTypesPath;
							playlist = builder.addTracks(files, titles, descriptions, types).build();
						}
	                }
				}
				// This status means the cancel branch above already broadcast the error, so it is
				// not sent twice.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// already reported before building
				} else if (builder != null && builder.isCancelled()) {
					// Expanding cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, listId);
				}
				else if (playlist == null) {
		        	// Broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, listId);
				}
				else {
					setStatus(PlaylistStatus.EXPANDED);
		        	if (playlist != null) {
			        	Intent bcast = new Intent();
						bcast.setAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        	bcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	currentPlaylist = playlist;
			        	bcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			        	sendBroadcast(bcast);
		        	}
		        	// Saving follows the EXPANDED broadcast, so status moves on to SAVING and then
		        	// SAVED or ERROR_SAVING.
		        	if (save) savePlaylist(playlist, filename);
				}
        	}
        }
    }
    
}
