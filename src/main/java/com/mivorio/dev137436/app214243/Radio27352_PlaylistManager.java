/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a broadcast. Every step records a PlaylistStatus through setStatus, which writes it
 * to a private SharedPreferences file, so the static getStatus helpers can read it from any
 * context. A loaded or expanded playlist is kept in the static currentPlaylist, and EXPAND and
 * SAVE work on that value, so a successful LOAD or a setCurrentPlaylist call must come first.
 * ACTION_CANCEL is handled on the main thread in onStartCommand, which sets flags that the worker
 * checks once the current load or build returns.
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

public class Radio27352_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file whose single key, PLAYLIST_STATUS, holds the persisted status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_LOAD = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.action.SAVE";
	/**
	 * Despite its prefix, this is used only as the action of the error broadcasts sent by
	 * broadcastError.
	 */
	public static final String ACTION_ERROR = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RESID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Being static, this lives as long as the process, so it outlives each service instance and is
	 * shared with callers of the static accessors.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * This is never cleared, so once a cancel arrives, later LOAD and EXPAND requests handled by
	 * this instance take their cancelled branches.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * The stored string must be a PlaylistStatus name, as setStatus writes it, or valueOf throws
	 * IllegalArgumentException. Without the key, the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PLAYLIST_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status ||
				PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status ||
				PlaylistStatus.EXPANDING == status;
	}
	
	
	public Radio27352_PlaylistManager()
	{
		super("Radio27352_PlaylistManager");
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	
	@Override
	public void onDestroy()
	{
		// The loader is not flagged while saving, so a save in progress is not marked cancelled
		// when the service is destroyed.
		if(status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{		
		// This runs before the intent is queued, so a cancel can reach a loader or builder while
		// onHandleIntent is still busy with an earlier request.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if(playlistFile != null)
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null)
			{
				playlistExpander.cancel();
			}

			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
		// where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, and any one of the
					// three flags counts.
					if(cancelled ||
					    (playlistFile != null && playlistFile.isCancelled()) || 
					    (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							//  Broadcast a load event
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						//  Broadcast not loaded event
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported an error
						// without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if(playlist != null)
				{	
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four ids must be supplied, because a missing extra yields 0, which
					// getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
					}
					else if(playlist != null)
					{
						Resources resources = getResources();
						if(resources != null)
						{
							// The builder is stored in the field so that onStartCommand and
							// onDestroy can cancel it while addTracks and build run.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.description = playlist.description;
								builder.link = playlist.link;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Within this request, status can only equal CANCELLED_EXPANDING if the
					// cancelled branch above set it, and that branch has already broadcast the
					// error.
					if(status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// already reported before building
					}
					else if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(expandedPlaylist != null)
						{
							//  Broadcast an expand event
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);		
							sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding)
						{
							// This runs after the EXPANDED broadcast, and savePlaylist sends its
							// own SAVED or error broadcast, so a listener sees two events.
							savePlaylist(expandedPlaylist, filename);
						}						
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, or a null or empty filename, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				//  Cancelling is handled in onStartCommand
			}
			
		}
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// The loader is kept in a field so that a cancel or onDestroy can set its state to
		// CANCELLED during load.
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null)
		{
			Context context = this;
			try
			{
				// Now is taken before loading, so the age is measured from the start of the
				// request. For example, with a maximum age of 86,400,000 and a timestamp
				// 90,000,000 ms earlier, the age exceeds the limit and the result is STALE with a
				// null playlist.
				long now = System.currentTimeMillis();
				playlistFile.load(context, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasError())
				{
					long age = now - playlistFile.timestamp;
					// A maximum of zero or less turns off the age check. A negative age, meaning a
					// timestamp later than now, counts as STALE.
					if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = playlistFile.getPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with one wrapping the playlist. Because status is
			// SAVING, onDestroy leaves it unflagged.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					//  Broadcast a save event
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
					sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * The field and the preferences are updated together, and commit writes synchronously, so
	 * getStatus from other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{	
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * Every error broadcast includes the current status name. Filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		//  Broadcast an error event
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		}
		sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * This is static so that other classes can set the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

}
