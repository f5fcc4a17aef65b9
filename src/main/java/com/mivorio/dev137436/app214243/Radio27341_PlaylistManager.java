package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Manages loading, expanding and saving of playlists in a background thread
public class Radio27341_PlaylistManager extends IntentService {

	// SharedPreferences file name
	static final String PREFS = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager";

	// SharedPreferences settings
	static final String STATUS = "STATUS";

	// Actions handled by this service
	private static final String ACTION_LOAD = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.action.SAVE";
	/**
	 * A cancel request is acted on in onStartCommand as soon as it arrives; onHandleIntent does
	 * nothing for it when it reaches the queue.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.action.CANCEL";

	// Broadcasts sent by this service
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum age of a saved playlist (one day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The current playlist
	private static Playlist currentPlaylist;

	// Create a new background thread to manage playlists
	public Radio27341_PlaylistManager() {
		// The worker thread takes one intent at a time, in order, so a load, expand and save never
		// run at the same time in one instance.
		super("Radio27341_PlaylistManager");
	}

	// Returns the current loaded or expanded playlist, or null if there is none
	static Playlist getCurrentPlaylist() {
		// This is static, so activities in the same process can read it. It stays null until a
		// load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	// Loads a playlist of the specified name from internal storage and returns it, or null if it is missing, too old, cancelled or failed
	private Playlist loadPlaylist(final String filename, final long maxAge) {

		// This stays null on every path except a load that is fresh, not cancelled and not failed.
		Playlist pl = null;

		// Build a new PlaylistLoader object
		playlistLoader = new Playlist.PlaylistLoader();

		// Continue if there is a PlaylistLoader object
		if (playlistLoader != null) {

			try {

				// Note the time before loading, for the age check
				final long timeNow = System.currentTimeMillis();

				// Load the playlist file from internal storage
				playlistLoader.load(Radio27341_PlaylistManager.this, filename);

				// Continue unless the loader has been cancelled or has failed
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {

					// Calculate the playlist file age in milliseconds
					long age = timeNow - playlistLoader.timestamp;

					// Is the playlist too old, or is its age invalid?
					if ( (maxAge > 0) && ( (age < 0) || (age > maxAge) ) ) {

						// Yes - write status stale and return no playlist
						writeStatus(PlaylistStatus.STALE);

					} else {

						// No - parse the loaded file into a Playlist object
						pl = playlistLoader.getPlaylist(Radio27341_PlaylistManager.this);
						// This is reached when maxAge is zero or less, which turns the age check
						// off, or when the age is within 0..maxAge. For example, with the default
						// 86400000, a file saved 3600000 ms before the load counts as fresh.
						writeStatus(PlaylistStatus.FRESH);
					}
				}

			} catch (FileNotFoundException e) {

				// The file was not found
				writeStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {

				// An I/O error occurred - write the stack trace to the log
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);

			}
		}

		// When the loader is cancelled or failed, no status is written here, so the status the
		// caller set, LOADING, remains.
		return pl;
	}

	/**
	 * This reads the stored status, so any component can check it without a running service. It is
	 * UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * This replaces the shared playlist. ACTION_SAVE writes whatever playlist is held here.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	// Saves a playlist under the specified name into internal storage
	private void savePlaylist(final Playlist toSave, final String filename) {

		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if ( (toSave != null) && (filename != null) && (!"".equals(filename)) ) {

			// Set the status
			writeStatus(PlaylistStatus.SAVING);

			// OK, create a new PlaylistLoader object with the playlist to save
			playlistLoader = new Playlist.PlaylistLoader(toSave);

			// Stop if there is no PlaylistLoader object
			if (playlistLoader == null) {
				return;
			}

			try {

				// Save the playlist
				playlistLoader.save(this, filename);
				// SAVED is written before the broadcast, so a receiver calling readStatus sees
				// SAVED.
				writeStatus(PlaylistStatus.SAVED);

				// Send a broadcast message to any client activities to indicate that the playlist file has been saved - the receiver need not be registered
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);

				// Only a successful save returns here; every other path falls through to the error
				// status below.
				return;

			} catch (IOException ioe) {

				// An I/O error occurred - write the stack trace to the log
				ioe.printStackTrace();

			}
		}

		// This is reached for invalid arguments and for an IOException from save.
		writeStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError then leaves out that extra.
		broadcastError(filename, null);
	}

	// Changes the status and writes it to the persistence file
	private void writeStatus(final PlaylistStatus status) {

		// Set the status value in the member store in this object
		this.status = status;

		// Get an instance of the shared preferences
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {

			// commit() writes synchronously, so a readStatus call made after writeStatus returns
			// sees the new value.
			final SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {

				// Record the status
				ed.putString(STATUS, status.name());

				// Write setting changes back to the preferences file
				ed.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {

		// Send a broadcast message to any client activities to indicate that an error occurred - the receiver need not be registered
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the last status passed to writeStatus, so callers write the error status
		// before calling this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}

	// Convenience methods:

	static boolean isExpanding(ContextWrapper context) {
		// These helpers read the stored status rather than the member field, so they work without
		// a service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// Service callbacks:

	// Called by the system when the service is first created
	@Override
	public void onCreate() {
		super.onCreate();
	}

	// Called by the system when the service is being removed
	@Override
	public void onDestroy()
	{
		// Interrupt any loading (other than saving)
		if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
			// A save in progress is excluded by the check above and keeps running; only a loader
			// that is still running or pending is marked cancelled.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Interrupt any expanding
		if ( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	// Called on the worker thread with each intent used to start the service
	//	intent		the intent used to start the service
	@Override
	protected void onHandleIntent(Intent workIntent) {

		// Gets data from the incoming Intent
		if (workIntent != null) {

			// Obtain the defined action which required the service
			String action = workIntent.getAction();

			// LOADING is written before the filename is checked, so an empty filename briefly
			// reports LOADING before ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {

				// LOAD PLAYLIST

				writeStatus(PlaylistStatus.LOADING);

				// Obtain the filename from which to load the playlist
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);

				// A value of zero or less turns off the age check in loadPlaylist.
				final long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Continue if the filename is not null
				if ( (filename != null) && (!"".equals(filename)) ) {

					// Load the playlist
					final Playlist result = loadPlaylist(filename, maxAge);

					// Was loading cancelled?
					if (cancelled || ( (playlistLoader != null) && playlistLoader.isCancelled() ) || ( (playlistExpander != null) && playlistExpander.isCancelled() ) ) {
						// Cancellation takes precedence over a loaded result; in that case
						// currentPlaylist is not replaced.
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (result != null) {

						// The playlist is fresh
						if (result != null) {

							// Send a broadcast message to any client activities to indicate that the playlist has been loaded - the receiver need not be registered
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before sending, so a receiver calling
							// getCurrentPlaylist sees the new one.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}

					// The playlist is null or was too old
					} else {

						// Send a broadcast message to any client activities to indicate what the status is - the receiver need not be registered
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// This is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
						// was cancelled or failed without writing a status.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);

					}

				// The filename is null or blank
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				// EXPAND PLAYLIST

				writeStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist to expand
				Playlist currentPlaylist = Radio27341_PlaylistManager.getCurrentPlaylist();

				// Continue if there is a current playlist
				if (currentPlaylist != null) {

					// Obtain the playlist ID and store it for use in error messages
					final String playlistId = currentPlaylist.id;

					// Get the res IDs of the arrays used to build the expanded playlist
					final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// All four res IDs must be given. A missing extra reads as 0, and
					// getStringArray throws Resources.NotFoundException for it.
					final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Should we save the playlist as the last stage of the expanding?
					final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING for
					// it.
					final boolean thenSave = (!"".equals(filename)) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The expanded playlist
					Playlist expanded = null;

					// Check the cancelled variable, which is set in onStartCommand(), in addition to the playlist expander
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if ( currentPlaylist != null ) {

						// Obtain the context's resources
						Resources resources = getResources();
						if (resources != null) {

							// Build a new PlaylistBuilder object
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

							// Continue if there is a PlaylistBuilder object
							if (playlistExpander != null) {

								// OK, load the resources
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copy the existing playlist's properties to the builder
								playlistExpander.tag = currentPlaylist.tag;
								// These are copied before expand and build, so the expanded
								// playlist keeps the original tag, source, sourceId and extra.
								playlistExpander.source = currentPlaylist.source;
								playlistExpander.sourceId = currentPlaylist.sourceId;
								playlistExpander.extra = currentPlaylist.extra;

								// Expand the playlist from the resources
								expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Was the playlist expander cancelled?
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported before building
					} else if ( (playlistExpander != null) && (playlistExpander.isCancelled()) ) {
						// This is checked after expand returns, so a cancel during expansion wins
						// over a non-null result.
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if ( expanded != null ) {

						// The playlist has been expanded successfully
						writeStatus(PlaylistStatus.EXPANDED);

						// Got the expanded playlist?
						if (expanded != null) {

							// Send a broadcast message to any client activities to indicate that the playlist has been expanded - the receiver need not be registered
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before sending, so a receiver calling
							// getCurrentPlaylist gets the expanded playlist.
							Radio27341_PlaylistManager.currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(broadcast);
						}

						// To save or not to save?
						if (thenSave) {
							// This runs after the EXPANDED broadcast; the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}

					// There was an error expanding
					} else {
						// This is reached when no expanded playlist was built and the expander
						// does not report a cancel.
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				// There is no current playlist to expand
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is neither a filename nor a playlist ID to report here.
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// SAVE PLAYLIST

				writeStatus(PlaylistStatus.SAVING);

				// Get the filename to which to save the playlist
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);

				// Save the current playlist
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// CANCEL LOADING/EXPANDING

				// Nothing to do here, cancelling is handled in onStartCommand()

			}
		}
	}

	// Called by the system every time a client starts the service by calling startService(Intent) with the supplied intent
	@Override
	public int onStartCommand(final Intent workIntent,
							  final int flags,
							  final int startId) {

		// A cancel request is handled at once rather than queued behind the current work
		if ( (workIntent != null) && ACTION_CANCEL.equals(workIntent.getAction()) ) {

			// CANCEL LOADING/EXPANDING

			cancelled = true;	// to cancel a loading operation

			// Cancel any current loading
			if (playlistLoader != null) {
				// Nothing shown sets cancelled back to false, so every later intent handled by
				// this instance sees it as true.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Cancel any current expanding
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf leads to onDestroy, which cancels any loader or expander that is still
			// pending.
			stopSelf();
		}

		// The cancel intent is also queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(workIntent, flags, startId);
	}
}
