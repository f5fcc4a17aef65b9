/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome by broadcast. Every step records a PlaylistStatus in two
 * places: the volatile field, which fills the broadcast extras, and private SharedPreferences,
 * which the static getStatus helpers read from any ContextWrapper. A loaded or expanded playlist
 * is kept in a static field that later EXPAND and SAVE actions read, so EXPAND needs a prior
 * successful load or a setCurrentPlaylist call. CANCEL is caught in onStartCommand, ahead of the
 * queue, and flags whichever loader and builder exist.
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

public class Radio27347_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL start and never reset, so any LOAD, or any EXPAND with a current
     * playlist, that this instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist in the process, and it outlives onDestroy. It is replaced only by a
     * successful load or expansion, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last status written by setStatus and is read by onDestroy and for the STATUS
     * extra of broadcasts. The constructor's UNKNOWN is not persisted.
     */
    private volatile PlaylistStatus status;

    /**
     * Replaced on each load and each save. onStartCommand and onDestroy read it on the main thread
     * while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio27347_PlaylistManager() {
        super("Radio27347_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the current loader is the one writing the file, so it is not
        // marked cancelled. Otherwise a running or pending loader gets the CANCELLED state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The builder is cancelled whatever the status, including during an EXPAND that would be
        // followed by a save.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Reads the persisted status rather than the instance field, so callers need no service
     * instance. If the key is absent, UNKNOWN is returned, and valueOf throws
     * IllegalArgumentException for text that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper
                .getSharedPreferences(
                        "com.mivorio.dev137436.app214243.Radio27347.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously before returning, so a getStatus call made right after this
     * one already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev137436.app214243.Radio27347.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(
                        "STATUS",
                        newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers tell the failure kind, for example
     * CANCELLED_LOADING or ERROR_SAVING, from STATUS. The filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent errIntent = new Intent();
        errIntent
                .setAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(
                "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            errIntent.putExtra(
                    "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (currentPlaylistId != null) {
            errIntent.putExtra(
                    "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID",
                    currentPlaylistId);
        }
        sendBroadcast(errIntent);
    }

    /**
     * Returns a playlist only when the loader finishes uncancelled, without error, and the file is
     * fresh enough. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the caller's LOADING status when the loader was cancelled or reported an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the time spent reading does not count toward the age.
                long currentMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasError()) {
                        long lastModifiedMillis = playlistLoader.timestamp;
                        long age = currentMillis - lastModifiedMillis;
                        // A maxAgeMillis of zero or less disables the check. With the default of
                        // 86400000, a file stamped 30 hours earlier has an age of 108000000, which
                        // is over the limit, so the status is STALE and null is returned. A
                        // timestamp in the future gives a negative age and is also STALE.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is told apart from
                // other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replacing the playlist here changes what the next EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename falls through to ERROR_SAVING with an
     * ERROR broadcast, and so does an IOException from save. Only a completed save returns early,
     * after SAVED and the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in playlistLoader so that a CANCEL during the write can reach it; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent
                        .setAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(
                        "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.action.LOAD".equals(action)) {
                // Set first, so isLoadingOrExpanding is true for the whole job, including when the
                // filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, which is 24 hours, when the extra is absent.
                long maxAgeMillis = intent
                        .getLongExtra(
                                "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, so a CANCEL that arrived
                    // during the load turns even a successful load into CANCELLED_LOADING, and
                    // currentPlaylist is not replaced. The expander check means a builder
                    // cancelled during an earlier EXPAND also cancels this load.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader
                            .isCancelled())
                            && (playlistExpander == null || !playlistExpander
                            .isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent
                                        .setAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast is sent, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent
                                        .putExtra(
                                                "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME",
                                                filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING. It is also reached
                            // when the loader reported an error without throwing, in which case
                            // STATUS still reads LOADING.
                            Intent loadedIntent = new Intent();
                            loadedIntent
                                    .setAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent
                                    .putExtra(
                                            "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS",
                                            status.name());
                            loadedIntent
                                    .putExtra(
                                            "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME",
                                            filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename means no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Builds a new playlist with the current playlist's id, title, creator, info,
                // annotation and image, plus tracks from four string-array resources whose ids
                // come from the extras, each defaulting to 0.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist source = Radio27347_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    String sourceId = source.id;
                    Playlist.PlaylistBuilder builder = null;
                    Resources resources = null;
                    int filesResId = intent
                            .getIntExtra(
                                    "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int titlesResId = intent
                            .getIntExtra(
                                    "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int descriptionsResId = intent
                            .getIntExtra(
                                    "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId = intent
                            .getIntExtra(
                                    "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
                    // save needs both the SAVE_AFTER_EXPANDING extra and a filename that is not
                    // the empty string.
                    boolean save = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // A CANCEL received before this point ends the job before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        if (source != null) {
                            resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistBuilder(
                                        source.id, source.title);
                                if (playlistExpander != null) {
                                    String[] files = resources
                                            .getStringArray(filesResId);
                                    String[] titles = resources
                                            .getStringArray(titlesResId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    builder = playlistExpander;
                                    // Metadata is copied from the source, so only the tracks come
                                    // from the resource arrays.
                                    builder.creator = source.creator;
                                    builder.info = source.info;
                                    builder.annotation = source.annotation;
                                    builder.image = source.image;
                                    playlist = builder
                                            .addTracks(files, titles,
                                                    descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // The order matters. The early cancel was already broadcast; next, a builder
                    // cancelled mid-build wins over any playlist it returned; only then is a built
                    // playlist accepted.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported before building
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent
                                .setAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source as the shared current playlist
                        // before the broadcast and before the optional save.
                        currentPlaylist = playlist;
                        expandedIntent
                                .putExtra(
                                        "com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                        sendBroadcast(expandedIntent);
                        if (save) {
                            // savePlaylist moves the status on from EXPANDED to SAVING and then to
                            // SAVED or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent
                        .getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. If nothing was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy. The
                // CANCEL intent still goes to super below and is queued, and there onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
