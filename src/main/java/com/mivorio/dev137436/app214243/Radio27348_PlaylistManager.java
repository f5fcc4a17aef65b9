/*
 * Runs playlist jobs (load, expand, save) one intent at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each step stores a PlaylistStatus in shared preferences,
 * so other components can check it through readStatus and its helpers. The working Playlist sits
 * in a static field: ACTION_LOAD fills it, ACTION_EXPAND rebuilds it from resource string arrays,
 * and ACTION_SAVE writes it out. Expand and save therefore need a successful load first, or they
 * report an error. ACTION_CANCEL is handled at once in onStartCommand on the main thread, by
 * flagging and cancelling the active loader or expander.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27348_PlaylistManager extends IntentService
{
	
	/**
	 * Holds the preferences file name and the key under which setStatus stores the status as its
	 * enum name.
	 */
	public static class PlaylistManagerData
	{
		public static final String PREFERENCES = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager";

		public static final String STATUS = "STATUS";

	}

	// broadcast action constants
	public static final String BROADCAST_ERROR           = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED  = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// action constants
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD   = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.action.SAVE";

	// extra constants
	public static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource-ID extras default to 0 when absent; the expand branch reads all four of them.
	 */
	public static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME                = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                  = "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it is shared across service instances and with callers of getLoadedPlaylist. It
	 * is replaced after a successful load or expand, and ACTION_SAVE reads it.
	 */
	private static Playlist loadedPlaylist = null;
    
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it, so every intent this instance handles afterwards sees it as set.
	 */
	private volatile boolean           cancelled = false;
	/**
	 * Used for loading and also, in savePlaylist, for writing, so cancelling it can hit a save as
	 * well.
	 */
	private volatile Playlist.PlaylistLoader    loader = null;
	private volatile Playlist.PlaylistBuilder   expander = null;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read their EXTRA_STATUS
	 * from it.
	 */
	private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist value) {
    	loadedPlaylist = value;
    }
    
    /**
     * Returns UNKNOWN when the preferences hold no status key; otherwise it turns the stored name
     * back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PlaylistManagerData.PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PlaylistManagerData.STATUS)) {
			result = PlaylistStatus.valueOf(
					settings.getString(PlaylistManagerData.STATUS, PlaylistStatus.UNKNOWN.name()));		
		}
		return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as busy here as well as in isLoadingOrExpanding, since an expand with
     * EXTRA_SAVE_AFTER_EXPANDING goes on into a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    public Radio27348_PlaylistManager() {
		super("Radio27348_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    }

    @Override
    public void onDestroy()
    {
		// While saving, the loader is the one writing the file, so it is not marked cancelled; the
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
    }
        
    /**
     * Runs on the main thread before the intent is queued. Cancel is acted on here because
     * onHandleIntent handles intents one after another, so a queued cancel would only run once the
     * current job had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (loader != null) {
	    	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    	    	expander.cancel();
	    		}
	    		stopSelf();
	        }
		}
		// Every intent, cancel included, is still passed to super and queued; the queued cancel
		// does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // The default maximum age is 86400000 ms, which is 24 hours.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	            // A null or empty filename skips loading and reports ERROR_LOADING.
	            if (filename != null && ! "".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAge);
	    			// A cancel from any of the three sources overrides the outcome: the status
	    			// becomes CANCELLED_LOADING even if a playlist was returned.
	    			if ( ! cancelled && ! (loader != null && loader.isCancelled()) && ! (expander != null && expander.isCancelled()) ) {
	    				if (playlist != null) {
	    		        	if (playlist != null) {
	    						Intent availableIntent = new Intent();
	    		    			availableIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    		    			availableIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		    			// The static field is updated before the broadcast, so receivers
	    		    			// that call getLoadedPlaylist get the new playlist.
	    		    			loadedPlaylist = playlist;
	    						availableIntent.putExtra(EXTRA_FILENAME, filename);
	    		    			sendBroadcast(availableIntent);
	    		        	}
	    				} else {
							// A null result that was not cancelled keeps the status loadPlaylist
							// left behind. For example, a file saved 25 hours ago, loaded with the
							// default max age, gives STALE, and STALE is sent in EXTRA_STATUS.
							Intent availableIntent = new Intent();
			    			availableIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    			availableIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					availableIntent.putExtra(EXTRA_STATUS, status.name());
	    					availableIntent.putExtra(EXTRA_FILENAME, filename);
	    		    		sendBroadcast(availableIntent);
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
	            final Playlist playlist = loadedPlaylist;        
	            Playlist result = null;
	            if (playlist != null) {
		            // The id is captured here so the error broadcasts after building can name the
		            // playlist.
		            final String playlistId = playlist.id;
		            // A missing ID stays 0, and Resources.getStringArray rejects 0 by throwing
		            // Resources.NotFoundException.
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // An empty filename turns off saving after expanding; a null filename does
		            // not, and savePlaylist then reports ERROR_SAVING.
		            final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));		    		
		    		if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlist.id);
		    		} else {
			            if (playlist != null) {
				            Resources resources = getResources();
				            if (resources != null) {
				    			// The new builder keeps the loaded playlist's id, title, creator,
				    			// info, annotation and image; its tracks come from the four
				    			// resource arrays.
				    			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
				    			String[] files = null;
				    			String[] titles = null;
				    			String[] descriptions = null;
				    			String[] trackTypes = null;
				    			if (expander != null) {
									files = resources.getStringArray(filesResId);
								    titles = resources.getStringArray(titlesResId);
								    descriptions = resources.getStringArray(descriptionsResId);
								    trackTypes = resources.getStringArray(trackTypesResId);
								    expander.creator = playlist.creator;
								    expander.info = playlist.info;
								    expander.annotation = playlist.annotation;
								    expander.image = playlist.image;
								    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
				    			}
				            }
			            }
		    		}
		    		// The checks run in order: a cancel that was already reported, then a
		    		// cancelled builder, then a built result, and otherwise ERROR_EXPANDING.
		    		if (status == PlaylistStatus.CANCELLED_EXPANDING) {
		    			// already reported before building
		    		} else if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	} else if (result != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		if (result != null) {
		    				Intent availableIntent = new Intent();
		    				availableIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				availableIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The result replaces the loaded playlist before the broadcast and
		    				// before the optional save, so the expanded version is what gets
		    				// written.
		    				loadedPlaylist = result;
		    				availableIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		    				sendBroadcast(availableIntent);
		    			}
		        		// The save runs inline on the same worker thread, so the status moves from
		        		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		        		if (saveAfterExpanding) {
		        			savePlaylist(result, filename);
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
	        	// Saves whatever the static field holds; if it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	final Playlist playlist = loadedPlaylist;
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	    		// do nothing
	        }
		}
    }
 
    /**
     * Returns a playlist only when the loader finishes without cancel or error and its timestamp
     * is within maxAge. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves LOADING in place after a cancel or error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
				// The time is taken before loading, so the age is measured from when this call
				// started.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// loading was aborted
		    	} else {
					long age = currentTime - loader.timestamp;
					// A maxAge of 0 or less turns off the check. A negative age, meaning a
					// timestamp later than now, also counts as stale. For example, with maxAge
					// 86400000 and a timestamp 90000000 ms old, the age exceeds maxAge and the
					// result is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// playlist is considered stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// load the playlist
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so this catch has to come
	        	// first to give NOT_FOUND.
	        	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return result;
    }
    
    /**
     * Checks the inputs, puts the playlist in a new loader (assigned to the field so onDestroy and
     * cancel can reach it), writes it, then broadcasts SAVED or sends an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
		boolean success = false;
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
	    	return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (success) {
			Intent availableIntent = new Intent();
			availableIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			availableIntent.addCategory(Intent.CATEGORY_DEFAULT);
			availableIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(availableIntent);
		} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
    }
    
	/**
	 * Sets the field and persists the name with commit, which writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
    	SharedPreferences settings = getSharedPreferences(PlaylistManagerData.PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PlaylistManagerData.STATUS, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent availableIntent = new Intent();
		availableIntent.setAction(BROADCAST_ERROR);
		availableIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so each caller sets the status before calling this,
		// as every call here does.
		availableIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			availableIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			availableIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(availableIntent);		
	}
	
}
