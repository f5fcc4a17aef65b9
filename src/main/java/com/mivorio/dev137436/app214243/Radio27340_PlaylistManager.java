/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Progress is kept as a PlaylistStatus that setStatus
 * writes both to a field and to private shared preferences, so the static getters can read it
 * without a service instance. Loaded or expanded playlists are published through the static
 * currentPlaylist before the success broadcast, and EXPAND and SAVE take their input from it, so a
 * LOAD or EXPAND has to come first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, flagging the running loader or expander while the worker is still busy.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27340_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and caller in the process; EXPAND uses it as the template and
	 * replaces it with the result, SAVE writes it out as it is.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy;
	 * volatile makes each write visible there.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so later requests handled by
	 * the same service instance also see it.
	 */
	private volatile boolean cancelled = false;

	public Radio27340_PlaylistManager() {
		super("Radio27340_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is only marked cancelled when no save is under way, since savePlaylist reuses
		// playlistLoader for writing; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				// A maxAge of zero or less turns off the staleness test in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L); /* 24 Hrs */

				// A missing or empty filename is reported as ERROR_LOADING without reading any
				// file.
				if ((filename != null) && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAge);

					// A cancel can arrive through onStartCommand while loadPlaylist runs, so all
					// three cancel signals are checked before anything is published.
					if (!cancelled && ((playlistLoader == null) || !playlistLoader.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled()))
					{
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sendBroadcast so a receiver calling
								// getCurrentPlaylist already sees the new playlist.
								currentPlaylist = newPlaylist;
								i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						}
						else {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status was set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
							// or still LOADING when the loader flagged an error without throwing.
							i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				// GET PARMS AND BUILD NEW PLAYLIST USING THE TEMPLATE PLAYLIST
				Playlist newPlaylist = null;
				String plId = null;
				int itemsResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int typesResId = 0;
				String filename = null;
				boolean saveAfter = false;
				
				if (playlist != null) {
					plId = playlist.id;
					itemsResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", 0x0);
					titlesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", 0x0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0);
					typesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0);									
					filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
					// A cancel seen before building is reported here, and the status test after
					// the build skips a second report.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] items = res.getStringArray(itemsResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(typesResId);
									
									// The builder takes id and title from its constructor; these
									// four template fields are copied before the tracks are added
									// and the playlist is built.
									playlistExpander.creator = playlist.creator;
									playlistExpander.location = playlist.location;
									playlistExpander.info = playlist.info;
									playlistExpander.image = playlist.image;
									newPlaylist = playlistExpander.addTracks(items, titles, descriptions, types).build();
								}
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before building
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						// CANCELED
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Reached when onStartCommand or onDestroy cancelled the builder during
						// the build; whatever build returned is then discarded.
						broadcastError(null, plId);
					}
					else if (newPlaylist != null) {
						// EXPANDED OKAY
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(i);
						}
						// Saving follows the EXPANDED broadcast and moves status on to SAVING,
						// then SAVED or ERROR_SAVING with the matching broadcast.
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						// ERROR
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else {
					// NO TEMPLATE PLAYLIST
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no template there is no playlist id, so both extras are left out of the
					// error broadcast.
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Whatever currentPlaylist holds is written; a null playlist makes savePlaylist
				// report ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.action.CANCEL".equals(action)) {
				// HANDLED IN SERVICE'S ONSTARTCOMMAND METHOD
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)) {
			// This runs on the main thread before the intent is queued, so it reaches work the
			// worker is still doing; super still queues the CANCEL intent, which onHandleIntent
			// ignores.
			if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value once this
	 * returns; broadcastError reads the field, so this must run first.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if ((editor != null)) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the loader in playlistLoader so a cancel can reach it, and builds a playlist only when
	 * the file is fresh: with maxAge 86,400,000 and a timestamp 3,600,000 ms before now, age
	 * 3,600,000 is in range and status becomes FRESH. Returns null for STALE, NOT_FOUND or
	 * ERROR_LOADING, and when the loader reports cancel or error without throwing, which leaves
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		try {
			if (playlistLoader != null) {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					final long age = now - playlistLoader.timestamp;
					// A TIMESTAMP IN THE FUTURE ALSO COUNTS AS STALE
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						// A stale file is never turned into a playlist; the caller reports it
						// through PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once; otherwise the
	 * wrapping loader sits in playlistLoader while status is SAVING, so onDestroy leaves it alone,
	 * and an IOException from save also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {		
		if ((newPlaylist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(newPlaylist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Carries the current status name, and the filename and playlist id only when given, so
	 * receivers must allow for either extra being absent.
	 */
	private void broadcastError(String filename, String plId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
		}
		if (plId != null) {
			i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		sendBroadcast(i);		
	}
}
