/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts. LOAD reads a file through a PlaylistLoader and
 * keeps the result in the static currentPlaylist. EXPAND rebuilds that playlist with tracks taken
 * from string-array resources and can then save it; SAVE writes the current playlist to a file.
 * setStatus records every stage both in a field and in a private SharedPreferences file, which the
 * static readStatus helpers query. CANCEL arrives in onStartCommand on the main thread and changes
 * volatile flags and loader or builder state, which the worker checks after loading and before
 * building.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio27345_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives a single intent and other classes can reach it through the
	 * accessors; LOAD and EXPAND replace it, SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The latest loader and builder are kept so that onStartCommand and onDestroy, which run on
	 * the main thread, can cancel work on the worker thread; volatile makes a newly assigned
	 * reference visible across the two threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a CANCEL intent, and checked after a load finishes and before an expand starts.
	 */
	private volatile boolean cancelRequested;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * recent enough, otherwise null. The status then records why (STALE, NOT_FOUND or
	 * ERROR_LOADING), or stays as the caller set it when the loader reports a cancel or an error.
	 */
	private Playlist loadPlaylistFile(String file, long maxAgeMs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {

			try {
				long now = System.currentTimeMillis();
				loader.load(this,file);
				
				if (!loader.isCancelled() && !loader.hasError()) {
					long age = now - loader.timestamp;
					// A maxAgeMs of zero or less turns the age check off, and a timestamp in the
					// future (negative age) also counts as stale. Example: with a maxAgeMs of
					// 86,400,000 and a file written 90,000,000 ms before now, the status is STALE
					// and the method returns null.
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads the value that setStatus persisted, so any component with a context can ask for the
	 * status without reaching this service. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String val = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(val);
		}
		
		return ret;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts here and also in isSaving, because an expand can end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Writes p to the file and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty name, or an IOException falls through to ERROR_SAVING and an ERROR broadcast;
	 * the return after success is what skips that path.
	 */
	private void savePlaylist(Playlist p, String file) {	
		if (p != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				
				// notify the UI that we're done saving the playlist
				Intent broadcast = new Intent();
	    		broadcast.setAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", file);
	    		sendBroadcast(broadcast);
	    		
	    		return;
	    		
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file,null);
		
	}

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * name under STATUS.
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
    	
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager",Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The ERROR broadcast carries the current status field, so callers set the status first; the
     * file and playlistId are attached only when they are non-null.
     */
    private void broadcastError(String file, String playlistId) {
    	Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
		if (file != null) {
			broadcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", file);
		}
		
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);
    }
	
	public Radio27345_PlaylistManager() {
		super("Radio27345_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// A loader that is busy saving is left running; only a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				Playlist p = null;
				
				String file = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 1,000 ms × 24 × 60 × 60 = 86,400,000 ms.
				long maxAgeMs = intent.getLongExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.SECOND_IN_MILLIS*24*60*60);
				
				if (file != null && !"".equals(file)) {
					p = loadPlaylistFile(file, maxAgeMs);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
				}
				
				// A cancel that arrived during the load wins even over a playlist that loaded
				// well, which is then dropped without becoming current.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
					return;
				}
				
				// tell the UI that the playlist was loaded
				if (p != null) {
					if (p != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers can fetch it through getCurrentPlaylist.
						currentPlaylist = p;
						broadcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", file);
						sendBroadcast(broadcast);
					}
				}
				else {
					// notify the error
					Intent broadcast = new Intent();
		    		// The STATUS extra is whatever loadPlaylistFile left, such as STALE or
		    		// NOT_FOUND, which tells the receiver why nothing was loaded.
		    		broadcast.setAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
		    		broadcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", file);
		    		sendBroadcast(broadcast);
				}
			}
			else if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				String playlistId = null;
				
				Playlist alreadyLoadedPlaylist = Radio27345_PlaylistManager.getCurrentPlaylist();
				// An expand needs a playlist that is already loaded; without one the request ends
				// as ERROR_EXPANDING with no id.
				if (alreadyLoadedPlaylist != null) {
					playlistId = alreadyLoadedPlaylist.id;
					
					// The four resource ids (files, titles, descriptions, track types) are each
					// read as a string array and passed together to addTracks; an absent extra
					// gives 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String file = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
					// A save follows only when the flag is true and the file name isn't empty.
					boolean saveAfterExpanding = !"".equals(file) && intent.getBooleanExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,alreadyLoadedPlaylist.id);
					}
					else if (alreadyLoadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
         
                            // The new builder reuses the current id and title, and the lines below
                            // copy mode, option, flags and limit, so the expanded playlist takes
                            // the old one's place under the same id.
                            builder = (new Playlist.PlaylistBuilder(alreadyLoadedPlaylist.id, alreadyLoadedPlaylist.title));
                            if (builder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                builder.mode = alreadyLoadedPlaylist.mode;
                                builder.option = alreadyLoadedPlaylist.option;
                                builder.flags = alreadyLoadedPlaylist.flags;
                                builder.limit = alreadyLoadedPlaylist.limit;

                                p = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
					}

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported before building
                    } else if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    }
                    else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            // Only the id travels in the broadcast; receivers read the playlist
                            // itself from currentPlaylist.
                            broadcast.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // note: current status will be SAVED here if successful
                            // or ERROR_SAVING if not
                            savePlaylist(p,file);
                        }
                    }
                    else {
                        // Reached when getResources gave null or the build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
			}
			else if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here as well, because savePlaylist only sets it after its argument
				// checks pass.
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist the last LOAD or EXPAND left; a null one ends in
				// ERROR_SAVING.
				Playlist p = Radio27345_PlaylistManager.getCurrentPlaylist();
				
				String file = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
				savePlaylist(p,file);
			}
			else if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
				;
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is handled here rather than in onHandleIntent()
		// so that a running load, expand or save can be interrupted
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				
				// stopSelf leads to onDestroy, which again cancels any loader or builder that is
				// still running or pending.
				stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, and onHandleIntent then lets it pass with
		// no action.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
