/*
 * Shows a radio-style track list and drives a separately bound playback service through start
 * intents and direct calls. Playback state comes back as broadcasts to AudioServiceReceiver, which
 * updates the play/pause buttons, the time text and the title only while the service is playing
 * this screen's playlist. Loading, expanding and saving the playlist are handed to a playlist
 * manager service. Its results arrive as broadcasts and replace the shared playlist field, which
 * the list adapter and the service then use. Binding and receiver registration happen in onStart
 * and are undone in onStop. Context menu entries set a track as a ringtone, notification or alarm
 * through a chain of permission checks, share text, fetch track metadata into dialogs, or control
 * cached downloads.
 */
package com.mivorio.dev137436.app214243;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player buttons and receives the adapter's row
 * click and row context-menu callbacks, so all list and control events end up in this class.
 */
public class Radio27355 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener {

    /**
     * Dialog ids for showDialog and onCreateDialog. The progress dialog with id 3 is shown while
     * metadata is fetched. When the fetch finishes it is removed and replaced by the info dialog
     * with id 2.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a stored sound assignment once the grant is in place.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean firstRun = true;

    /**
     * The pending sound request. pendingRequestCode holds the sound type (1 ringtone, 2
     * notification, 3 alarm), which is also used as the runtime permission request code.
     * pendingRequestType holds the playlist row index. Both go back to -1 when the request
     * finishes, is denied or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    private int toolbarColor;
    int themeColor = -1;

    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * list arrives by broadcast instead of being built in onCreate, and it is saved in onStop and
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is restored from the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner that was made before the menu item existed.
     * onCreateOptionsMenu applies it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    private CacheListenerHolder playlistHolder;

    private PlayerType playerMode = PlayerType.STREAM;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next point at which both the playlist and the service are present starts
     * track 0 (in onServiceConnected or refreshTrackList), and the flag is then cleared.
     */
    private boolean needsRefresh;

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private int textColor = -536870913;
    private int textColorAlt = -536870913;

    /**
     * serviceBinding is set as soon as bindService is called. It stops onStart or playTrack from
     * binding a second time before onServiceConnected sets serviceBound. onStop clears both flags
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean retainingInstance;
    /**
     * Each flag controls two things: whether onCreateTrackMenu adds the matching menu entry, and
     * whether onContextItemSelected acts on that entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareEnabled = false;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheCheckTask cacheCheckTask;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Flipped on every progressHider tick. It alternates the time text between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Last text written by setTrackTitle. It is saved in the instance state so a recreated
     * activity shows it again. It is also compared with the no_track string before the title is
     * cleared on stop.
     */
    private String statusText;

    /**
     * The track info dialog view, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. It is filled by showTrackInfo or by the metadata callback,
     * rendered by onPrepareDialog, and carried across recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the info dialog is open. The OK button and cancel clear it. onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched. onPrepareDialog reads it to choose a task. It is saved
     * as a Parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    Cancelable trackInfoTask;
    /**
     * Compared with a live item's uri by hasNewTrackInfo. When the two match, the status request
     * is skipped and the dialog opens without stream data.
     */
    volatile String lastBadHtml;

    /**
     * Constructed with no Looper argument while the activity is built on the main thread, so
     * runnables posted from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Connection to the playback service. On connect it makes sure the service and this screen
     * work on one Playlist object. If the service has no list it gets ours. If it holds the same
     * list, ours is replaced by the service's instance.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder. The reference it yields can still be
            // null, which is why the following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // Reconnecting to a player that is already paused on this playlist restarts the
            // blinking time text directly.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressHider != null) {
                        progressHider.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // use the service's playlist if it is the one we are showing
                Playlist p = audioService.getPlaylist();
                // An empty service takes our list without starting playback. Autoplay is turned
                // off and playerType is set to 3, the same value this class sends in every
                // PLAYER_TYPE extra.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it records the service, marks it bound and
     * passes the activity's cache data file name to queueFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio27355_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops playlistHolder.
            cacheBound = false;
            playlistHolder = null;
        }
    };

    // blinks the time text while paused
    private RepeatingTask progressHider = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility, so while progressHider runs the time text blinks at
            // whatever interval RepeatingTask uses. A null view makes the tick do nothing.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the position from the service and reposts itself after 1000 ms while the service
     * reports playing, so the chain ends on its own once playback stops. A position of -1 means
     * none is known and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // if track is playing, delay and update again
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000); // if track is playing, delay and update again
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item. Example: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)". A remote item then gets a space and its uri appended. With an empty title
     * only the uri is used, and with neither the text is empty. The result is always passed
     * through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part lists whichever of artist, album and year are present, in
                // that order and separated by commas. When none are present the brackets are
                // omitted altogether.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }

                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.isRemote()) {
                    String uri = audioItem.uri;
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                } else {
                    nowPlayingText = "";
                }
            }

        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request before asking for storage permission, because the answer arrives later in
     * the rationale dialog or in onRequestPermissionsResult. The sound type (1 to 3) is used as
     * the request code, and that is how onRequestPermissionsResult knows which sound to set.
     */
    private void checkPermissionAndSetSound(final int type, final int index) {
        pendingRequestCode = type;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user taps OK. Cancel,
            // dismissal or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio27355.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No rationale is needed, so ask straight away, again with the sound type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already held, so act now and clear the pending state. Types 1, 2 and 3
            // map to ringtone, notification and alarm. Any other value does nothing.
            switch (type) {
                case 1: // ringtone
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the allowed age. Callers pass 24*60*60*1000 = 86,400,000 ms, or 0 from onCreate when track
     * info state is being restored. The outcome arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.action.LOAD", null, this, Radio27355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27355_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog work to the main handler so
     * removeDialog and showDialog run on the UI thread whichever thread the result came from.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The != test compares references, so it only rejects the exact object
                    // returned by ShoutcastInfo.empty(). Any other info object, even one without
                    // data, is rendered.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // include the stream name as part of the title when there is one
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title Radio One and song title Track X give "Radio
                            // One", a blank line, then "Track X".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Builds a five-line status block from the stream data: online or offline,
                        // current and unique listeners, peak, maximum and bitrate. The lines are
                        // joined with the platform line separator.
                        builder.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // This path fills no artist, album or year. They are blanked so that
                    // onPrepareDialog hides their rows instead of showing values left over from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    hasNewTrackInfo(item.uri);
                }
            });
        }

    }

    /**
     * True for a non-null uri that differs from lastBadHtml. Example: with lastBadHtml null, any
     * non-null uri returns true. A null uri always returns false.
     */
    private boolean hasNewTrackInfo(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button code. The back
     * key or a touch outside the dialog reaches the separate cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alert.show();
    }

    /**
     * Writes the mode to our playlist and to the service's playlist, which may be different
     * objects, then persists it under PLAYLIST_MODE with a synchronous commit. A toast appears
     * only for non-empty text, which is why the menu handlers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // save preference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Same pattern as setShuffleMode. The service is updated through setRepeatMode, the local list
     * through its field, and the value is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save preference
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    /**
     * Keeps exactly one of play and pause visible. Pause is shown only when requested and when the
     * service is playing this playlist, so playback belonging to another screen leaves play
     * visible here. Views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean showPause) {

        if (showPause && isPlayingThisPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service returns for that uri.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Stores the request and, on OK, opens the system screen that lets this package modify
     * settings. When the user returns, onActivityResult resumes through checkPermissionAndSetSound
     * if the grant is now present. Otherwise the request is dropped.
     */
    private void showWriteSettingsDialog(final int type, final int index) {
        pendingRequestCode = type;
        pendingRequestType = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // copies the current track position of the service's playlist into the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list does not equal the list shown here, only a list with the
                // same identity (isSamePlaylist) may be handed over. For any other list the method
                // returns without touching the service.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is preferred. If it is -1, or the item at that
                    // index is not the one playing, the playing item is looked up in the new list,
                    // first as an item and then by its uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid, such as -1 when the item was not found, leaves
                    // the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied on both paths, including when the service's list
                // equals the old one and no index was moved.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, so in that case the new list
            // is handed over unconditionally.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast instance so that quick successive messages replace each other rather than
     * queueing. Null or empty text is ignored.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * A value of -1 means: take the text color from the toolbar theme. Any other value is used as
     * the color directly. The alternate color is the theme's accent derived from it. Play, pause
     * and stop are tinted, and the title and time text are recolored.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            textColor = primaryColor;
        }

        textColorAlt = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        // tint play/pause buttons
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // set now playing text colors
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        // set time position text color
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        // tint stop button
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs the checks in order: external storage mounted, playlist present, row index valid, item
     * not a live stream, and for ringtones a phone radio. The first check that fails shows a long
     * toast. On success the work goes to SetRingtoneService with the item, folder and
     * RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // getSoundTypeName throws for anything other than the three
                        // RingtoneManager types, so type must be one of them.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily and caches it. onStop does not clear this cache, unlike the title
     * view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Sets the index on our playlist first, then takes the item from the adapter. Nothing is sent
     * to the service unless the adapter has an item at that position and the service is connected.
     * The play intent carries the row index, and the same intent is used for binding when the
     * service is not yet bound.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", track);
            startService(intent);

            // clear track title
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true; // don't bind more than once
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so that it can still be
     * saved and compared later.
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
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Lowercasing gives the event name radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with the fixed name, this class name, the current shuffle mode and repeat
     * off, and stores it through setCurrentPlaylist. It then asks the manager to expand the four
     * track resource arrays and save the result to JSON. The spinner stays until an EXPANDED or
     * ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27355_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio27355/radio_playlist_214243_137436_27355";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio27355_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27355_track_files);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27355_track_titles);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27355_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27355_track_types);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27355_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The first call creates the adapter and later calls swap in the current playlist. The scroll
     * position comes from the listIndex value written by savePlaybackState. With needsRefresh set,
     * track 0 starts when the service is stopped, or when it is paused on a different list.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27355);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // restore list scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // if activity is coming back online update player if needed
            if (needsRefresh && playlist != null && audioService != null) {
                boolean isSameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameTrackList)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    /**
     * Priority order: our playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity's private preferences. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, and that is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * Central guard: the service is connected, a playlist is loaded, and the service's list has
     * the same identity. The receivers and the UI updates ignore the service whenever this is
     * false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 modifying system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null manager counts as having phone service. Only a reported PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks ringtone assignment.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for the progress layout when the item exists. Otherwise it remembers
     * the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any remembered request, so a menu built later does
     * not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is restored only if the
     * cached view was dropped. The position is shown, or 0:00 when there is no track, and the
     * one-second updater starts while playing. The buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        // only do the service-related work if the service
        // is actually playing our playlist
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasAudio = audioService.hasTrack();
            if (hasAudio) {
                if (trackTitleView == null) {
                    // restore track title
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000); // if track is playing, delay and update again
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist is first placed in the manager's
     * static slot, where the SAVE action reads it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.action.SAVE", null, this, Radio27355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27355_playlist.json");
        Radio27355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, which the adapter may report for a row that no longer exists, are
     * ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action in the group id and the row index in the item id. onContextItemSelected
     * reads both back. Track info (group 6) is offered only for a non-null item. Sound and share
     * entries depend on the allowed flags, and the ringtone entry also on phone service.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27355_activity_title);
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
     * Only the write-settings result is handled here. If the grant is now present, the stored type
     * and index are passed to checkPermissionAndSetSound. Otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and sends the current index (0 without a playlist)
     * with player type 3. Pause and stop forward the service's own action strings. Prev and next
     * act on the service only while it plays this list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
            // playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * The item id is the row index set by onCreateTrackMenu and the group id selects the action.
     * Every recognised group returns true even when its guards skip the action. Unknown groups,
     * and items whose id is -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Without the write-settings grant, the user is sent to the settings
                        // screen first. The stored request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, index);
                        } else {
                            showWriteSettingsDialog(1, index);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, index);
                        } else {
                            showWriteSettingsDialog(2, index);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, index);
                        } else {
                            showWriteSettingsDialog(3, index);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        // share selected track.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // buildNowPlayingText returns the listening_to text built from the
                                // title, details and uri of the selected item, and that text is
                                // shared as plain text.
                                String s = buildNowPlayingText(audioItem);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        AudioItem item7 = playlist.getItem(index);
                        if (item7 != null) {
                            item7.type.isLive();
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog reads it to choose and start the metadata task.
                            pendingTrackItem = item7;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and items that are not downloadable are skipped. With the
                        // cache service bound the download is requested directly. Otherwise a
                        // DOWNLOAD intent starts the service, with AUTOPLAY true for this group.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Same as group 11 except that autoplay is off, both in the direct
                            // call's last argument and in the intent extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // stop download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service. Without it this group does
                            // nothing.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // play
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // play
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing. A tap on any other row is silently ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // reset
                    if (audioService != null && playlist != null) {
                        boolean itemUpdated;
                        // For the row that is currently playing, the player is reset and its
                        // cached position set to 0. For other rows only the cached position is
                        // zeroed, which needs the cache service. The rows are redrawn only when
                        // something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // stop player
                            audioService.reset();
                            // clear audioCache position
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            itemUpdated = true;
                        } else if (audioCacheService != null) {
                            // clear audioCache position
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            itemUpdated = true;
                        } else {
                            itemUpdated = false;
                        }

                        if (itemUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // clear download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached file directly when the cache service is bound.
                            // Otherwise a DELETE intent with the item's uri starts the service to
                            // do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio27355_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio control layout. -1 is View.NO_ID, so the inflated
            // root keeps the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub has been inflated, so the lookups must follow it.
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

        // The layout must provide this RecyclerView, since it is used without a null check. Fixed
        // size lets item changes skip a relayout of the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        boolean tracksAvailable = false;
        // Restores the track info state. tracksAvailable is true when the info dialog was open or
        // a fetch was pending, and it makes the playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            tracksAvailable = showingTrackInfo || (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsRefresh = false;
        // When the manager is idle, expandable resources are loaded through the manager and plain
        // ones are built synchronously from the resource arrays. When a load is already running,
        // its broadcast will deliver the list, so only the refresh flags and any running spinner
        // are restored.
        if (Radio27355_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27355_track_types, R.array.Radio27355_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, unless track info was
                // being restored, which passes 0.
                loadPlaylist(showingTrackInfo || tracksAvailable ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // just create from array
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio27355/radio_playlist_214243_137436_27355";
                builder = builder.withResources(this, R.array.Radio27355_track_files, R.array.Radio27355_track_titles,
                        R.array.Radio27355_track_descriptions, R.array.Radio27355_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio27355_track_types, R.array.Radio27355_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio27355_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // initialize display rotation
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            // The rotation is read once here and kept in displayRotation.
            displayRotation = disp.getRotation();
        }

        // set player colors from theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Dialogs are created once per id and then reused until removeDialog. The progress dialog
        // removes itself after a cancel so the next showDialog builds a fresh one.
        switch(id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog8 = new ProgressDialog(this);
                dialog8.setMessage(getString(R.string.getting_track_info));
                dialog8.setIndeterminate(true);
                dialog8.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling with the back key stops the running task and drops the
                        // pending item, so a late result cannot open the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = dialog8;
                break;
            case DIALOG_TRACK_INFO_ID:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept and forced into the action bar only when sharing is enabled.
        // Otherwise it is removed.
        if (shareEnabled) {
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

        // The refresh item stays only for expandable lists. Its reference is kept so that
        // showRefreshAction can swap in the spinner, and a request recorded earlier is applied
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running metadata task is cancelled and the service reference is dropped, so later
        // callbacks find no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (progressHider != null) progressHider.stop();
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text priority: the service's now-playing text (unless it equals no_track)
                // plus a remote item's uri, then our playlist's current item, then the app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String uri = audioItem.uri;
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent3);
                }
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so that refreshTrackList can scroll
                // back to it when the EXPANDED broadcast arrives.
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle entries leave result false, so super.onOptionsItemSelected also receives
            // these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries need a playlist. Without one they also fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            default:
                break;
        }
        if (result == false) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so that refreshTrackList restores the scroll position when the list
        // is rebuilt.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, not only when the dialog is created, so dialog content is
        // refreshed here.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            // The artist, album, year, stream and description sections follow one rule: heading,
            // divider and text are shown when the value is non-empty, otherwise all three are
            // hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View hr = trackInfoView.findViewById(R.id.artist_line);
                View hl = trackInfoView.findViewById(R.id.artist_heading);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hl != null) {
                        hl.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hl != null) {
                        hl.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                hr = trackInfoView.findViewById(R.id.album_line);
                hl = trackInfoView.findViewById(R.id.album_heading);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hl != null) {
                        hl.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hl != null) {
                        hl.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                hr = trackInfoView.findViewById(R.id.year_line);
                hl = trackInfoView.findViewById(R.id.year_heading);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hl != null) {
                        hl.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hl != null) {
                        hl.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                hr = trackInfoView.findViewById(R.id.shoutcast_line);
                hl = trackInfoView.findViewById(R.id.shoutcast_heading);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hl != null) {
                        hl.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hl != null) {
                        hl.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                hr = trackInfoView.findViewById(R.id.description_line);
                hl = trackInfoView.findViewById(R.id.description_heading);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hl != null) {
                        hl.setVisibility(View.VISIBLE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out.
                            // Scrolling immediately would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hl != null) {
                        hl.setVisibility(View.GONE);
                    }
                    if (hr != null) {
                        hr.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch. Live items query stream status
            // unless their uri matches lastBadHtml. Assets are read from the app's assets, and
            // other items through a remote task. A null item posts a toast and closes the dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (hasNewTrackInfo(item.uri)) {
                        pendingTrackItem = item;
                        // Both outcomes open the info dialog. An error passes
                        // ShoutcastInfo.empty(), so only the item's title and description are
                        // shown.
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        });
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // use asset or stream task to retrieve metadata
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Falls back to the item's title and description when the result lacks
                            // them. Missing artist, album and year become empty strings, which
                            // hides their rows.
                            if (info != null && info.title != null && info.title.length() > 0) {
                                trackInfoTitle = info.title;
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                            trackInfoAlbum = info != null && info.album != null ? info.album : "";
                            trackInfoYear = info != null && info.year != null ? info.year : "";
                            trackInfoDescription = info != null && info.description != null ? info.description : item.description;
                            trackInfoShoutcast = "";
                            trackInfoScrollY = 0;
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_ID);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder audio and uri a.mp3 open audio/a.mp3. A null or
                            // empty folder opens a.mp3 as is.
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(assetFile);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Radio27355.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                            }
                            pendingTrackItem = null;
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

    /**
     * Request codes 1 to 3 are the sound types from checkPermissionAndSetSound, and
     * pendingRequestType supplies the row index. An empty grantResults array means the request was
     * interrupted, and then nothing is set. The pending state is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react here. EXPANDED status runs the expansion again, SAVED
        // reloads from JSON with a one-day maximum age, and other states do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27355_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that a configuration change is under way. onPause clears the flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when present, matching the null check made when onCreate
        // reads it back.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is open. The keys used here must
        // match the ones read in onCreate.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // read audio player preferences
        playerMode = PodcastPreferences.getPlayMode(this);

        // bind to Service to handle Playback
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true; // don't bind more than once
            Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register receiver for audio player service broadcasts
        if (audioReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
            f.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
            f.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
            f.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, f);
            }
        }

        // register receiver for ringtone/notification/alarm results
        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, f);
            }
        }

        // Usually does nothing on a first start, because the service connects later and
        // onServiceConnected repeats this call.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved only while the manager is neither saving nor expanding.
        if (playlistExpandable) {
            // don't save while the playlist manager is busy
            if (Radio27355_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding resets both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister broadcast receivers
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

        // clear ui references
        trackTitleView = null;
        seekBar = null;
        // hide refresh action state
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contrastingAccentColor) {
        // -1 means no primary color, so the control background is left alone. The text colors are
        // still reapplied using the contrasting accent.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // apply primary color to player layout
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastingAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * LOADED and EXPANDED replace the playlist with the manager's static one, keeping the repeat
     * and shuffle modes the user had set. isSameTrackList is computed before the swap, so it
     * compares against the old list. It is true when the service has no list or holds the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update track list
                boolean isSameTrackList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pl = Radio27355_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist copies the service's current index and state into the
                    // new list before the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    // A freshly loaded list is written back at once. On the EXPANDED path the
                    // manager was already asked to save after expanding.
                    savePlaylist();

                    if (isSameTrackList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // After loading, a player paused on this list starts the time text blinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressHider != null) {
                                progressHider.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // we still need to expand
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update track list
                boolean isSameTrackList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist pl = Radio27355_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (isSameTrackList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app214243.Radio27355.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name. valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING hides the
                // spinner. PLAYLIST_SAVED matches no branch.
                String stringStatus = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Every broadcast is ignored unless the service is playing this playlist. STATE_CHANGED
     * carries a PlaybackState name. valueOf throws on an unknown name and throws
     * NullPointerException when the extra is missing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button, stops the blinking with the time
                        // visible, and resets the position to 0:00.
                        case Preparing:

                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (progressHider != null && timeCurrentView != null) {
                                progressHider.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // update progressBar with current position
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            break;
                        // Stopped resets the position and shows play. The title is cleared unless
                        // it already reads no_track.
                        case Stopped:
                            // reset progressBar
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (progressHider != null && timeCurrentView != null) {
                                progressHider.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // clear track name
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Playing goes through updatePlaybackUi, which reposts the one-second
                        // position updater.
                        case Playing:
                            updatePlaybackUi();

                            updatePlayPauseButtons(true);
                            if (progressHider != null && timeCurrentView != null) {
                                progressHider.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blinking time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressHider != null) {
                                progressHider.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // let adapter know that states changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The list is redrawn after every state change so that the rows reflect the
                    // new state.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
                    // update progressBar with current position
                    if (seekBar != null) {
                        // A missing position extra defaults to 0 and is shown as the start of the
                        // track.
                        int seekPos = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // update NowPlaying text
                    String trackTitle = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped, any other text is
                    // replaced by an empty title unless no_track is already shown. Example:
                    // stopped with statusText "Song" gives "".
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if (!"com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
                    // An ERROR message replaces the title. TRACK_CHANGED matches no branch.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player. It returns
     * whether anything changed, and onPostExecute then redraws the list on the UI thread. It reads
     * the activity's fields, so activity must be set before execute.
     */
    final class CacheCheckTask extends AsyncTask {

        Radio27355 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean)result;
            // Skips the redraw after a cancel or when the list view is gone.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                // update UI on UI thread
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] arg0) {

            boolean needsUpdate;
            AudioItem item;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCompletedItems = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.autoDownload();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem audioItem =  samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // drop completed items whose file is not kept
                                if (cacheItem.completed && !(keepCompletedItems && activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started. Otherwise an entry marked playing or streaming that is
                                // not the current item is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }

                            // The current item's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                // reflect the player state on the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only completed entries whose files are not kept
                    // are reset.
                    int count = activity.playlist.size();
                    needsUpdate = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).completed
                                    && !(keepCompletedItems && activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setCompleted(uri, false);
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                needsUpdate = false;
            }
            // The result is boxed because the raw AsyncTask returns Object. onPostExecute unboxes
            // it.
            return new Boolean(needsUpdate);
        }

    }
}
