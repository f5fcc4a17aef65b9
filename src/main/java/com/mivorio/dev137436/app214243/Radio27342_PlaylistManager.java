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
 * A service that will create and maintain the Playlist that this program
 * uses to get information about the music to play.
 *		
 */
public class Radio27342_PlaylistManager extends IntentService {

	// Notes on variables
	// currentPlaylist: 
	// private static package level var to hold the current
	// playlist. The data remains as long as the process is alive.
	// status:
	// the last status of this service. It is also stored by name in the
	// SharedPreferences so that it can be read with getStatus().

	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread by onHandleIntent() and read on the main thread by onDestroy(),
	 * so it must stay volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand(). Nothing here resets it, so it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can cancel the loader and builder while the worker thread
	 * is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		// check to see what action was specified (that tells us what to do)
		if (intent != null) {
			action = intent.getAction();
			
			if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				// A missing or empty filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,maxAge); // loadPlaylist() will set the status
					// Cancellation is checked before the result is used, so a playlist finished
					// just before a cancel is dropped and currentPlaylist is left unchanged.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						// they may have been cancelled before they could do their job, or while
						// they were doing their job. Update the status and send an error reply
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// let listeners know that the playlist is loaded
							Intent newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_LOADED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(newIntent);
						}
					} else {
						// let listeners know that no playlist was loaded
						Intent newIntent = new Intent();
						newIntent.setAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the reason loadPlaylist() left behind: STALE, NOT_FOUND or
						// ERROR_LOADING.
						newIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(newIntent);
					}
				}
			} else if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				// Expanding works on the playlist already in memory. With none loaded it ends in
				// ERROR_EXPANDING with no id.
				Playlist unexpandedPlaylist = currentPlaylist;
				String id = null;
				Playlist playlist = null;
				if (unexpandedPlaylist != null) {
					id = unexpandedPlaylist.id;
					// All four ids must name string-array resources, because each one is passed to
					// getStringArray(). A default of 0 is not a resource id.
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename gets through this check
					// but savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored before any work starts, so a cancel can reach
							// it while addTracks() is running.
							expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander != null) {
								// expander may be cancelled by onDestroy() or onStartCommand()
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = unexpandedPlaylist.description;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.author = unexpandedPlaylist.author;
								expander.category = unexpandedPlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked after build(), because a cancel can arrive while tracks are
					// being added.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before building
					} else if (expander != null && expander.isCancelled()) {
						// it was cancelled by onDestroy() or by the user
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// let listeners know that the playlist is expanded
							Intent newIntent = new Intent();
							newIntent.setAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							newIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(newIntent);
						}
						// Saving happens after the EXPANDED broadcast, so listeners hear EXPANDED
						// before SAVED or a save error.
						if (saveAfterExpand) {
							savePlaylist(playlist,filename); 
							// will set status to saving or error or saved
						}
					}  else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If currentPlaylist or the filename is null, savePlaylist() reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME"));
				// will set the status to saving, error, or saved
			} else if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing needs to be done here - cancelling is handled in onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		// This is called on a worker thread. It will update status to indicate stale, fresh,
		// not found, or error. It will return a playlist if one was successfully loaded, or null otherwise.
		Playlist playlist = null;
		// The loader is stored in a field so a CANCEL can set its state while load() runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent loading is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasError()) {
					// cancelled or failed; no playlist
					playlist = null;
				} else {
					long age = now - loader.timestamp; 
					// A maxAge of 0 or less turns the age check off. A negative age means the
					// timestamp is in the future, and that counts as stale. For example, with
					// maxAge 86400000 a file saved 25 hours ago has an age of 90000000, so it is
					// STALE and null is returned.
					if (maxAge > 0L && (age < 0 || age > maxAge)) {
						// older than the allowed maximum age
						setStatus(PlaylistStatus.STALE);
					} else {
						// up-to-date
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load loader, so a cancel now reaches the save instead.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent newIntent = new Intent();
				newIntent.setAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_SAVED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(newIntent);
				// Returning here skips the error report below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached on bad arguments or when the save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is saved to private prefs so getStatus() can read it from other components.
		// commit() writes before returning, and this runs on the worker thread.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent newIntent = new Intent();
		newIntent.setAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.ERROR");
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers must call setStatus() before this.
		newIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			newIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			newIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(newIntent);
	}
	
	// static getters
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored value is an enum name, so renaming or removing a PlaylistStatus
				// constant makes valueOf() throw for values already stored.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// This is also true while expanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// a running save is left to finish; otherwise the loader is stopped
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status is, including SAVING.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// onStartCommand is called on the main thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled here rather than queued for onHandleIntent(), so that work running
				// on the worker thread can be stopped.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// This stops the whole service, so onDestroy() then runs its own cancel checks.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Radio27342_PlaylistManager() {
		// This name is given to the worker thread.
		super("Radio27342_PlaylistManager");
	}

}
