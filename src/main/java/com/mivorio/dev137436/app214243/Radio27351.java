/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents. The `playlist` field comes either straight from
 * resource arrays or from the Radio27351_PlaylistManager service. That service answers with
 * broadcasts that PlaylistManagerReceiver handles, and syncServicePlaylist and the service
 * connection keep the service's list aligned with this one. AudioServiceReceiver redraws the
 * title, time text and buttons from service broadcasts, while progressUpdater polls the position
 * once a second and blinkController blinks the time while paused. Row context menus open track
 * info, cache actions, sharing and ringtone setting, which carries a request across permission
 * callbacks in pendingRingtoneType and pendingTrackIndex. Receivers and the service binding are
 * set up in onStart and released in onStop.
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
import android.content.res.AssetManager;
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
import java.util.concurrent.TimeUnit;

public class Radio27351 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    private int toolbarColor;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the accent colour has not been resolved yet; onCreate fills it from
     * AppInfo.getAccentColor, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * Kind of sound a pending "set as" request is for: 1 ringtone, 2 notification, 3 alarm,
     * matching the context menu groups; -1 means no request is pending. The same number is used as
     * the storage permission request code, so onRequestPermissionsResult can map it back.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row that a pending ringtone, notification or alarm request applies to; -1 when
     * none. It is read after the permission dialogs or the settings screen return, and is reset to
     * -1 on every exit path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by PodcastPreferences.getPlayMode, so the value set here holds only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused by showToast, so a quick series of mode messages
     * replaces the text shown instead of queuing separate toasts.
     */
    private Toast toast = null;
    /**
     * Colour applied to the control icons, title and time text; applyThemeColors replaces this
     * starting constant, and onCreate calls it once with -1 to take the theme's text colour.
     */
    private int toolbarColorOverride = -536870913;
    /**
     * Derived in applyThemeColors from the toolbar theme's accent colour, starting from
     * toolbarColorOverride.
     */
    private int toolbarTextColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop clears it only after unbinding.
     */
    private boolean bindingRequested = false;
    /**
     * These flags gate the context and options menu entries: while one is false, onCreateTrackMenu
     * adds no item for that action and the matching branch in onContextItemSelected does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareItemEnabled = false;
    private boolean shareButtonEnabled = false;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved with the
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * True when the resource track types and files need expanding through the playlist manager; it
     * decides whether the list is loaded through the manager, reloaded in onRestart and saved in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * The activity's copy of the list. Manager broadcasts replace it, and onServiceConnected may
     * swap it for the very object the service holds, so changes to modes then reach both.
     */
    private Playlist playlist;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is known. It is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and clears the
     * flag. onCreate sets it to false.
     */
    private boolean pendingRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs or when the refresh item was removed;
     * startRefreshAnimation uses null to defer the spinner.
     */
    private MenuItem refreshMenuItem;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected; null before the first connection
     * and after onDestroy. Most handlers check it before sending intents.
     */
    private AudioService audioService;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from
     * background lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate from the default display; stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    // Caching
    private AudioCacheService audioCacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListenerHolder cacheHelper;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    // Track info
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold what the track info dialog shows; onPrepareDialog reads them and
     * they are saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description inside the info dialog, read from the live view in
     * onSaveInstanceState and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; saved as a parcelable, and its presence in onCreate
     * makes the playlist load with maximum age 0 instead of one day.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    Cancelable pendingTrackTask;
    /**
     * Volatile because it can be read and written on different threads; isDifferentFromLastBad
     * compares each live item's uri with it before starting a lookup.
     */
    volatile String lastBadHtml;
    /**
     * Root view of the inflated track info layout; onPrepareDialog and onSaveInstanceState search
     * it for the text views and scroll view.
     */
    private View trackInfoView;

    // Constants
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Stored with the playlist's playback state name and current index in the same preferences by
     * savePlaybackState.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; each key must
     * stay the same on both sides.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; it is kept apart from 1, 2 and 3, which
     * the storage permission requests use.
     */
    private static final int PERMISSION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver field is non-null only while that receiver is registered; onStart creates and
     * registers it, onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Binds this activity to AudioService; on connect it stores the service and aligns its
     * playlist with the activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder has to be a ServiceBinder whose serviceRef gives back the AudioService;
            // the null checks below cover an empty reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the title, time and buttons first, using whatever playlist the service
            // already holds.
            updatePlaybackUi();
            // If the service is paused on this activity's playlist, the time text starts blinking
            // again, as after a rotation or return to the app.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // Three cases: the service holds this same playlist, so its object is adopted here and
            // in the adapter, which keeps its current index and state; the service holds nothing,
            // so this list is handed over; or it holds a different non-empty list, which is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was connected is carried out now by
                // starting the first track, and then the flag is cleared.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the cache service from the binder and asks it to queue the cache data file as
            // soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.queueFile("Radio27351_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears cacheBound and cacheHelper; audioCacheService keeps its reference, so the
            // null checks elsewhere don't see the disconnect.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private RepeatingTask blinkController = new RepeatingTask(new Runnable() {
        // One blink tick; it does nothing until the time view has been looked up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position, shows it on the seek bar and as text, and reposts itself after
     * 1000 ms only while the service reports playing, so the loop ends by itself when playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has no position; the text then reads
                    // 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio27351.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the text is updated and the view used for repost is
                    // the time text view.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio27351.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: its title with the non-empty artist, album and year in
     * parentheses, then the uri for remote items; with no title it falls back to the uri, or to an
     * empty string. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            String name = item.title;
            if (name == null || name.length() <= 0) {
                String uri = item.uri;
                if (uri == null || uri.length() <= 0) {
                    text = "";
                } else {
                    text = item.uri;
                }
            } else {
                text = name;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // album only gives "Song (Album)"; with no details the parentheses are left out
                // entirely.
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = text + " (";
                    if (hasArtist) {
                        withDetails += artist;
                        if (hasAlbum) withDetails += ", " + album;
                        if (hasYear) withDetails += ", " + year;
                    } else if (hasAlbum) {
                        withDetails += album;
                        if (hasYear) withDetails += ", " + year;
                    } else if (hasYear) {
                        withDetails += year;
                    }
                    text = withDetails + ")";
                }
                // Remote items also carry their address, so "Song (A)" for a remote uri u becomes
                // "Song (A) u".
                if (item.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Makes the row at pos current and asks the service to play it. The item is looked up through
     * the adapter, so nothing is sent when the adapter or the service is missing, but the local
     * index has still moved.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        // Start playback
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
        if (item != null && audioService != null) {
            // The service gets this activity's playlist before the play intent, so the TRACK_INDEX
            // extra is read against the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", pos);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing text
            // from the service, because it only sets the title when this view is null.
            trackTitleView = null;
            // If the service is not bound yet, startService has just started it and the bind uses
            // the same intent; the UI is then updated from onServiceConnected.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; a null uri gives false, so
     * onPrepareDialog shows an empty result instead of starting a lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called when a lookup ends, possibly from a background thread. It clears the pending task and
     * item, then posts the dialog work to the main-thread handler, where the progress dialog is
     * removed and the info fields are filled before showing.
     */
    void showTrackInfoDialog(AudioItem item, ShoutcastInfo result) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        // Show the dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty result is recognised by identity with ShoutcastInfo.empty(), so
                    // only that shared instance counts as "no data".
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                + separator
                                + separator
                                + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // online is treated as a flag: any non-zero value picks the online string.
                        shoutcastBuilder.append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                            .append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                            .append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                            .append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                            .append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate,
                            result.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which reads the fields set above, so
                    // they have to be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, which can be the
     * same object, and stores the mode name under PLAYLIST_MODE. commit writes synchronously. A
     * toast appears only for a non-empty message, so the options menu passes null to stay quiet.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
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
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode through the service and directly on the local playlist, stores its name
     * under REPEAT_MODE in the same preferences file as the shuffle mode, and shows the message if
     * one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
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
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; for example, playing=true while the service plays another list
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * -1 asks for the toolbar theme's text colour; if that theme id resolves to 0, the previous
     * override stays. The icons, title and time all use toolbarColorOverride, while
     * toolbarTextColor gets the theme accent based on it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarColorOverride = color;
        }
        toolbarTextColor = toolbarColorOverride;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarColorOverride);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColorOverride);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColorOverride);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int pos) {
        if (pos >= 0) {
            playTrackAt(pos);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * statusText is updated even if the view is not found, so the saved instance state still
     * carries the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView =
                (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up on first use and cached; onStop does not clear this cache.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView =
                (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the resource-defined tracks. The playlist object with
     * name, source, modes and class name is handed over through a static setter before the service
     * starts. The four resource array ids tell it where the tracks come from, and the result
     * returns as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent =
            new Intent(
                "com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio27351_PlaylistManager.class
            );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio27351/radio_playlist_214243_137436_27351";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The current shuffle choice is carried in; repeat starts OFF here, and
        // PlaylistManagerReceiver later copies the old repeat mode onto the result.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio27351_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio27351_track_files);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio27351_track_titles);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio27351_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio27351_track_types);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME",
            "Radio27351_playlist.json");
        // Asks the manager to save the expanded list to the JSON file as well, so a later load can
        // find it.
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until the expanded broadcast or an ERROR_EXPANDING status stops
        // it.
        startRefreshAnimation();
    }

    /**
     * On first use creates the adapter with this activity as context and both listeners; later
     * calls only swap in the current playlist. It then scrolls to the saved row and serves a
     * pending refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio27351
                    )
                );
            } else {
                AudioListAdapter adapter =
                    (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlaying =
                    playlist.isSamePlaylist(currentPlaylist);
                // The first track starts only if the service is stopped, or paused on a different
                // list; an active or paused session on this same list is left running. The flag is
                // cleared either way.
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Play hands the playlist to the service and plays its current index, or 0 without a list;
     * pause and stop only send the action. Previous and next go to the service when it holds this
     * playlist, otherwise they just move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent =
                        new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(
                        "com.mivorio.dev137436.app214243.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which reads the
                // local list before the service.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a local playlist
                // the mode reads as OFF, so the first press sets ONE_TRACK on the service only.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a row's menu. Each item's id is the row position, which onContextItemSelected reads
     * back; group 6 is track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid
     * position produces an empty menu.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int pos) {
        if (playlist != null &&
            playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio; the notification and alarm entries
            // do not.
            if (ringtoneEnabled && hasCellRadio()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackMenu(). An item id of -1 is not a position,
     * so that item goes to the superclass. Groups 11, 12, 13, 14 to 19 act on the row at the item
     * id as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isItemHandled;

        int pos = item.getItemId();
        if (pos != -1) {
            isItemHandled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only the item is stored here; showing the progress dialog runs
                            // onPrepareDialog, which picks the item up and starts the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(pos);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLive()) {
                            // Downloads and then plays: through the bound cache service if there
                            // is one, otherwise through a DOWNLOAD intent with AUTOPLAY true that
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(pos);
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLive()) {
                            // Same download path as the previous group, but without autoplay.
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs a bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(pos);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(pos);
                        if (currentItem != null) {
                            // Deletes the cached file directly or through a DELETE intent when the
                            // cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 4:
                    if (shareItemEnabled) {
                        AudioItem audioItem;
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // If the built text is empty, the app name fills the listening_to
                                // format instead.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; applyTrackPermission then
                        // handles the storage permission. Without write access the user is sent to
                        // the system screen and onActivityResult resumes the same request.
                        if (canWriteSettings()) {
                            applyTrackPermission(
                                1,
                                pos
                            );
                        } else {
                            requestWriteSettingsPermission(
                                1,
                                pos
                            );
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            applyTrackPermission(
                                2,
                                pos
                            );
                        } else {
                            requestWriteSettingsPermission(
                                2,
                                pos
                            );
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            applyTrackPermission(
                                3,
                                pos
                            );
                        } else {
                            requestWriteSettingsPermission(
                                3,
                                pos
                            );
                        }
                    }
                    break;

                case 14:
                    playTrackAt(pos);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(pos);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause is sent only when this row is the service's current track in the same
                    // playlist; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isPlaying =
                            playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(pos);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop follows the same rule: only the row currently playing in the service
                    // can stop it.
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isPlaying =
                            playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(pos);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the playing row the service is reset and its cached progress set to 0; for
                // any other row only the cached progress is reset, and only when the cache service
                // is bound. Rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needRedraw = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean isPlaying =
                            playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(pos);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.getUri(pos),
                                    0);
                            }
                            needRedraw = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                    playlist.getUri(pos),
                                    0);
                                needRedraw = true;
                            }
                        }

                        if (needRedraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                default:
                    isItemHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            isItemHandled = super.onContextItemSelected(item);
        }
        return isItemHandled;
    }

    /**
     * Records the request, then needs the storage permission. Missing permission leads either to a
     * rationale dialog whose OK asks for it, or to a direct request; the request code is the sound
     * type, so onRequestPermissionsResult finishes the job. With permission granted, it sets the
     * sound at once and clears the pending fields.
     */
    private void applyTrackPermission(int trackOptionType, int pos) {
        pendingRingtoneType = trackOptionType;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRingtoneType when the
                                    // button is pressed, so it still matches the type recorded
                                    // above.
                                    ActivityCompat.requestPermissions(Radio27351.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    trackOptionType);
            }
        } else {
            // Maps 1, 2 and 3 to the ringtone, notification and alarm types; any other value only
            // clears the pending request.
            switch (trackOptionType) {
                case 1:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index, into the activity preferences. NO_POSITION, as with an empty list, is stored as 0.
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) pos = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, pos);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and a local playlist both exist and the service holds the same
     * playlist; most playback UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so access counts as
     * allowed; from 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no radio; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasCellRadio() {
        boolean hasCellTelephony = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasCellTelephony = false;
            }
        }
        return hasCellTelephony;
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner view and any deferred start request.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Records the request and asks the user to open the system write-settings screen. OK opens it
     * for this package with request code 50, and onActivityResult carries on. Cancel, back or any
     * other button clears the pending request.
     */
    private void requestWriteSettingsPermission(
        int ringtoneType,
        int pos) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = pos;

        DialogInterface.OnClickListener handler =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
                            startActivityForResult(intent,
                                PERMISSION_MANAGE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            handler,
            cancelListener);
    }

    /**
     * The result code is not used; on return from the settings screen write access is checked
     * again with canWriteSettings. If granted and a request is pending, applyTrackPermission
     * continues with the storage step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case PERMISSION_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 &&
                        pendingTrackIndex != -1) {
                        applyTrackPermission(
                            pendingRingtoneType,
                            pendingTrackIndex
                        );
                    }

                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces `playlist`, a
     * missing saved list starts an expansion, and errors can stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
                // Worked out before `playlist` is replaced: true when the service is bound and
                // either has no list or holds the old one, meaning the service should receive the
                // new list.
                boolean isPlaying =
                    audioService != null &&
                        (currentPlaylist == null ||
                            currentPlaylist.isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio27351_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat mode is kept from the old list and shuffle mode is taken from
                    // getPlaylistMode(), so values stored in the file are not kept.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are moved onto the new list before the
                    // rows are redrawn, so the highlighted row follows what is playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded list back with the modes it now has.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, the time text starts blinking again.
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built by expanding the resource tracks.
                startPlaylistExpand();
            } else if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
                boolean isPlaying =
                    audioService != null &&
                        (currentPlaylist == null ||
                            currentPlaylist.isSamePlaylist(playlist));
                // Same handover as for a loaded list, but without saving here, since the expand
                // request already asked the manager to save.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio27351_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws on a name it does not know.
                // Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                String statusText =
                    intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusText);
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

    // Hands the newly loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is a different playlist altogether, it returns early and the
        // service is untouched. Otherwise it keeps the service's index when that index still
        // points at the service's current item, else it searches the new list by item and then by
        // uri. For example, with index -1 and the current item's uri found at row 4, index 4 is
        // set. The state is copied and the list handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // By the time the receiver calls this, `playlist` already refers to newPlaylist,
                // so this tests the service's list against the new one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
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
                    // An index not found in the new list leaves its current index as it came.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no list still receives the new one, but without any index or state
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the uri is empty; otherwise checks that the
     * cache's file path for the uri exists on disk.
     */
    private boolean isCachedFileExisting(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; the
     * cancel listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, handler)
            .setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Needs mounted external storage, a playlist and a valid row, and refuses live streams. The
     * ringtone type also needs a telephony radio, while notification and alarm sounds do not; for
     * example a device reporting PHONE_TYPE_NONE can still set an alarm sound. The work goes to
     * SetRingtoneService with the item, folder and type.
     */
    private void setRingtoneFromItem(int pos, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageAvailable) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    audioItem = playlist.getItem(pos);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean isCellular = hasCellRadio();
                        if (isCellular ||
                            ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27351_activity_title);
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
        // Asks the shared static checker whether the "material" parent can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls and list, restores saved fields, then gets a playlist. If the manager
     * is idle, expandable tracks are loaded through it and plain ones are built from resources at
     * once. If it is still busy, only the flags are set and the result arrives through
     * PlaylistManagerReceiver after onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean retrievingTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio27351_activity_title);

        // Inflate music controls
        ViewStub stub =
            (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub; if inflating returns nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play, pause and stop buttons send their clicks to onClick, which tells them apart by
        // view id.
        if (playButton == null) {
            playButton =
                (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton =
                (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is dereferenced right away, so the layout has to contain
        // R.id.recycler.
        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackItem =
                savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup that was running when the activity went away is detected here; the dialog
            // machinery then shows the progress dialog again and onPrepareDialog restarts it.
            if (pendingTrackItem != null) {
                retrievingTrackInfo = true;
            }
            trackInfoTitle =
                savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY =
                savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction =
                savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable =
                savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        // Restored instances do not carry a refresh request forward.
        pendingRefresh = false;
        if (!Radio27351_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Radio27351_track_types,
                        R.array.Radio27351_track_files
                );
            // Maximum age is 0 while an info dialog is showing or being fetched, otherwise one
            // day, 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                    showingTrackInfo || retrievingTrackInfo ? 0 :
                        TimeUnit.DAYS.toMillis(1)
                );
            } else {
                // Non-expandable tracks are built directly from the four resource arrays and shown
                // with no round trip through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio27351/radio_playlist_214243_137436_27351";
                Playlist.PlaylistBuilder resourceBuilder =
                    builder.withResources(
                        this,
                        R.array.Radio27351_track_files,
                        R.array.Radio27351_track_titles,
                        R.array.Radio27351_track_descriptions,
                        R.array.Radio27351_track_types
                    );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the flags here; a restored instance keeps the saved
            // values. The spinner shows only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                        this,
                        R.array.Radio27351_track_types,
                        R.array.Radio27351_track_files
                    );
                needRefreshAction = playlistExpandable;
            }
            if (Radio27351_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set music volume to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertisement
        LinearLayout contentAdLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        // The ad layout may be missing; whether a null layout is accepted is up to
        // AdManager.attach.
        AdManager.attach(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Rotation is read only if the default display is returned.
        if (display != null) displayRotation = display.getRotation();

        // Theme colours apply until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAge milliseconds; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
            new Intent(
                "com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.action.LOAD",
                null,
                this,
                Radio27351_PlaylistManager.class
            );
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27351_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and OK or cancel clear showingTrackInfo so its scroll is no longer
     * saved. The progress dialog cancels a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling does something only while a task exists; removeDialog
                            // then discards the dialog so the next showDialog builds a new one.
                            if (pendingTrackTask != null) {
                                pendingTrackTask.cancel(true);
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                );
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }
    /**
     * Runs on every showDialog. For the info dialog each section's heading, line and text appear
     * only when its field is non-empty; for the progress dialog it starts the lookup that fits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // Empty or null titles show the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the scroll
                                // view knows its content height.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY
                                            );
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A null pendingTrackItem here posts Radio27351$18 instead of starting a lookup.
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live items go to ShoutcastInfoTask unless their uri matches lastBadHtml or
                    // is null, in which case an empty result is shown right away.
                    if (item.type.isLive()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            ShoutcastInfoTask.Listener callback =
                                    new Radio27351$15(this, item);
                            ShoutcastInfoTask infoTask =
                                    new ShoutcastInfoTask(callback);
                            pendingTrackTask = infoTask;
                            infoTask.execute(
                                    new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback =
                                new Radio27351$16(this, item);
                        // Asset items are read through an AssetFileDescriptor; any other non-live
                        // item goes to RemoteTrackInfoTask with its uri.
                        if (item.isAsset()) {
                            AssetInfoTask infoTask =
                                    new AssetInfoTask(callback);
                            pendingTrackTask = infoTask;
                            AssetFileDescriptor afd = null;
                            String fileName;
                            try {
                                fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null &&
                                        !"".equals(folderName)) {
                                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3";
                                    // a null or empty folder opens the uri as it is.
                                    fileName = folderName + "/" +
                                            fileName;
                                }

                                AssetManager assets = getAssets();
                                afd = assets.openFd(fileName);
                                infoTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the pending task and item are
                                // cleared before the failure callback is posted.
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Radio27351$17(this, item));
                                }
                            }
                    } else {
                            RemoteTrackInfoTask infoTask =
                                    new RemoteTrackInfoTask(callback);
                            pendingTrackTask = infoTask;
                            infoTask.execute(
                                    new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio27351$18(this));
                    }
                }
                break;
        }
    }

    /**
     * Cancels any running lookup, stops the blinking and drops the service reference; binding and
     * receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        if (blinkController != null) blinkController.stop();
        audioService = null;
    }

    /**
     * Inflates the options menu. Share stays as an always-shown action only when enabled, and
     * refresh stays only when needRefreshAction is set, in which case it is kept in
     * refreshMenuItem and a deferred spinner is started. The superclass overload gets the
     * inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareButtonEnabled) {
            MenuItem shareItem =
                menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share builds its text from the service's now-playing text, skipping the no_track text, plus
     * the uri of a remote item; without a service track it uses the local current item; failing
     * both it uses the app name. Refresh saves the list position and state first, then expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean isItemHandled = false;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.share: {
                String text = "";
                // Example: now-playing "Tune" for a remote item at u gives the listening_to text
                // for "Tune", then a space and u.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = buildNowPlayingText(item);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent =
                    new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isItemHandled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isItemHandled = true;
                break;
            case R.id.refresh: {
                savePlaybackState();
                startPlaylistExpand();
                getEventKey();
                getActivityTitleForAnalytics();
                isItemHandled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isItemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isItemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isItemHandled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isItemHandled = true;
                break;
        }
        return isItemHandled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list is handed to the manager through the static setter before the SAVE intent starts,
     * so the manager saves this exact object; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent(
                "com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.action.SAVE",
                null,
                this,
                Radio27351_PlaylistManager.class
            );
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27351_playlist.json");
        Radio27351_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request codes 1, 2 and 3 come from applyTrackPermission. Only the first result is checked,
     * since one permission is asked for; an empty result array, as with an interrupted request,
     * does nothing. The pending request is cleared on every path, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE
                        );
                    }
                }
                break;

            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION
                        );
                    }
                }
                break;

            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setRingtoneFromItem(
                            pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM
                        );
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                );
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The list position and playlist state are saved each time the activity leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable lists are refreshed when coming back: a list the manager has expanded is
     * expanded again, and a saved one is reloaded if no older than one day. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                Radio27351_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The local playlist's mode wins, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the info dialog fields, flags and title. The scroll offset is read
     * from the live view only while the info dialog is showing; otherwise the key is left out and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY,
                pendingTrackItem);
        }
        savedInstanceState.putString(
            LAST_BAD_7_HTML_KEY,
            lastBadHtml
        );
        savedInstanceState.putBoolean(
            SHOWING_TRACK_INFO_KEY,
            showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(
                    TRACK_INFO_SCROLL_Y_KEY,
                    trackInfoScrollY);
            }
        }
        savedInstanceState.putString(
            TRACK_INFO_TITLE_KEY,
            trackInfoTitle
        );
        savedInstanceState.putString(
            TRACK_INFO_ALBUM_KEY,
            trackInfoAlbum
        );
        savedInstanceState.putString(
            TRACK_INFO_ARTIST_KEY,
            trackInfoArtist
        );
        savedInstanceState.putString(
            TRACK_INFO_YEAR_KEY,
            trackInfoYear
        );
        savedInstanceState.putString(
            TRACK_INFO_SHOUTCAST_KEY,
            trackInfoShoutcast
        );
        savedInstanceState.putString(
            TRACK_INFO_DESCRIPTION_KEY,
            trackInfoDescription
        );
        savedInstanceState.putBoolean(
            START_PROGRESS_WHEN_READY_KEY,
            startProgressWhenReady
        );
        savedInstanceState.putBoolean(
            NEED_REFRESH_ACTION_KEY,
            needRefreshAction
        );
        savedInstanceState.putBoolean(
            PLAYLIST_IS_EXPANDABLE_KEY,
            playlistExpandable
        );
        savedInstanceState.putString(STATUS_TEXT_KEY,
            statusText);
    }

    /**
     * Reads the play mode, binds to AudioService once per start, and registers the three receivers
     * if they are not already registered. It then redraws from a service that may still be
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27351.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio27351_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also clears bindingRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the cached title view makes the next updatePlaybackUi fetch the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no colour, which leaves the controls background as it is; the
     * foreground goes to applyThemeColors, where -1 picks the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // The activity layout is audio_main; it has to contain the stub, recycler, controls and ad
        // layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Only acts when the service holds this playlist. The title is fetched only when the cached
     * title view is null, which playTrackAt and onStop arrange; the progress loop starts if the
     * service is playing, and 0:00 is shown when there is no track.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this activity's playlist, so
     * another list playing elsewhere leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant; valueOf throws on an
                    // unknown name and on null.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                    switch (newState) {
                        // Preparing shows the new title and the pause button, stops the blinking
                        // and resets the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Stopped resets the position, shows play and stops the blinking; it
                        // clears the title unless the title is the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing runs updatePlaybackUi, which also restarts the one-second
                        // progress loop.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // The rows are redrawn after any state change so each row's playback mark
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing and is shown as text with
                        // or without a seek bar.
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; a non-empty text that arrives while
                    // stopped is blanked, unless the current title is already no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                        intent.getStringExtra(
                            "com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
                    // Error messages from the service take the title's place.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts; its body is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings each row's cache entry into line with the settings and the
     * service's state. The activity field has to be set before execute, because doInBackground
     * reads the activity's fields directly; onPostExecute redraws the rows only if something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio27351 activity;
        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean hasUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.autoDownload();
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    boolean isPlaying =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is playing another playlist, an empty item stands in, so
                    // isSameAs never matches a row.
                    currentItem = isPlaying ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every row, so cancelling in onStop stops the loop
                    // at the next row.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String oldKey = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(oldKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(oldKey);
                                // The cached flag survives only when
                                // CacheSettings.isCacheEnabled() is true and the file still
                                // exists; in every other case it is cleared.
                                if (cacheItem.completed && !(
                                        autoDelete &&
                                        activity.isCachedFileExisting(oldKey)
                                    )
                                ) {
                                    activity.audioCacheService.setCompleted(oldKey, false);
                                    hasUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are downloaded only when auto download is on and the
                                // item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri,
                                                false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setState(oldKey,
                                            CacheItem.CacheState.STOPPED);
                                    hasUpdate = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while the service plays, PAUSED while it is paused; other service
                            // states leave the entry unchanged.
                            if (isPlaying && isCurrentItem) {
                                boolean isBuffering =
                                        activity.audioService.isPlaying();

                                if (isBuffering) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(oldKey,
                                                CacheItem.CacheState.STREAMING);
                                        hasUpdate = true;
                                    } else {
                                        activity.audioCacheService.setState(oldKey,
                                                CacheItem.CacheState.PLAYING);
                                        hasUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(oldKey,
                                            CacheItem.CacheState.PAUSED);
                                    hasUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the completed flags are checked, by the
                    // same rule as above.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String oldKey = item.uri;
                            if (activity.audioCacheService.contains(oldKey)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(oldKey);
                                if (cacheItem.completed) {
                                    if (!autoDelete ||
                                            !activity.isCachedFileExisting(oldKey)) {
                                        activity.audioCacheService.setCompleted(oldKey,
                                        false);
                                        hasUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The change flag is boxed so onPostExecute can tell whether the rows need a redraw.
            return new Boolean(hasUpdate);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean hasUpdate = ((Boolean)result).booleanValue();
            // No redraw happens after cancellation or when nothing changed.
            if (!isCancelled() && hasUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
