/*
 * Runs load, save and expand requests for playlists on the IntentService worker thread, one intent
 * at a time, and mirrors every step's PlaylistStatus into a private SharedPreferences file so
 * other components can poll it through readStatus and the is… helpers. onHandleIntent dispatches
 * on the action: load reads a file through a PlaylistLoader and checks its age, expand rebuilds
 * the current playlist from four string-array resources with a PlaylistBuilder, and save writes a
 * playlist back through a loader. Results land in the static currentPlaylist and are announced by
 * broadcasts carrying filename, status or playlist-id extras. Cancellation arrives through
 * onStartCommand on the main thread, which flags cancelled and the live loader and builder for the
 * worker and onDestroy to observe.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through broadcasts.
 */
public class Radio27350_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; load and expand write it, and other
     * components read or replace it through the static accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
     * broadcast read its name, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by onStartCommand on a cancel request and never reset on this instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Radio27350_PlaylistManager() {
        super("Radio27350_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the stored preference keeps its old value
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The playlist most recently loaded or expanded by this service.
     * @return the current playlist, or null if there is none
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load ran without cancel or error and the data is young
     * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or left
     * unchanged when the loader reports cancel or error without throwing. Example: with the
     * default limit of 86,400,000 ms and data saved two hours earlier, age is 7,200,000, so the
     * result is FRESH.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Stored in the field so a cancel request arriving on the main thread can mark this loader
        // while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the time spent reading is not added to the age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    // A timestamp later than now gives a negative age, which fails the check below
                    // and counts as STALE unless the limit is zero or negative.
                    long age = now - loader.timestamp;

                    // check if we have a max age parameter, and if we do if
                    // we haven't exceeded it
                    if (maxAgeMilliSecs <= 0 ||
                            (age >= 0 && age <= maxAgeMilliSecs)) {
                        // we have up-to-date playlist data, convert it to a regular playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    }
                    else {
                        // this playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                    }

                }
            } catch (FileNotFoundException exc) {
                // The playlist stays null, so the caller sends the not-loaded broadcast carrying
                // this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Works from any ContextWrapper because it opens the same preferences file by name; with no
     * stored key it returns UNKNOWN, and a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            currStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return currStatus;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Null playlist, null or empty filename, and an IOException all fall through to ERROR_SAVING
     * plus an error broadcast; only a completed save reaches SAVED and the saved broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, and because status is SAVING, onDestroy leaves this
            // loader uncancelled.
            loader = new Playlist.PlaylistLoader(p);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();

                i.setAction("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(i);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus from another component sees
     * the new value.
     */
    private void setStatus(PlaylistStatus st) {
        this.status = st;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("STATUS", st.name());
                edit.commit();
            }
        }

    }

    /**
     * Sends the current status name, so callers set the failure status first; a null filename or
     * id is left out of the extras.
     */
    private void broadcastError(String filename, String newPlaylistId) {
        Intent i = new Intent();

        i.setAction("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) i.putExtra( "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename );
        if (newPlaylistId != null) i.putExtra( "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", newPlaylistId );

        sendBroadcast(i);
    }

    /**
     * Each of these helpers reads the persisted status, so callers need no binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // wind up any operations

        if (status != PlaylistStatus.SAVING) {
            // interrupt loader
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // interrupt builder
        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) builder.cancel();
        }

        super.onDestroy();
    }

    public static final String ACTION_LOAD = "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLI_SECS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // try to load up the playlist from disk...
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLI_SECS, 24 * 3600 * 1000);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylistFile(filename, maxAgeMillis);

                    // Checked after load returns, so any cancel seen here reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {

                            // we have a valid playlist and it's requested?
                            if (playlist != null) {
                                Intent i = new Intent();

                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // save the result in our static data member
                                currentPlaylist = playlist;

                                i.putExtra(EXTRA_FILENAME, filename);

                                // and announce to anyone interested that we have a playlist in place
                                sendBroadcast(i);
                            }
                        } else {
                            // playlist wasn't found, is stale or failed to load
                            Intent i = new Intent();

                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(i);

                        }
                    }
                }
                else {
                    // A missing or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }


            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; a null current playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Local snapshot of the static field, so the whole expand works on one playlist
                // even if another component replaces it meanwhile.
                Playlist currentPlaylist  = Radio27350_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    // retrieve the playlist id of the current one in place
                    final String id = currentPlaylist.id;
                    // Resource ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for an id that does not exist, so callers must supply all
                    // four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null one does not, because
                    // "".equals(null) is false; a null filename with the flag set then ends in
                    // ERROR_SAVING from savePlaylist.
                    final boolean saveAfterExpand  = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before building; a cancel during the build is seen later
                    // through builder.isCancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();

                            if (res != null) {
                                // expand the playlist now
                                builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                                if (builder != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesId);

                                    // Copies the playback settings so the expanded playlist keeps
                                    // those of the one it replaces.
                                    builder.shuffleMode = currentPlaylist.shuffleMode;
                                    builder.mode = currentPlaylist.mode;
                                    builder.repeatMode = currentPlaylist.repeatMode;
                                    builder.shuffle = currentPlaylist.shuffle;

                                    expandedPlaylist = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // did the builder fail?  was it cancelled?
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported before building
                    } else if (builder == null || (builder != null && !builder.isCancelled())) {
                        // Reached when no builder was made or the builder finished uncancelled; a
                        // null result in either case is an expand error.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // we have a valid playlist and it's requested?
                            if (expandedPlaylist != null && expandedPlaylist instanceof Playlist) {
                                Intent i = new Intent();

                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                // save the result in our static data member
                                Radio27350_PlaylistManager.currentPlaylist = expandedPlaylist;

                                //rather than passing the actual playlist we're passing the id only!
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                // and announce to anyone interested that we have a playlist in place
                                sendBroadcast(i);

                            }

                            // did we need to save the playlist?
                            if (saveAfterExpand) {
                                // Runs after the expanded broadcast, and savePlaylist then moves
                                // status on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                    else {
                        // The builder was cancelled while adding tracks or building.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // Expanding needs a current playlist from an earlier load or
                    // setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach an operation
     * already running on the worker; the cancel intent is still passed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // interrupt the play manager
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // and stop this service
                this.stopSelf();

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
