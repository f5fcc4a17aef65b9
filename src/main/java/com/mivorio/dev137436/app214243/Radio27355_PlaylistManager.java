/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps one static current playlist: a successful load or expand replaces it, and expand and
 * save read it, so a load (or setCurrentPlaylist) must come before either. Progress is stored as a
 * PlaylistStatus name in private SharedPreferences, where getStatus and its helpers can read it
 * without a service instance. Each outcome is announced by a broadcast. A CANCEL intent is acted
 * on in onStartCommand on the main thread, so it can reach work already running on the worker
 * thread.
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

public class Radio27355_PlaylistManager extends IntentService {

    public Radio27355_PlaylistManager() {
        super("Radio27355_PlaylistManager");
    }

    /**
     * Preferences file and key that hold the last status name; setStatus writes it and getStatus
     * reads it, so callers can poll progress without binding to the service.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager";
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_STATUS = "STATUS";

    /**
     * Actions this service accepts: LOAD, EXPAND and SAVE are handled in onHandleIntent, and
     * CANCEL in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.action.CANCEL";

    /**
     * Every outcome broadcast carries CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the status
     * name in EXTRA_STATUS, so receivers can tell, for example, STALE from NOT_FOUND.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys for requests and broadcasts; the four RES_ID extras name string-array resources
     * that expand reads and passes together to addTracks.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, the age limit a load uses when the LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives each service instance and is shared with every caller in
     * the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * True while loading or expanding, both of which end by replacing the current playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expand with EXTRA_SAVE_AFTER_EXPANDING passes from EXPANDING through a brief EXPANDED
     * into SAVING, so this stays true across most of that request.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string goes through
     * PlaylistStatus.valueOf, which throws IllegalArgumentException for a name that is not a
     * constant, but setStatus only ever writes constant names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_SHARED_PREFS_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Updates the field first, because broadcastError and the NOT_LOADED broadcast read it. It
     * then commits the name synchronously, so a receiver that calls getStatus on a following
     * broadcast sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    // Fields
    private static Playlist currentPlaylist;
    /**
     * The builder and loader are volatile because onStartCommand and onDestroy read them on the
     * main thread to cancel work that onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once it is set, every later load or expand
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelRequested;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops an unfinished load when the service is torn down; while the status is SAVING the
        // loader wraps the playlist being written, so it is left alone.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                // Cancels loading if currently loading
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancels expanding if currently expanding
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is what lets
     * CANCEL reach work already in progress in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (loader != null) {
                    // Cancels loading if currently loading
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    // Cancels expanding if currently expanding
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still passed to super and queued, where onHandleIntent treats it as
        // a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else {
                    final Playlist loadedPlaylist =
                            loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns, so a playlist read while a
                    // cancel came in is dropped rather than published.
                    if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else {
                        // A null result means loadPlaylist refused or failed; the status it left
                        // (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a loader error) tells
                        // receivers why.
                        if (loadedPlaylist == null) {
                            final Intent playlistLoadFailedBroadcast = new Intent();
                            playlistLoadFailedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistLoadFailedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistLoadFailedBroadcast.putExtra(EXTRA_STATUS, status.name());
                            playlistLoadFailedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadFailedBroadcast);
                        }

                        else {
                            if (loadedPlaylist != null) {
                                final Intent playlistLoadBroadcast = new Intent();
                                playlistLoadBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist is published before the broadcast is sent, so
                                // receivers can fetch it with getCurrentPlaylist; the status is
                                // already FRESH from loadPlaylist.
                                currentPlaylist = loadedPlaylist;

                                playlistLoadBroadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(playlistLoadBroadcast);
                            }
                        }
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND rebuilds the current playlist with tracks taken from string-array
                // resources.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    final String playlistToLoad = playlistToExpand.id;      // Used for error broadcasts

                    // A missing id defaults to 0, which is not a valid resource id, so all four
                    // must be supplied.
                    final int fileArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than an empty string;
                    // a null filename passes this test and is then turned away by savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that arrived before this point skips building entirely and is
                    // reported here.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    }

                    else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Use PlaylistBuilder to build the expanded playlist from the resource arrays
                                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                                if (expander != null) {
                                    String[] filesArray        = resources.getStringArray(fileArrayResID);
                                    String[] titlesArray       = resources.getStringArray(titlesArrayResID);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsArrayResID);
                                    String[] trackTypesArray   = resources.getStringArray(trackTypesArrayResID);

                                    expander.artwork = playlistToExpand.artwork;
                                    expander.description = playlistToExpand.description;
                                    expander.author = playlistToExpand.author;
                                    expander.category = playlistToExpand.category;
                                    expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // The status test stops a cancel that was already reported before building
                    // from being broadcast twice; a cancel that reached the builder during the
                    // build is reported next.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported before building
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToLoad);
                    }

                    else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToLoad);
                        }

                        else {
                            // EXPANDED is stored and the new playlist replaces the current one
                            // before the broadcast, which carries its id.
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                final Intent playlistExpandBroadcast = new Intent();
                                playlistExpandBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;

                                playlistExpandBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(playlistExpandBroadcast);
                            }

                            // The optional save moves the status on to SAVING, and then to SAVED
                            // or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }

                else {
                    // With no current playlist to expand, the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist turns a null playlist or
                // filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, this is handled in onStartCommand()
            }
        }
    }

    /**
     * Reads the file and returns the playlist only when it is fresh. Every other outcome returns
     * null and leaves a status explaining why, except a cancelled or failed loader, which leaves
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from the request rather
                // than from the end of a slow read.
                final long timeNow = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasError()) {}

                else {
                    // For example, with the 24-hour default, a file stamped 90000000 ms before
                    // timeNow gives an age of 90000000 > 86400000 and is STALE. A timestamp later
                    // than timeNow gives a negative age and is STALE too, and a max age of 0 or
                    // less turns the check off.
                    final long age = timeNow - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) // Stale if older than the maximum age
                    {
                        setStatus(PlaylistStatus.STALE);
                    }

                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }

            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND; other I/O failures are reported as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a loader built around it. On success it stores SAVED and
     * broadcasts SAVED; on bad input or an IOException it stores ERROR_SAVING and sends the error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader field means onDestroy and CANCEL now see the saving loader;
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null){}

            else {
                try {
                    if (false) throw (IOException)null;
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    final Intent playlistSaveBroadcast = new Intent();
                    playlistSaveBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaveBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaveBroadcast);
                }

                catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends the shared ERROR broadcast. The status extra is read from the field, so callers must
     * call setStatus first; the filename and id are added only when they are known.
     */
    private void broadcastError(String filename, String playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        }
        sendBroadcast(intent);
    }
}
