package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app214243.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app214243.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app214243.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the state of Playlists, including which one is the current Playlist.  It handles
 * the Intents for loading, saving and expanding Playlists and broadcasts the outcome.
 */
public class Radio27344_PlaylistManager extends IntentService {
	/**
	 * These task fields are volatile because onStartCommand and onDestroy read and cancel them
	 * from the main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistBuilder expandTask;
	private volatile PlaylistLoader loadTask;
	private volatile boolean cancelled = false;
	/**
	 * Static, so the current Playlist is shared by every instance and by callers of
	 * getCurrentPlaylist. It stays null until a load or an expansion succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in step with SharedPreferences by setStatus. Error broadcasts report this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	private static final String statusSharedPreferencesName = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager";
	private static final String statusSharedPreferencesFieldName = "STATUS";
	
	public static final String ACTION_LOAD = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.ERROR";	

	static final String ExtraPlaylistID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID";	
	static final String ExtraStatus = "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS";	
	static final String ExtraFilename = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";
	static final String ExtraTitlesResId = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
	static final String ExtraDescriptionsResId = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String ExtraFilesResId = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
	static final String ExtraTrackTypesResId = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String ExtraMaxAgeMilliSeconds = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String ExtraSaveAfterExpanding = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The name is passed to IntentService, which uses it for the worker thread.
	 */
	public Radio27344_PlaylistManager() {
		super("Radio27344_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a Playlist from the file held in 'filename'.
	 * Problems such as the file not existing are dealt with by returning null and
	 * setting the appropriate PlaylistStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist p = null;
		loadTask = new PlaylistLoader();
		if(loadTask==null) return p;
		try {
			// The time is taken before loading, so the time spent loading does not add to the
			// playlist's age.
			long now = System.currentTimeMillis();
			loadTask.load(this, filename);			
			// Check for external cancellation / timeout on loading the file / creating the playlist
			if(loadTask.isCancelled() || loadTask.hasError()) {
				// leave the playlist null, the caller reports the outcome
			} else {
			// Don't use cached playlists that are too old, just report them as STALE
				long age = now - loadTask.timestamp;
				// A max age of zero or less turns the check off. A negative age, meaning the
				// timestamp is in the future, counts as stale. For example, with 86400000 (24h), a
				// file saved 25h ago is STALE and the playlist stays null.
				if(maxAgeMilliSecs>0 && (age<0L || age>maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);					
				} else {
					p = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	
	/**
	 * Reads the current status from the SharedPreferences, so it reflects the status
	 * set by any instance of the Radio27344_PlaylistManager.
	 * 
	 * @return the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus readStatus(ContextWrapper s) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = s.getSharedPreferences(statusSharedPreferencesName,Context.MODE_PRIVATE);
		if(sp!=null&&sp.contains(statusSharedPreferencesFieldName)) {
			status = PlaylistStatus.valueOf(sp.getString(statusSharedPreferencesFieldName, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the Playlist as the current 'active' Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a Playlist to the file pointed to by 'filename'
	 * If anything goes wrong, the PlaylistStatus is set to ERROR_SAVING
	 *  
	 * @param playlist	The Playlist to be saved
	 * @param filename	The filename to save it into
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist!=null&&filename!=null&&!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new PlaylistLoader(playlist);
			if(loadTask==null) return;
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(ExtraFilename,filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * Sets the current status (both this Radio27344_PlaylistManager's status and the status held in
	 * the SharedPreferences)
	 * 
	 * @param status	The new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(statusSharedPreferencesName,Context.MODE_PRIVATE);
		if(sp!=null) {
			SharedPreferences.Editor e = sp.edit();
			if(e!=null) {
				e.putString(statusSharedPreferencesFieldName, status.name());
				// commit writes synchronously, so a readStatus called right after this returns the
				// new value.
				e.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current status as an error, with the (optional) filename or playlist_id that caused the error.
	 * 
	 * @param filename	The filename that was problematic (can be null)
	 * @param playlist_id	The playlist ID that was problematic (can be null) 
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ExtraStatus,status.name());
		if(filename!=null) broadcastIntent.putExtra(ExtraFilename, filename);
		if(playlist_id!=null) broadcastIntent.putExtra(ExtraPlaylistID, playlist_id);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Is the Playlist being Expanded?
	 * 
	 * @return	true if the status has been set as EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper s) {
		return (readStatus(s)==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the Playlist being either Loaded or Expanded?
	 * 
	 * @return	true if the status has been set as LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper s) {
		PlaylistStatus status = readStatus(s);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the Playlist being either Saved or being Expanded just before saving?
	 * 
	 * @return	true if the status has been set as SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper s) {
		PlaylistStatus status = readStatus(s);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish so the file write is not cut off. A load or an
		// expansion is cancelled.
		if(status!=PlaylistStatus.SAVING && loadTask!=null && (loadTask.isRunning()||loadTask.isPending())) loadTask.state = LoaderState.CANCELLED;
		if(expandTask!=null && (expandTask.isRunning()||expandTask.isPending())) expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	 			setStatus(PlaylistStatus.LOADING);
	 			String filename = intent.getStringExtra(ExtraFilename);
	 			// Defaults to 86400000 ms (24 hours) when the extra is absent.
	 			long maxAgeMilliSecs = intent.getLongExtra(ExtraMaxAgeMilliSeconds, 86400000L);
	 			if(filename!=null&&!"".equals(filename)) {
		 			Playlist p = loadPlaylist(filename,maxAgeMilliSecs);
		 			// Any cancel flag wins over the result, even if a playlist was loaded.
		 			if(cancelled||((loadTask!=null)&&loadTask.isCancelled())||((expandTask!=null)&&expandTask.isCancelled())) {	 				
		 				setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
		 			} else {
						if(p!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(ExtraFilename, filename);
							sendBroadcast(broadcastIntent);				
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds the status that loadPlaylist left behind: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader timed out.
							broadcastIntent.putExtra(ExtraStatus,status.name());
							broadcastIntent.putExtra(ExtraFilename, filename);
							sendBroadcast(broadcastIntent);
						}
					}
	 			} else { // no filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist s = currentPlaylist;
				String playlist_id;
				if(s!=null) { // source playlist
					playlist_id = s.id;
					// Resource IDs default to 0 when absent. getStringArray throws for an ID that
					// does not exist, so all four IDs must be supplied.
					int file_resource = intent.getIntExtra(ExtraFilesResId,0);
					int title_resource = intent.getIntExtra(ExtraTitlesResId,0);
					int description_resource = intent.getIntExtra(ExtraDescriptionsResId, 0);
					int track_type_resource = intent.getIntExtra(ExtraTrackTypesResId, 0);
					String filename  = intent.getStringExtra(ExtraFilename);
					boolean save = false;
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if(!"".equals(filename)) save = intent.getBooleanExtra(ExtraSaveAfterExpanding,false);
					
					if(cancelled) { // check before we build playlist
						p = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,s.id);
					} else if(s!=null) {
						Resources r = getResources();
						if(r!=null) {
							expandTask = new PlaylistBuilder(s.id,s.title);
							if(expandTask!=null) {
								String filenames[] = r.getStringArray(file_resource);
								String titles[] = r.getStringArray(title_resource);
								String descriptions[] = r.getStringArray(description_resource);
								String t[] = r.getStringArray(track_type_resource);
								expandTask.title = s.title;
								expandTask.subtitle = s.subtitle;
								expandTask.description = s.description;
								expandTask.artwork = s.artwork;
								p = expandTask.addTracks(filenames,titles,descriptions,t).build();
							}
						}
					}
	 				// A cancel that arrives while the builder runs overrides a successful build.
	 				if(status==PlaylistStatus.CANCELLED_EXPANDING) {
	 					// already reported before building
	 				} else if(expandTask!=null && expandTask.isCancelled()) {	 				
	 					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist_id);
		 			} else if(p==null) { // expansion problem
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlist_id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if(p!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							broadcastIntent.putExtra(ExtraPlaylistID,p.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving happens only after the EXPANDED broadcast, so the status then
						// moves on to SAVING and then to SAVED or ERROR_SAVING.
						if(save) {
							savePlaylist(p,filename);
						}
					}
				} else { // no source playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename  = intent.getStringExtra(ExtraFilename);
				savePlaylist(currentPlaylist,filename);
			} else if (ACTION_CANCEL.equals(action)) {
				; // cancelling is handled in onStartCommand
			}
		}
	 }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here rather than in onHandleIntent. There it would wait in the queue
		// behind the work it is meant to stop. The cancelled flag stays set for the rest of this
		// instance's life.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loadTask!=null) loadTask.state = LoaderState.CANCELLED;
			if(expandTask!=null) expandTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
