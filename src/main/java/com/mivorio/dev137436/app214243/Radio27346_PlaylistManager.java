/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome by broadcast. LOAD reads a file through Playlist.PlaylistLoader, checks its
 * age and publishes the result as the static current playlist. EXPAND rebuilds that current
 * playlist with extra tracks from string-array resources and can then save it, while SAVE writes
 * the current playlist to a file. Each stage change goes through setStatus, which keeps the status
 * in a volatile field and in private SharedPreferences so the static getStatus helpers can read it
 * from any ContextWrapper. CANCEL is caught on the main thread in onStartCommand, which flags the
 * in-flight loader or builder for the worker to notice.
 */
package com.mivorio.dev137436.app214243;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev137436.app214243.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling synchronous task items in a
 * service on a separate handler thread.
 */
public class Radio27346_PlaylistManager extends IntentService {
    /**
     * Intent actions dispatched in onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand, so it can act while another job is still running.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.action.CANCEL";
    /**
     * Extra keys read from incoming intents; the FILENAME key string is also written out literally
     * as the filename extra of outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread writes it while onDestroy and broadcastError read it; it
     * mirrors the value persisted by setStatus.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * reach the job the worker is running and cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only in onStartCommand, so once true it stays true for this service instance and every
     * later LOAD or EXPAND it handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Shared across service instances and with package code; LOAD and EXPAND replace it only after
     * a successful result, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Radio27346_PlaylistManager() {
        super("Radio27346_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load completes without cancellation or error and the file
     * is fresh enough; otherwise returns null, and the status explains why (STALE, NOT_FOUND or
     * ERROR_LOADING). If the loader itself reports cancellation or an error without throwing, no
     * status is set here and it stays as the caller left it.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent reading the file does not add to the
                // measured age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasError()) {
                    // Example: with the default maxAgeMillis of 86,400,000 and a timestamp
                    // 3,600,000 ms old, fileAge is 3,600,000 and the playlist is FRESH; a
                    // maxAgeMillis of 0 or less skips the age check.
                    long fileAge = currentTime - loader.timestamp;
                    // a file from the future or older than maxAgeMillis is stale
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only a non-null playlist and a non-empty filename reach the loader. Success broadcasts
     * PLAYLIST_SAVED with the filename and returns early; a bad argument or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(SAVED);
                    Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notifyIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes before returning, so a getStatus call from another component right after
     * this sees the new value; every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which stage failed, which is why callers
     * set the status just before calling this; filename and playlist id are attached only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            notifyIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            notifyIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(notifyIntent);
    }

    /**
     * Reads the persisted status, so it works without a reference to the running service; it is
     * UNKNOWN until setStatus first writes. The stored string is a constant's name(), so valueOf
     * maps it back to that constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager", MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == EXPANDING;
    }

    /**
     * True while the persisted status is SAVING or EXPANDING; isExpanding and isLoadingOrExpanding
     * follow the same pattern with other states.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running or pending loader is cancelled unless the status is SAVING, so a save in progress
     * is left to finish; a running or pending builder is always cancelled.
     */
    @Override
    public void onDestroy() {
        if(status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect during the
     * current job instead of waiting behind it. The super call still queues the intent, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent at a time on the worker thread; every path ends in a status change
     * plus either a success or an error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the caller gives no maximum age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylistFile(filename, maxAgeMillisecs);
                    // Cancellation is detected through the service flag, the loader's own state,
                    // or a builder cancelled during an earlier EXPAND in this instance.
                    if(!cancelled && (loader == null || !loader.isCancelled())
                            && (builder == null || !builder.isCancelled())) {
                        if(newPlaylist != null) {
                            if(newPlaylist != null) {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                notifyIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(notifyIntent);
                            }
                        } else {
                            // Not cancelled but no playlist: the broadcast carries the status left
                            // by loadPlaylistFile, such as STALE or NOT_FOUND.
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notifyIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS", status.name());
                            notifyIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notifyIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename fails at once, without creating a loader.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // EXPAND builds on whatever a previous LOAD or EXPAND stored; with none, it ends
                // in ERROR_EXPANDING with a null playlist id.
                final Playlist oldPlaylist = getCurrentPlaylist();
                //noinspection UnusedAssignment
                Playlist newPlaylist = null;
                String playlistId = null;
                if(oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Each array resource id defaults to 0 when its extra is absent, so callers
                    // are expected to pass all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savePath = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty save path forces saving off; a null path keeps the extra's value,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(savePath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelled) {
                        newPlaylist = null;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else {
                        if (oldPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                                if (builder != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    builder.description = oldPlaylist.description;
                                    builder.copyright = oldPlaylist.copyright;
                                    builder.author = oldPlaylist.author;
                                    builder.artworkUrl = oldPlaylist.artworkUrl;
                                    // The four arrays are passed together to addTracks, and the
                                    // built result becomes the new current playlist on success.
                                    newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    newPlaylist = null;
                                }
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    }
                    // The status here was set just above when the cancel flag was already up; that
                    // case has already been broadcast and needs no second report.
                    if(status == CANCELLED_EXPANDING) {
                        // already reported before building
                    } else if(builder != null && builder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(EXPANDED);
                            if(newPlaylist != null) {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                notifyIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                sendBroadcast(notifyIntent);
                            }
                            // Saving happens after the EXPANDED broadcast, so status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if(saveAfterExpanding) {
                                savePlaylist(newPlaylist, savePath);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input, or replaces it with
                // ERROR_SAVING, broadcasting with the filename, which may be null.
                setStatus(SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String savePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, savePath);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
}
