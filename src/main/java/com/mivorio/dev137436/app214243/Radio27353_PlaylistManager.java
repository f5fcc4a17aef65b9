/*
 * An IntentService that handles playlist requests one at a time on its worker thread. LOAD reads a
 * playlist file and, if it is recent enough, keeps it as the shared current playlist. EXPAND
 * builds a new playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as broadcasts in the default category. A CANCEL intent is caught in
 * onStartCommand on the calling thread, so it can stop work already running in onHandleIntent.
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

/**
 * Loads, expands and saves {@link Playlist}s.
 * 
 */
public class Radio27353_PlaylistManager extends IntentService {
	static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_ERROR =
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.ERROR";

	static final String ACTION_LOAD = 
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = 
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = 
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = 
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILE = 
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_STATUS =
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String PREFS_FILE =
		"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager";
	static final String PREF_PLAYLIST_STATUS = "STATUS";

	/**
	 * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile.
	 * Nothing here resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives service instances: LOAD and EXPAND set it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the last value passed to setStatus; the NOT_LOADED and error broadcasts report it by
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so cancellation from another thread can mark
	 * its state CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Holds the builder of the latest EXPAND, so onStartCommand and onDestroy can cancel it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * The current playlist.
	 * 
	 * @return The current playlist, or <code>null</code>.
	 */
   static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param pl The current playlist.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
   public Radio27353_PlaylistManager() {
		super("Radio27353_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before the intent is queued, so a CANCEL reaches running work instead of
		// waiting behind it. The intent is still queued and later ignored by onHandleIntent.
		if (intent != null && Radio27353_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader still in use while SAVING is left alone, so a write in progress is not cut off.
		if (status != PlaylistStatus.SAVING &&
			  playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE);
				// Defaults to 1000*60*60*24 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); // 24hours
				Playlist pl = null;
				if (filename != null &&
						!"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
					// Any cancel flag, whether on the service or on either worker object, turns
					// the outcome into a CANCELLED_LOADING error even if a playlist was read.
					if (!cancelled &&
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (pl != null) {
							if (pl != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(pl);
								broadcast.putExtra(EXTRA_FILE, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// No usable playlist: missing, stale or unreadable
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING. It is FRESH if getPlaylist gave null, or still
							// LOADING if the loader reported an error without throwing.
							broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILE, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				Playlist epl = null;
				final String plid = pl != null ? pl.id : null;
				if (pl != null) {
					// A missing extra becomes resource id 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILE);
					// A null file name still passes this test; savePlaylist then refuses it and
					// reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else {
						if (pl != null) {
							final Resources res = getResources();
							if (res != null) {
								// The new playlist keeps the current id and title, and copies the
								// annotation, info, creator and image below; its tracks come from
								// the four resource arrays.
								expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesId);
									final String[] titles = res.getStringArray(titlesId);
									final String[] descriptions = res.getStringArray(descriptionsId);
									final String[] tracktypes = res.getStringArray(trackTypesId);
									expander.annotation = pl.annotation;
									expander.info = pl.info;
									expander.creator = pl.creator;
									expander.image = pl.image;
									epl = expander.addTracks(files, titles, descriptions, tracktypes).build();
								}
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before building
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (epl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (epl != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the expanded one.
							setCurrentPlaylist(epl);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, epl.id);
							sendBroadcast(broadcast);
						}
						// Saving runs on the same worker thread after the EXPANDED broadcast, so
						// the status moves on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(epl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist itself reports ERROR_SAVING when there is no current playlist or no
				// file name.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILE));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The last status stored in the preferences.
	 * 
	 * @return The Status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_PLAYLIST_STATUS)) {
				// Reads the value that setStatus commits, so any ContextWrapper of the app can
				// query it, even while the service is not running.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as saving here.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					final long age = now - playlistFile.timestamp;
					// A maxAge of zero or less accepts any age, and a negative age (a timestamp
					// after now) counts as stale. Example: maxAge 86,400,000 and age 90,000,000
					// give STALE and no playlist.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						pl = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces playlistFile, so onDestroy's SAVING check is what keeps this
			// write from being marked cancelled.
			playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILE, filename);
				sendBroadcast(broadcast);
				// Returning here is the only way to skip the error report below; bad arguments and
				// IO failures both fall through to it.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit blocks until the value is written, which the worker thread can afford; readers
		// then find the stored name.
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_PLAYLIST_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String plid) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name; the file name and playlist id are
		// added only when known.
		broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILE, filename);
		}
		if (plid != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, plid);
		}
		sendBroadcast(broadcast);
	}
}
