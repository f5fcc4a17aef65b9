/*
 * Shows a radio track list in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and keeps it in step with a bound AudioService that does the playback. onCreate
 * either builds the list straight from resource arrays or, when Playlist.isExpandable says so,
 * asks Radio27348_PlaylistManager to load or expand it and then waits for its broadcasts in
 * PlaylistManagerReceiver. onStart binds the audio service and registers three broadcast
 * receivers, and onStop undoes the bind and all three registrations. Playback broadcasts update
 * the title, elapsed time, seek bar, play/pause buttons and a blinking time display while paused.
 * A long-press row menu offers track info fetched off the main thread, sharing, cache actions, and
 * setting a track as ringtone, notification or alarm sound after settings and storage permission
 * checks.
 */
package com.mivorio.dev137436.app214243;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class implements both adapter listener interfaces and passes itself to the AudioListAdapter
 * it builds in bindPlaylistAdapter, so the adapter's callbacks arrive at onTrackClick and
 * onCreateTrackMenu; onClick serves the play, pause, stop, previous, next, shuffle and repeat
 * views.
 */
public class Radio27348 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Created in onCreate; savePlaylistState reads its first fully visible row and
     * bindPlaylistAdapter scrolls back to that saved row.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean initialized = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the string material.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Whether the track list comes from the playlist manager rather than being built directly from
     * resources. It decides whether onRestart reloads and whether onStop saves, and it is kept
     * across recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu entry; when false, onCreateOptionsMenu removes it. It is set only for
     * expandable lists and restored from the saved state.
     */
    private boolean needRefresh;
    /**
     * When true, the next onServiceConnected or bindPlaylistAdapter run starts track 0 and then
     * clears the flag. onCreate resets it to false on every creation.
     */
    private boolean refreshPending;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getAccentColor; it is passed to
     * AppInfo.getAppName when a share text falls back to the app name.
     */
    int themeResId = -1;
    private int toolbarColor;

    protected RecyclerView playlistView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found. Saved and restored with the
     * instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * These five flags gate the ringtone, notification sound, alarm, per-row share and toolbar
     * share features. The ringtone, notification, alarm and row share flags are checked both when
     * the row menu is built and when a choice is handled; the toolbar flag decides whether the
     * share item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = false;
    private boolean shareMenuEnabled = false;

    private boolean retainingInstance;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceStarting is set as soon as a
     * bind is requested. onStart binds only when both are false, so a bind still in flight is not
     * repeated, and onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; playback paths
     * null-check it because the screen keeps working while no service is connected.
     */
    AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private CacheListenerHolder cacheListenerHolder;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * One Toast reused by showToast, created on first use with empty text, so a new message
     * replaces the text of the toast on screen instead of queuing another one.
     */
    private Toast toast = null;
    private int textColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * File name handed to the playlist manager for load, expand and save requests alike.
     */
    private static final String PLAYLIST_FILENAME = "Radio27348_playlist.json";
    /**
     * Shared preferences file for the persisted shuffle and repeat modes. The list scroll position
     * and current track go to getPreferences instead, which is private to this activity.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app214243.AudioActivity";
    /**
     * Name given to the playlists built in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Radio27348/radio_playlist_214243_137436_27348";


    /**
     * Codes 1 to 3 serve both as permission request codes and as the key that picks the ringtone
     * type in setRingtoneWithPermission and onRequestPermissionsResult; 50 is the request code of
     * the system write-settings screen checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled each time in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids: the group picks the action in onContextItemSelected, while each menu
     * item's own id carries the row position it was opened for.
     */
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    private static final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_RESUME = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_ID_DELETE = 19;


    /**
     * Request code and row held while a permission dialog or the system settings screen is open;
     * -1 in either means nothing is pending. The dialog handlers and permission callbacks reset
     * both when the flow ends or is abandoned.
     */
    int pendingRequestCode = -1;
    /**
     * Text shown by the track info dialog. setTrackInfo fills these, onPrepareDialog shows each
     * non-empty one, and onSaveInstanceState stores them so the dialog content survives
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    // The tags read for the item whose info is being fetched; null when none were read.
    TrackInfo trackTags;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched, set before the progress dialog is shown and cleared by
     * showTrackInfo. It is saved in the instance state so a recreated activity knows a fetch was
     * under way.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo forgets it once a result arrives.
     */
    Cancelable trackInfoTask;
    /**
     * Restored from saved state and compared by differsFromLastBad; a live item whose uri equals
     * it gets empty shoutcast info instead of a new network request.
     */
    volatile String lastBadHtml;
    int pendingTrackIndex = -1;
    /**
     * True while the track info dialog is up; set just before showDialog and cleared by its OK
     * button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, read from its scroll view in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; reset to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * The list shown in the adapter. It can be replaced by the service's own instance in
     * onServiceConnected or by a list the playlist manager has loaded or expanded.
     */
    private Playlist playlist;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, stored even when no title view exists, saved across
     * recreation and compared against the no_track string by the receiver.
     */
    private String statusText;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStateUpdateTask cacheTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * blinkTimer toggles the elapsed-time view on each tick and is started when playback pauses.
     * blinkVisible starts false, so the first tick hides the view and flips the flag to true, the
     * second shows it again, and so on. The Stopped, Playing and Preparing states stop the timer
     * and force the view visible.
     */
    private boolean blinkVisible;
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Used to move track info results onto the thread that created the activity before any dialog
     * is touched.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once a bind from onStart or playTrack completes. If the service already holds a
        // non-empty list that isSamePlaylist ours, the activity adopts the service's instance, so both
        // share one current index and player state. Otherwise the service gets the activity's
        // list. playerType 3 matches the PLAYER_TYPE extra sent in onStart and onClick.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef hands over the service instance, which is null-checked before the service
            // calls that follow.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons at once rather than waiting for the next state
            // broadcast from the service.
            updateProgress();
            // A service already paused on this list gets the blinking time display, just as a
            // Paused broadcast would give it.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        // The adapter is switched to the same instance the activity now holds.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service without a list, or with an empty one, takes the activity's list
                    // with auto play turned off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-start waits for the list hand-over above so that playTrack sends
                // index 0 of the list the service now holds.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the cache service and flags it bound; the download, delete and reset handlers
            // call it directly when it is set and fall back to start intents otherwise.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Radio27348_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the bound flag and the listener holder when the cache service goes away.
            cacheBound = false;
            cacheListenerHolder = null;
        }
    };

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the seek bar still
                    // receives the raw value and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposting only while playing makes the loop end on its own once playback
                    // pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio27348.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio27348.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the shareable line for one item. With a title, any of artist, album and year are
     * appended in parentheses, comma separated: title Song, artist Band and year 1999 without
     * album give Song (Band, 1999). A remote item then gets a space and its uri. Without a title
     * the uri alone is used, or an empty string. The result is always wrapped in the listening_to
     * format string.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Only remote items carry their uri in the text; local ones are described by their
                // tags alone.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the storage permission step of the ringtone flow. The request code and row are stored
     * first because the permission result arrives later in onRequestPermissionsResult. When
     * permission is missing and a rationale is due, a dialog asks first; otherwise the system
     * request goes out at once. When permission is already held, the code picks the ringtone type
     * right away and the pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused so onRequestPermissionsResult
                                        // can tell which sound type was chosen.
                                        ActivityCompat.requestPermissions(Radio27348.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE:
                    setItemAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                    setItemAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND:
                    setItemAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing the oldest acceptable
     * age in milliseconds. Results arrive as broadcasts handled by PlaylistManagerReceiver, whose
     * PLAYLIST_NOT_LOADED case falls back to expanding.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.action.LOAD", null,
                this, Radio27348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends an info fetch: the task and pending item are cleared at once, then on the handler's
     * thread the progress dialog is swapped for the info dialog. showingTrackInfo is set before
     * showDialog because onPrepareDialog fills the views only when it is true. The fetch listeners
     * call this with null info on errors, so the dialog still appears with whatever is known.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Stores a shuffle mode in the activity's list and in the service's list when it has one, then
     * persists the enum name under PLAYLIST_MODE in PREFS_NAME. The message is shown only when
     * non-empty, so menu callers pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat counterpart of setPlaylistMode: the service is told through setRepeatMode, the
     * activity's list gets the field directly, and the enum name is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields from the item, optional shoutcast data and any tags in trackTags.
     * With info, a non-empty song title is placed under the item title after two line separators,
     * and the online status, listener counts and bitrate become the shoutcast section, one per
     * line. The empty check compares references, not contents.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackShoutcast = new StringBuilder()
                    .append(info.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // trackTags is read for artist, album and year, then cleared so a later fetch that brings
        // no tags shows these three blank.
        trackArtist = trackTags != null ? trackTags.artist : "";
        trackAlbum = trackTags != null ? trackTags.album : "";
        trackYear = trackTags != null ? trackTags.year : "";
        trackTags = null;
        trackDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the separate
     * cancel listener covers the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Makes play and pause mutually exclusive: pause shows only when playing is true and the
     * service holds this screen's list. Buttons are looked up lazily if onCreate did not find
     * them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri and for the uri recorded in lastBadHtml, so those skip the shoutcast
     * network fetch.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the sound flow on API 23 and later when the app cannot write system settings.
     * OK opens the system screen for this package; onActivityResult with code 50 then resumes with
     * the stored request code and row.
     */
    private void setWriteSettingsAndRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the track the service is on.
    private void syncWithService(Playlist newPlaylist) {
        // When the service has no list, the new one is handed over as is. When the service's list
        // is the activity's current list, only the playback state is copied before the hand-over.
        // Otherwise the new list must be the same list as the service's, or nothing is handed
        // over; then it also takes the index of the track the service is on.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in the new
                    // list, first as an item and then by uri. Example: the service plays uri X at
                    // index 4, the new list holds X at 2, so the new list's index becomes 2.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over to the new list before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the control icons and the title and time text. A color of -1 means use the text color
     * of the toolbar theme attribute, keeping the previous color when the theme is missing; any
     * other value is used as is. The secondary color is derived as the theme's accent against that
     * text color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = color;
        }
        secondaryTextColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId),
                    textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the row must
     * be valid, the item must not be a live stream, and for ringtones the device must have a phone
     * radio. Each failure shows a long toast naming the reason; success hands the item, its folder
     * and the type to SetRingtoneService.
     */
    private void setItemAsRingtoneType(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily and does nothing when the layout has none.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Makes row index current and starts the service on it, but only when the adapter returns an
     * item there and a service is connected. The service gets this list before the play intent so
     * TRACK_INDEX refers to the right list. Without a binding, a bind is started and
     * onServiceConnected updates the display; with one, the update happens now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is stored even when nothing below runs, so the list's selection moves even
            // without a service.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateProgress look it up again and
            // write the new now-playing text, since it writes the title only when this view is
            // null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * statusText is kept even when no view exists, so the text survives recreation through the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns radio_event: the lowercased word Radio plus a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager receives the new list through setLoadedPlaylist before the service starts,
     * together with the resource array ids that fill it. Repeat is OFF and the list is saved after
     * expanding. The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio27348_PlaylistManager.class);
        // Shuffle is read through getPlaybackMode while the old list is still in place, so the
        // current mode carries over into the expanded list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_PATH;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio27348_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio27348_track_files);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio27348_track_titles);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio27348_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio27348_track_types);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards, then scrolls to
     * the row stored by savePlaylistState, or 0 when none was stored.
     */
    private void bindPlaylistAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio27348));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or paused on another
            // list; && binds tighter than ||, so a stopped service starts even when it holds this
            // list. The flag is cleared either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Precedence: the activity's list, then the service, then SEQUENTIAL. The first null check
     * always passes because mode starts as null.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves scroll and playback position in activity preferences.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The list's state name and current index are saved only when a list exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected, this screen has a list, and isSamePlaylist accepts
     * the service's list. UI updates driven by the service are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device counts as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager also counts as having one.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. If the menu is not built yet, the
     * request is recorded in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the control bar with the service, but only while the service is on this list. The
     * title is written only when trackTitleView has been cleared, as playTrack and onStop do.
     * While playing, progressUpdater is posted to run a second later and then keeps itself going.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list goes to the manager through setLoadedPlaylist before the save starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.action.SAVE", null,
                this, Radio27348_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio27348_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Share builds its text from the service's now-playing text plus the uri of a remote item,
     * falls back to describeTrack on the list's current item, and last to the app name; the
     * no_track placeholder counts as no text. Shuffle entries set the mode silently and then leave
     * handled false so the base class also sees the item; repeat entries do the same only when no
     * list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                Intent shareIntent;
                String text = "";
                String toShare;
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, statusText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    String desc = describeTrack(item1);
                    text = desc;
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                }
                toShare = text;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // Scroll state is saved before expanding because the expanded list replaces the
                // adapter's data.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27348_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: with permission granted and a request still
     * pending, the storage step runs next; without it the pending request is dropped. Every result
     * is also passed on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this list to the service first, then sends the list's current index,
                // or 0 without a list, together with player type 3.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the matching action to the service; the state broadcast
                // that follows updates the buttons.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, previous and next go to it as rewind and skip;
                // otherwise only the local current index moves and the rows are redrawn, with no
                // playback started.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes based on getPlaybackMode and confirms the
                // new mode with a toast.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a list it
                // starts from OFF, and setRepeatMode then updates only the service and the
                // preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each context item's id is the row position set in onCreateTrackMenu and the group id picks
     * the action; an id of -1 goes straight to the base class, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm share one flow: system settings write
                        // access first if missing, then storage permission, then
                        // SetRingtoneService. A disabled feature makes the choice do nothing.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE, position);
                        } else {
                            setWriteSettingsAndRingtone(REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND, position);
                        } else {
                            setWriteSettingsAndRingtone(REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;
                case MENU_GROUP_ID_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND, position);
                        } else {
                            setWriteSettingsAndRingtone(REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_ID_SHARE:
                    if (shareItemEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String description = describeTrack(trackItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLive();
                            // Only the item is stored here; onPrepareDialog for the progress
                            // dialog starts the actual fetch.
                            this.pendingItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLive()) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent starts the service with the same uri
                                // and AUTOPLAY true, matching the third argument of the direct
                                // call. Live and non-downloadable items are skipped.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable()) {
                            if (!trackItem.type.isLive()) {
                                // Same as download-and-play, but with the third argument and
                                // AUTOPLAY both false.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem;
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // Deleting the cached file uses the bound service, or a DELETE intent
                            // with the uri when not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_ID_PLAY:
                    // Play and resume both restart through playTrack on that row.
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_ID_RESUME:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_ID_PAUSE:
                    // Pause, stop and reset act on the service only when it holds this list and
                    // the row is its current one.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_ID_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_ID_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // On the current row the service is reset as well as the stored cache
                            // progress; other rows only get their cache progress set to 0, which
                            // needs the bound cache service.
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio27348_activity_title);
        // The control bar is inflated into the stub; an inflated id of -1 leaves the id from the
        // radio_controls layout on the new view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        playlistView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // Filled only once, so a value already set is kept.
        if (themeResId == -1) {
            themeResId = AppInfo.getAccentColor(this);
        }
        boolean restoringTrackInfo;
        // Restores the track info state, title text and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch counts like a shown dialog when choosing the load age
            // below.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The deferred animation and refresh flags come back so the options menu built after
            // recreation matches the one before.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // Three ways to get a list: if the manager is still busy, wait for its broadcast; if the
        // resources describe an expandable list, load the saved copy; otherwise build the list
        // from the four resource arrays and show it at once.
        boolean isLoadingOrExpanding = Radio27348_PlaylistManager.isLoadingOrExpanding(this);
        if (isLoadingOrExpanding) {
            // A fresh start computes expandability now; a recreation keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio27348_track_types, R.array.Radio27348_track_files);
                needRefresh = playlistExpandable;
            }
            // Only an expand in progress brings back the refresh animation; a load in progress
            // finishes silently.
            if (Radio27348_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio27348_track_types, R.array.Radio27348_track_files);
            if (playlistExpandable) {
                // Saved copies up to one day old are accepted: 24 × 60 × 60 × 1000 = 86,400,000
                // ms; a maximum age of 0 is passed while the info dialog is being restored.
                needRefresh = true;
                // A restored track info dialog needs the stored playlist right away.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        24L * 60 * 60 * 1000 : 0);
            } else {
                // A plain list built without the manager, with the shuffle mode from
                // getPlaybackMode, repeat OFF and this class's name, bound to the adapter right
                // away.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_PATH;
                Playlist.PlaylistBuilder filledBuilder = builder.withResources(this,
                        R.array.Radio27348_track_files, R.array.Radio27348_track_titles,
                        R.array.Radio27348_track_descriptions, R.array.Radio27348_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getPlaybackMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.className = this.getClass().getName();
                playlist = filledBuilder.build();
                bindPlaylistAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Colors the controls from the toolbar theme until a swatch color arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each managed dialog's shell; its contents are set each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task, clears the pending item
                // and removes the dialog, but only when a task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share appears as an always-shown icon when enabled and is removed otherwise. The refresh
     * item is kept only when needRefresh is set, and a refresh animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference; the unbind already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are saved whenever the screen leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, shoutcast, description) shows its heading, rule
            // and text only when its text is non-empty, and hides all three otherwise. An empty
            // title shows the track_has_no_title string.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String titleValue = this.trackTitle;
                    if (titleValue != null && titleValue.length() > 0) {
                        titleText.setText(this.trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHr = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHr = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHr = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHr = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHr != null) {
                        shoutcastHr.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastHr != null) {
                        shoutcastHr.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHr = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHr != null) {
                        descriptionHr.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionHr != null) {
                        descriptionHr.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Starts the fetch for pendingItem; this runs on every showDialog of the progress
            // dialog, and every path ends in showTrackInfo or in removing the dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query shoutcast status, unless the uri matches lastBadHtml, in
                // which case the dialog opens with empty info at once.
                if (item.type.isLive()) {
                    if (differsFromLastBad(item.uri)) {
                        final ShoutcastInfoTask.Listener gotInfo = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onError(String html, int code) {
                                // An error still opens the info dialog, only without shoutcast
                                // data.
                                showTrackInfo(item, null);
                            }

                            @Override
                            public void onResult(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(gotInfo);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items read their tags; the callback stores them in trackTags so
                    // setTrackInfo can use them when the dialog is shown.
                    pendingItem = item;
                    TrackInfoCallback gotInfo = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackTags = info;
                            showTrackInfo(item, null);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(gotInfo);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder: folder tracks and
                            // uri a.mp3 give tracks/a.mp3; an empty or missing folder leaves the
                            // uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the progress dialog is removed and
                            // the info dialog appears without tags.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(gotInfo);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed on the next handler pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Completes the storage step with the row kept in pendingTrackIndex. A denied or empty
        // result does nothing, and the pending values are cleared in every case.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background, the manager's last status decides: EXPANDED expands
        // again, SAVED reloads the file with the one-day age limit. Fixed lists do nothing here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27348_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the info dialog state and refresh flags that onCreate reads back. The scroll
        // offset is read from the dialog's scroll view only while it is shown; otherwise the key
        // is not written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            final View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless a bind is active or pending, and registers each receiver
        // only when not already registered, so a repeated onStart adds nothing twice.
        // updateProgress runs last to draw whatever the service already knows.
        super.onStart();
        // The play mode preference is read again on every start.
        streamType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(
                    "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(
                    "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(
                    "com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        updateProgress();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, then
        // releases what onStart acquired.
        super.onStop();
        if (playlistExpandable && !Radio27348_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // trackTitleView and seekBar are dropped so the next start looks them up again, which also
        // lets updateProgress rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int titleColor) {
        // A dominant color of -1 leaves the control bar background unchanged; the title color goes
        // to applyToolbarTheme, where -1 means the theme's text color.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Row menus get a header with the item title and a track info entry, or only a generic
        // header when the item is missing. Sound and share entries depend on their flags, and the
        // ringtone entry also needs a phone radio. Invalid rows get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareItemEnabled) {
                menu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playback broadcasts from the audio service. Everything is ignored unless the
            // service is on this screen's list, so another list playing leaves these controls
            // untouched.
            String action = intent.getAction();
            if (Radio27348.this.isPlayingPlaylist()) {
                if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the seek bar and time, shows play, stops blinking and
                        // blanks the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio27348.this.statusText != null &&
                                    !Radio27348.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing:
                            updateProgress();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new title and the pause button and zeroes the
                        // progress before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int seekPosition;
                    // POSITION_CHANGED moves the seek bar, when one is known, and the time text to
                    // SEEK_POSITION, defaulting to 0.
                    if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            seekPosition = intent.getIntExtra(
                                    "com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        } else {
                            seekPosition = intent.getIntExtra(
                                    "com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    } else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra(
                                "com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
                        // An empty now-playing text becomes no_track; a real text is blanked while
                        // the service is stopped and the title is not already no_track.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else {
                            if (audioService != null) {
                                AudioService.PlaybackState state = audioService.getState();
                                if (state == AudioService.PlaybackState.Stopped
                                        && Radio27348.this.statusText != null &&
                                        !Radio27348.this.statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                        setTrackTitle(text);
                    } else if ("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra(
                                "com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the list off the main thread; the activity field must be set
     * before execute because doInBackground dereferences it at once. The result tells
     * onPostExecute whether any entry changed.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Radio27348 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return Boolean.valueOf(false);
            }
            // With caching disabled no file counts as present, so every completed entry is marked
            // incomplete.
            boolean keepDownloads = CacheSettings.isCacheEnabled();
            boolean downloadWhenReady = CacheSettings.autoDownload();
            boolean changed;
            // With a service, the row it plays is found by isSameAs against its current item, or
            // against AudioItem.empty() when it plays another list.
            if (this.activity.audioService != null) {
                boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem nowPlayingItem = isCurrentPlaylist
                        ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int length = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < length && !isCancelled(); i++) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);
                        boolean fileExists;
                        if (this.activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            fileExists = false;
                            if (cacheItem.completed) {
                                if (keepDownloads && this.activity.cacheService != null &&
                                        uri != null && uri.length() > 0 &&
                                        new File(this.activity.cacheService.getPath(uri)).exists()) {
                                    fileExists = true;
                                }
                                if (!fileExists) {
                                    this.activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading when auto download is on, skipping
                            // live and non-downloadable items.
                            if (downloadWhenReady && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    this.activity.cacheService.download(audioItem.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // Leftover PLAYING or STREAMING marks on rows that are not playing
                                // now become STOPPED.
                                if (!isCurrentPlaylist || !isNowPlaying) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The now-playing row gets STREAMING or PLAYING while playing and PAUSED
                        // while paused.
                        if (isCurrentPlaylist && isNowPlaying) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the completed-file check runs.
                int length = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < length && !isCancelled(); i++) {
                    AudioItem audioItem = this.activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (this.activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                            boolean fileExists = false;
                            if (keepDownloads && this.activity.cacheService != null &&
                                    uri != null && uri.length() > 0 &&
                                    new File(this.activity.cacheService.getPath(uri)).exists()) {
                                fileExists = true;
                            }
                            if (cacheItem.completed && !fileExists) {
                                this.activity.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            // Redraws the rows only when something changed and the task was not cancelled.
            if (!isCancelled() && isChanged && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                "com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager's load, expand and error broadcasts; the new list
            // itself comes through the manager's static getLoadedPlaylist, not the intent.
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean isPlayingPlaylist;
            if ("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the list is replaced: true when a service is connected and
                // either holds no list or holds the same list as the current one. Example: a
                // service playing another list gives false, so the new list is not forced onto it.
                isPlayingPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                // Loading keeps the old list's repeat mode and takes shuffle from getPlaybackMode.
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Shuffle is taken from getPlaybackMode before the swap, so it follows the old
                // list.
                shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio27348_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: syncWithService copies the service's index and state into the
                    // new list before the adapter shows it and before the list is written back to
                    // file.
                    syncWithService(playlist);
                    bindPlaylistAdapter();
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    // As in onServiceConnected, a service paused on this list restarts the
                    // blinking time.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager could not load the saved list, the list is expanded from
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without a save here; the refresh animation
                // stops whether or not a list arrived.
                isPlayingPlaylist = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio27348_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    bindPlaylistAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev137436.app214243.Radio27348.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
                // Only an ERROR_EXPANDING status stops the refresh animation; valueOf throws on an
                // unknown status name.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
