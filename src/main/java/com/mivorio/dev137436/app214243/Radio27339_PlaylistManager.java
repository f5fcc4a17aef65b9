/*
 * Background service that loads, expands and saves playlists one intent at a time on the
 * IntentService worker thread, reporting each outcome as a broadcast. Progress is kept in the
 * volatile status field, and setStatus mirrors it into a private preferences file, so the static
 * getStatus helpers can read it from other components. A loaded or expanded playlist is published
 * through the static currentPlaylist before its broadcast goes out, and EXPAND and SAVE both work
 * on that shared playlist. CANCEL is handled in onStartCommand on the main thread, so it can reach
 * the loader or builder of a job already running.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app214243.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app214243.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app214243.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27339_PlaylistManager extends IntentService {

	public Radio27339_PlaylistManager() {
		super("Radio27339_PlaylistManager");
	}

	// Loader of the current load or save, kept so that it can be cancelled.
	private volatile PlaylistLoader playlistLoader;

	// Builder of the current expansion, kept so that it can be cancelled.
	private volatile PlaylistBuilder playlistExpander;

	// Set when a cancel action arrives.
	private volatile boolean cancelRequested;

	// Last status set; it is also stored in the shared preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared across the class rather than tied to one service instance. EXPAND
	 * and SAVE read it, and broadcastLoaded and broadcastExpanded replace it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return Radio27339_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio27339_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the STATUS key that setStatus writes. An absent key gives UNKNOWN, and a string that
	 * is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev137436.app214243.Radio27339.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = getStatus(context);
		return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A cancel action sets the cancelRequested flag, stops any
			// running loader or expander and stops the service.
			String action = intent.getAction();
			if (action != null) {
				if ("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.action.CANCEL".equals(action)) {
					// Nothing clears this flag, so a LOAD or EXPAND handled later by this same
					// instance is reported as cancelled.
					cancelRequested = true;

					if (playlistLoader != null) {
						playlistLoader.state = LoaderState.CANCELLED;
					}
					if (playlistExpander != null) {
						playlistExpander.cancel();
					}

					// stopSelf with no start ID ends the service even with intents still queued,
					// which leads to onDestroy.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader still running or pending is cancelled unless a save is in progress, so an
		// interrupted save is left to finish. A running or pending builder is cancelled in every
		// case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				// Files older than the MAX_AGE extra are reported stale rather than loaded. The
				// default is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist loadedPlaylist = null;
				if (filename != null && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// The outcome is reported as loaded or not loaded only when nothing was
					// cancelled. The not-loaded broadcast carries the status loadPlaylist left:
					// STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader stopped with an
					// error.
					if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loadedPlaylist != null) {
							broadcastLoaded(loadedPlaylist, filename);
						} else {
							broadcastNotLoaded(status, filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is an error before any loader exists, and
					// broadcastError then omits a null filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Work on a local reference to the current playlist.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					//Keep the ID to include in any bad status Intent.
					playlistId = playlist.id;

					// Each ID must name a string-array resource. expandPlaylist passes them to
					// getStringArray, which throws Resources.NotFoundException for an unknown ID
					// such as the default 0.
					final int podcastsResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", 0);
					final int podcastsTitleResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int podcastsDescrResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int podcastTrackTypes = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String allPlaylistsFilename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING after
					// the EXPANDED broadcast.
					boolean saveAfterExpanding = !"".equals(allPlaylistsFilename) && intent.getBooleanExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel that arrived before building is reported here. It sets
					// CANCELLED_EXPANDING, which the first check below uses to skip a second
					// report.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
					} else {
						playlist = expandPlaylist(playlist, podcastsResId, podcastsTitleResId, podcastsDescrResId, podcastTrackTypes);
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before building
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(playlist);
						// The save runs after the expanded broadcast, so the final status becomes
						// SAVED or ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, allPlaylistsFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.action.SAVE".equals(action)) {
				// Reads the shared playlist once so the save works on one snapshot. savePlaylist
				// turns a null playlist or filename into ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Kept in the field so a CANCEL arriving on the main thread can mark this loader cancelled
		// mid-load. `now` is taken before loading, so the file's age is measured from the start of
		// the load.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns null with the status still LOADING; the caller then decides between
				// cancelled and not loaded.
				if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
					// Loading was stopped
					return result;
				}
				long playlistFileAge = (now - playlistLoader.timestamp);
				// A maxAge of 0 or less turns the check off, and a timestamp in the future counts
				// as stale. For example, with maxAge 86400000 and a file stamped 25 hours before
				// now, the age is 90000000, so STALE is set and null is returned.
				if (maxAge > 0 && (playlistFileAge < 0 || playlistFileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass; the reverse order would not
				// compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Builds a new playlist keeping the original's id, title, description, link, image URL and
	 * category, with tracks from the four string-array resources. The builder is kept in
	 * playlistExpander so CANCEL and onDestroy can stop it.
	 */
	private Playlist expandPlaylist(Playlist playlist, int podcastsResId, int podcastsTitleResId, int podcastsDescrResId, int podcastTrackTypes) {
		Playlist result = null;
		if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
				playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
				if (playlistExpander != null) {
					String[] links = res.getStringArray(podcastsResId);
					String[] titles = res.getStringArray(podcastsTitleResId);
					String[] descriptions = res.getStringArray(podcastsDescrResId);
					String[] trackTypes = res.getStringArray(podcastTrackTypes);
					playlistExpander.description = playlist.description;
					playlistExpander.link = playlist.link;
					playlistExpander.imageUrl = playlist.imageUrl;
					playlistExpander.category = playlist.category;
					result = playlistExpander.addTracks(links, titles, descriptions, trackTypes).build();
				}
			}
		}
		return result;
	}

	// Saves the playlist and broadcasts either the saved file or an error.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to the error broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader takes the playlistLoader field, which onDestroy leaves alone while
			// the status is SAVING. A CANCEL still marks it cancelled.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastNotLoaded(PlaylistStatus lastStatus, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", lastStatus.name());
		broadcastIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status field, so every caller sets the status first. The filename and
	 * playlist ID extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before sending, so a receiver can read it with
			// getCurrentPlaylist as soon as the broadcast arrives.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Called only from the worker-thread paths. commit writes synchronously, so the stored value
	 * is in place before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev137436.app214243.Radio27339.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
}
