/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts and a status kept in private SharedPreferences.
 * onHandleIntent dispatches on the intent action. Loading reads a file and checks its age,
 * expanding rebuilds the current playlist with tracks from four parallel string-array resources
 * and may then save it, and saving writes the current playlist to a file. The static
 * currentPlaylist is shared by every service instance in the process: a successful load or
 * expansion replaces it, and expansion and saving read it. A cancel request is handled in
 * onStartCommand on the main thread, which is why the loader, expander and flag it touches are
 * volatile.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27343_PlaylistManager extends IntentService {

	/**
	 * Process-wide playlist; it stays null until a load succeeds, an expansion succeeds or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private static final String
	SHARED_PREFERENCES_NAME = "com.mivorio.dev137436.app214243.Radio27343.PlaylistManager",
	PREF_STATUS = "STATUS"
	;


	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast report it, and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted status, not the field, so callers without a service instance see the
	 * latest value any instance wrote. Returns UNKNOWN when nothing has been stored yet. valueOf
	 * throws IllegalArgumentException for text that is not a constant name, and setStatus avoids
	 * that by storing name().
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences prefs;
		prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, android.content.ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(PREF_STATUS,
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


	private static final String
	ACTION_LOAD = "com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.action.LOAD",
	ACTION_SAVE = "com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.action.SAVE",
	ACTION_CANCEL = "com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.action.CANCEL",
	ACTION_EXPAND = "com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.action.EXPAND"
	;
	
	/**
	 * Extras read from request intents and put on result broadcasts; the four resource-id extras
	 * name string-array resources used by expansion.
	 */
	public static final String
	EXTRA_FILENAME = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME",
	EXTRA_STATUS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS",
	EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID =
	"com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID"
	;
	
	public static final String
	ACTION_PLAYLIST_EXPANDED =
	"com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	ACTION_PLAYLIST_LOADED =
	"com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_LOADED",
	ACTION_PLAYLIST_NOT_LOADED =
	"com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	ACTION_PLAYLIST_SAVED =
	"com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_SAVED",
	ACTION_ERROR =
	"com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.ERROR"
	;


	/**
	 * Replaced on each load, save and expansion, and kept in fields so onStartCommand and
	 * onDestroy can cancel whatever is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel request and never cleared in this instance, so any later load or expand
	 * request handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;


	public Radio27343_PlaylistManager() {
		super("Radio27343_PlaylistManager");
	}


	// Load a playlist synchronously.
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		// Returns null for a stale, missing, unreadable, cancelled or failed load. The status set
		// here says which, except that a cancelled or failed load leaves the LOADING status set by
		// the caller.
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long foundAge = (now - playlistLoader.timestamp); // Milliseconds.
					// A maxAgeMillis of zero or less turns off the age check. With the default
					// 86,400,000 and a timestamp 90,000,000 ms before now, foundAge exceeds the
					// limit, so the status is STALE and no playlist is returned; a timestamp later
					// than now also counts as stale.
					if ((maxAgeMillis > 0) && ((foundAge < 0) || (foundAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch sits before the IOException one because FileNotFoundException is a
				// subclass, which is what lets it get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * Writes the playlist and broadcasts ACTION_PLAYLIST_SAVED on success. A null playlist, a null
	 * or empty file name, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if ((playlist != null) && (fileName != null) && (!fileName.equals(""))) {
			
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, fileName);
				// Done saving; set UI status.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved.
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(savedIntent);

				// Returning here keeps the success path from reaching the error tail below.
				return;
			}  // try write playlist file.
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}


	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editWriter = prefs.edit();
			if (editWriter != null) {
				editWriter.putString(PREF_STATUS, status.name());
				editWriter.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status first; the file name and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the error with the current status.
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	
	/**
	 * Like the two helpers below, this reads the persisted status through getStatus, so it
	 * reflects whichever instance wrote last.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone; otherwise a pending or running loader is marked
		// cancelled. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			// If not saving a playlist, cancel the loader.
			if ((playlistLoader != null)
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Runs on the worker thread, one intent at a time, in arrival order.
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24*60*60*1000); // Default: one day.
				// A missing or empty name is reported as ERROR_LOADING without creating a loader.
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// After loading, a cancel from the flag, the loader or an expander left from an
				// earlier expand request turns the result into CANCELLED_LOADING.
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Unless loading or expanding was cancelled.
				if ((!cancelled)
					&& ((playlistLoader == null) || (!playlistLoader.isCancelled()))
						&& ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
					if (playlist != null) {
						// Broadcast that the playlist was loaded.
						if (playlist != null) {
							Intent fileLoadedIntent = new Intent();
							fileLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							fileLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the shared playlist.
							currentPlaylist = playlist;
							fileLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(fileLoadedIntent);
						}
					} else {
						// The playlist was not loaded.
						// Broadcast that the playlist was not loaded or not current.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or still LOADING when the loader reported an error.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					// Loading got cancelled. Treat like an error.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Mark the playlist as expanding.
				setStatus(PlaylistStatus.EXPANDING);

				// Keeps a local reference to the shared playlist for the rest of this request.
				Playlist expandingPlaylist = currentPlaylist;

				if (expandingPlaylist != null) {

					// Kept for the error broadcasts after building.
					final String originalId = expandingPlaylist.id;

					// Each resource id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, so all four must be
					// sent.
					final int
					filesResId =
							intent.getIntExtra(
									EXTRA_FILES_RES_ID, 0),
							titlesResId =
							intent.getIntExtra(
									EXTRA_TITLES_RES_ID, 0),
							descriptionsResId =
							intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0),
							trackTypesResId =
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0)
					;

					final String expandFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name passes this check, and savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveAfterExpanding = (
							!"".equals(expandFileName) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
					} else {
						// PlaylistBuilder object to expand the playlist.
						if (expandingPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder starts from the snapshot's id and title and copies
								// genre, description and imageUrl, so the expanded playlist keeps
								// its metadata and takes its tracks from the arrays.
								playlistExpander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes =resources.getStringArray(trackTypesResId);

									playlistExpander.title = expandingPlaylist.title;
									playlistExpander.genre = expandingPlaylist.genre;
									playlistExpander.description = expandingPlaylist.description;
									playlistExpander.imageUrl = expandingPlaylist.imageUrl;

									// Expand the playlist from the parallel
									// resource arrays.
									expandedPlaylist =
											playlistExpander.
											addTracks(files, titles, descriptions, trackTypes).build();
								} // PlaylistBuilder not null.
							} // resources not null.
						} // playlist not null.
					} // Not cancelled.

					// If expanding got cancelled. Treat like an error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before building
					} else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						// A cancel that arrived while building is caught here through the
						// expander; the status check above has already ruled out the early-cancel
						// path.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					}
					else if (expandedPlaylist != null) {
						// Done expanding; set UI status.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							// Broadcast that the playlist was expanded.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so receivers calling getCurrentPlaylist get it.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						
						// Save the expanded playlist.
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, expandFileName);
					} else {
						// Reached when resources were null or the build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				}  // Playlist not null.
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Mark the playlist as saving.
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist; a null playlist or name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}

		} // intent not null
	} // onHandleIntent


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect while a request is still running on the worker thread.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// This requests that the service stop. The cancel intent is still passed to super
				// and later reaches onHandleIntent, which ignores it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
