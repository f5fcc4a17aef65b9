/*
 * Runs playlist jobs one at a time on a background queue for LOAD, EXPAND, SAVE and CANCEL
 * intents, and sends a broadcast for each outcome. LOAD reads a file and, if it is recent enough,
 * makes the result the static current playlist. EXPAND builds a new playlist from that one plus
 * four string-array resources and can then save it. SAVE writes the current playlist to a file.
 * Progress is kept as a PlaylistStatus in a field and in SharedPreferences, and CANCEL is caught
 * in onStartCommand so it can stop work that is already running.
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

public class Radio27351_PlaylistManager extends IntentService
{
	/**
	 * Shared by the instance setStatus and the static getStatus, so other components can read the
	 * status without a reference to the service.
	 */
	private static final String PREF_FILENAME = "com.mivorio.dev137436.app214243.Radio27351.PlaylistManager";
	
	private static final String EXTRA_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist _CurrentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile boolean _CancelRequested;
	private volatile Playlist.PlaylistLoader _Loader;
	private volatile Playlist.PlaylistBuilder _Expander;
	private volatile PlaylistStatus _Status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return _CurrentPlaylist;
	}
	
	/**
	 * Returns the playlist only if the loader finished without being cancelled or failing and the
	 * file's timestamp is within lMaxAgeMs of now; a limit of zero or less skips the age check.
	 * With a limit of 86400000 and a file written two hours ago, the age is 7200000, so the result
	 * is FRESH. A file three days old, or one stamped in the future (negative age), gives STALE
	 * and null. A cancelled or failed load returns null and leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String strFilename, long lMaxAgeMs) {
		Playlist objLoadedPlaylist = null;
		
		// Kept in the field so a CANCEL handled in onStartCommand can reach this loader.
		_Loader = new Playlist.PlaylistLoader();
		if (_Loader != null) {
			try {
				long lLastModified = 0;
				long lCurrentTime = System.currentTimeMillis();
				
				_Loader.load(this, strFilename);

				if (!_Loader.isCancelled() && !_Loader.hasError()) {
					lLastModified = _Loader.timestamp;
					
					long lAge = lCurrentTime - lLastModified;
					if (lMaxAgeMs <= 0 || (lAge >= 0 && lAge <= lMaxAgeMs)) {
						objLoadedPlaylist = _Loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return objLoadedPlaylist;
	}
	
	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename. A
	 * null playlist, a null or empty name, or an IOException leaves blnError set, which gives
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist objPlaylist, String strFilename) {
		boolean blnError = true;
		if (objPlaylist != null && strFilename != null && !"".equals(strFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			_Loader = new Playlist.PlaylistLoader(objPlaylist);
			if (_Loader == null)
				return;
			try {
				_Loader.save(this, strFilename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent objNotificationIntent = new Intent();
				objNotificationIntent.setAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_SAVED");
				objNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				objNotificationIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", strFilename);
				
				sendBroadcast(objNotificationIntent);
				blnError = false;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (blnError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(strFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus objStatus) {
		_Status = objStatus;
		
		SharedPreferences objPreferences = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (objPreferences != null) {
			SharedPreferences.Editor objEditor = objPreferences.edit();
			if (objEditor != null) {
				objEditor.putString(EXTRA_STATUS, objStatus.name());
				
				objEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled;
	 * the filename and id extras are added only when non-null.
	 */
	private void sendErrorBroadcast(String strFilename, String strPlaylistUuid) {
		Intent objNotificationIntent = new Intent();
		objNotificationIntent.setAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.ERROR");
		objNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		objNotificationIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", _Status.name());
		if (strFilename != null)
			objNotificationIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", strFilename);
		if (strPlaylistUuid != null)
			objNotificationIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", strPlaylistUuid);
		
		sendBroadcast(objNotificationIntent);
	
	}
	
	/**
	 * Returns UNKNOWN if nothing was stored. Nothing here clears the stored value, so a status
	 * left by an earlier run is returned until the next setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper objContext) {
		PlaylistStatus objStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences objPreferences = objContext.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (objPreferences != null) {
			if (objPreferences.contains(EXTRA_STATUS))
				objStatus = PlaylistStatus.valueOf(objPreferences.getString(EXTRA_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return objStatus;
	}
	
	static void setCurrentPlaylist(Playlist objNewCurrentPlaylist) {
		_CurrentPlaylist = objNewCurrentPlaylist;
	}
	
	public Radio27351_PlaylistManager() {
		super("Radio27351_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper objContext) {
		return (getStatus(objContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper objContext) {
		PlaylistStatus objStatus = getStatus(objContext);
		return (objStatus == PlaylistStatus.LOADING || objStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper objContext) {
		PlaylistStatus objStatus = getStatus(objContext);
		return (objStatus == PlaylistStatus.SAVING || objStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While the status is SAVING the loader is left alone so the write can finish; otherwise a
	 * pending or running loader is marked cancelled. A pending or running builder is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (_Status != PlaylistStatus.SAVING) {
			if (_Loader != null && (_Loader.isPending() || _Loader.isRunning()))
				_Loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (_Expander != null && (_Expander.isPending() || _Expander.isRunning()))
			_Expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String strAction = intent.getAction();
			
			if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.action.LOAD".equals(strAction)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String strPlaylistPath = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, which is 24 × 60 × 60 × 1000, or one day.
				long lMaxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				boolean blnError = true;
				// A null or empty path skips loading and leaves blnError set, so the job ends as
				// ERROR_LOADING.
				if (strPlaylistPath != null && !"".equals(strPlaylistPath)) {
					Playlist objPlaylist = loadPlaylist(strPlaylistPath, lMaxAgeMilliseconds);
					// Cancellation is checked after the load returns; a cancelled job reports
					// CANCELLED_LOADING instead of either result broadcast.
					if (!_CancelRequested &&
						(_Loader == null || !_Loader.isCancelled()) &&
						(_Expander == null || !_Expander.isCancelled()))
					{
						if (objPlaylist != null) {
							blnError = false;
							
							if (objPlaylist != null) {
						        Intent objNotificationIntent = new Intent();
						        objNotificationIntent.setAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_LOADED");
						        objNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        
						        // Set before the broadcast is sent, so a receiver that calls
						        // getCurrentPlaylist gets the new playlist.
						        _CurrentPlaylist = objPlaylist;
        						
        						objNotificationIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", strPlaylistPath);
						        
						        sendBroadcast(objNotificationIntent);
							}
						}
						else {
							blnError = false;
							
					        Intent objNotificationIntent = new Intent();
					        objNotificationIntent.setAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					        objNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        objNotificationIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", _Status.name());
        					objNotificationIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", strPlaylistPath);
					        
					        sendBroadcast(objNotificationIntent);
						}
					}
					else {
						blnError = false;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(strPlaylistPath, null);
					}
				}
				if (blnError) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(strPlaylistPath, null);
				}
			}
			else if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.action.EXPAND".equals(strAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Needs a current playlist from an earlier LOAD or from setCurrentPlaylist;
				// without one the job ends as ERROR_EXPANDING with neither filename nor id.
				Playlist objSourcePlaylist = _CurrentPlaylist;
				if (objSourcePlaylist != null) {
					final String strPlaylistUuid = objSourcePlaylist.id;
					
					// Each id defaults to 0 when its extra is missing, and getStringArray rejects
					// 0, so callers must supply all four.
					int nFilesResourceId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", 0);
					int nTitlesResourceId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", 0);
					int nDescriptionsResourceId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int nTrackTypesResourceId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String strTrackPath = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean blnSaveAfterExpanding = !"".equals(strTrackPath) && intent.getBooleanExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist objPlaylist = null;
					// A CANCEL that arrives before building skips the build; the
					// CANCELLED_EXPANDING check below then stops a second report.
					if (_CancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, objSourcePlaylist.id);
					}
					else if (objSourcePlaylist != null) {
						Resources objResources = getResources();
						if (objResources != null) {
							_Expander = new Playlist.PlaylistBuilder(objSourcePlaylist.id, objSourcePlaylist.title);
							if (_Expander != null) {
								String[] arrFiles = objResources.getStringArray(nFilesResourceId);
								String[] arrTitles = objResources.getStringArray(nTitlesResourceId);
								String[] arrDescriptions = objResources.getStringArray(nDescriptionsResourceId);
								String[] arrTrackTypes = objResources.getStringArray(nTrackTypesResourceId);
								
								// The builder is given only the id and title, so the rest of the
								// metadata is copied from the source playlist.
								_Expander.description = objSourcePlaylist.description;
								_Expander.artwork = objSourcePlaylist.artwork;
								_Expander.author = objSourcePlaylist.author;
								_Expander.copyright = objSourcePlaylist.copyright;
								objPlaylist = _Expander
									.addTracks(arrFiles, arrTitles, arrDescriptions, arrTrackTypes)
									.build();
							}
						}
					}
					if (_Status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before building
					} else if (_Expander != null && _Expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, strPlaylistUuid);
					}
					else if (objPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (objPlaylist != null) {
					        Intent objNotificationIntent = new Intent();
					        objNotificationIntent.setAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        objNotificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        _CurrentPlaylist = objPlaylist;
        					
							objNotificationIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", objPlaylist.id);
							
					        sendBroadcast(objNotificationIntent);
						}
						// The save runs after the expansion broadcast, so the status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (blnSaveAfterExpanding)
							savePlaylist(objPlaylist, strTrackPath);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, strPlaylistUuid);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.action.SAVE".equals(strAction)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String strPlaylistPath = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				savePlaylist(_CurrentPlaylist, strPlaylistPath);
			}
			else if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.action.CANCEL".equals(strAction)) {
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches work in
	 * onHandleIntent instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String strAction = intent.getAction();
			
			if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.action.CANCEL".equals(strAction)) {
				_CancelRequested = true;
				
				if (_Loader != null)
					_Loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (_Expander != null)
					_Expander.cancel();
				
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
