/*
 * Drives a radio track list screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * turns taps, buttons and menu picks into intents for AudioService, AudioCacheService,
 * SetRingtoneService and Radio27352_PlaylistManager. onStart binds the audio service and registers
 * the broadcast receivers, and onStop undoes both, so playback news reaches the title, time text,
 * play/pause buttons and list only between those two calls. The activity's playlist field and the
 * service's playlist are kept in step through isSamePlaylist and syncServicePlaylist. Per-track
 * context actions run a permission flow for sound settings, build share text, send cache commands,
 * or open a track-info dialog filled by background tasks.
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

public class Radio27352 extends MivorioActivity implements AudioListAdapter.OnTrackClickListener,
    AudioListAdapter.OnTrackMenuListener, View.OnClickListener
{
    private static boolean sInitialized = true;
    /**
     * Static, so every instance of this activity asks the same checker; isParentReachable passes
     * it this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * It is kept apart from the permission codes 1 to 3 so onActivityResult can tell this result
     * from any other before continuing the sound-setting flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms, which is 24 hours. onCreate passes it to loadPlaylist when no track-info
     * dialog is showing or being restored, and onRestart passes it when the manager reports a
     * saved list.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    
    /**
     * -1 means no value has been picked yet; onCreate fills it from AppInfo.getAccentColor, and
     * the share paths pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColorIndex = -1;
    /**
     * Set by onToolbarSwatchReady whenever it receives a window color other than -1, and used
     * there as the background of the music controls layout.
     */
    private int toolbarColor;
    
    private CacheListenerHolder trackInfoLoader;

    /**
     * Cancelled and cleared in onStop, so a check started while the screen is visible never posts
     * a list refresh after the screen has stopped.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Non-null only while registered: onStart creates and registers a receiver only when its field
     * is null, and onStop unregisters and nulls it, so the pair never registers the same receiver
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the resource arrays describe a list the manager must expand. It decides whether
     * onCreate loads through the manager, whether onStop saves the list and whether onRestart
     * resyncs with the manager; it also survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When set, the next onServiceConnected plays track 0, and refreshList plays track 0 if the
     * player is stopped or paused on a different list. Both places clear it after acting, and
     * onCreate clears it on every creation.
     */
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable lists, and
     * it is saved and restored so a rotated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Held so the spinner methods can swap the item's action view. It is null before the menu
     * exists and when onCreateOptionsMenu removed the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner requested before the menu existed. startRefreshAnimation sets it when
     * refreshMenuItem is null, and onCreateOptionsMenu starts the spinner once it finds the item;
     * stopRefreshAnimation clears it.
     */
    private boolean progressWhenReady;
    
    /**
     * Sound type of the pending sound-setting request, carried across the dialogs, the settings
     * screen and the permission callback: 1 ringtone, 2 notification, 3 alarm, -1 nothing pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row of the pending sound-setting request; -1 when nothing is pending.
     * onActivityResult continues the flow only when this and the code are both set.
     */
    private int permissionTrackIndex = -1;
    
    /**
     * The list this screen shows. It may be replaced by a manager broadcast, or by the service's
     * own instance when onServiceConnected finds the service holding the same list.
     */
    private Playlist playlist;
    
    /**
     * The control views are looked up lazily with findViewById and cached; each user checks for
     * null first, so a layout without one of them only skips that part.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    /**
     * Looked up in this class only when a Stopped broadcast arrives and cleared in onStop; while
     * it is null, the time updater reposts itself on the time text view instead.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences.getPlayMode on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which only changes its text, so a new shuffle or repeat
     * message updates the existing toast instead of creating another.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor overwrites both this and accentColor from the toolbar
     * theme or from the color the toolbar swatch reports.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    
    /**
     * Set when cacheConnection connects; context actions fall back to starting AudioCacheService
     * with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set from the binder in onServiceConnected. onStop unbinds but leaves this reference in
     * place, and only onDestroy nulls it, so code gated on it can still run while unbound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when a bind has been asked for, so onStart does not call bindService again before the
     * connection arrives; onStop resets it together with serviceBound after unbinding.
     */
    private boolean serviceBindRequested = false;
    
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Each of these four flags gates both adding its entry in onCreateTrackMenu and acting on it
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed from
     * the menu.
     */
    private boolean shareMenuVisible = false;
    
    /**
     * Phase of the blink: each run of blinkTask shows the time when it is true and hides it when
     * false, then flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; the track-info code posts dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Makes the time text blink while playback is paused. It is started on Paused and in the
     * connection and load handlers when the service is paused on this list; every place that stops
     * it also forces the view VISIBLE, so the text is never left hidden.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (timeBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    
    /**
     * Reads the service position once, shows it, and posts itself again after 1000 ms only while
     * the service reports playing, so the loop ends on its own when playback stops.
     * updateNowPlayingUi starts it.
     */
    private Runnable timeUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Without a seek bar the repost goes through the time text view, so the loop still
                // needs one of the two views.
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00; any other value is formatted, for example
                    // 65000 might show as 1:05 if TimeFormatter takes milliseconds.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(timeUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                    }
                }
            }
        }
    };
    
    private int rotation = -1;
    
    /**
     * Receives the bound AudioService and reconciles its playlist with the activity's one before
     * any pending autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The cast requires the audio service to return a ServiceBinder; the service object is
            // whatever its serviceRef yields, which may be null, hence the checks below.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A service paused on this same list restarts the blink, since the Paused broadcast
            // may have been sent while no receiver was registered.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }
            // Three outcomes: if the service holds a non-empty list that isSamePlaylist matches,
            // the activity adopts the service's instance so both share one object and cursor; if
            // the service holds no list or an empty one, it is given the activity's list; if it
            // holds a different non-empty list, neither side changes.
            if (playlist != null && audioService != null)
            {
                Playlist service = audioService.getPlaylist();
                if (service != null && service.size() != 0)
                {
                    if (playlist.isSamePlaylist(service))
                    {
                        playlist = service;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(service);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay waits for the connection because playTrack sends nothing while
                // audioService is null.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };
    
    /**
     * Receives the bound cache service and immediately asks it to queue the fixed file name used
     * by this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.queueFile("Radio27352_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // The disconnect also drops trackInfoLoader together with the bound flag.
            trackInfoLoader = null;
        }
    };
    
    // Share or title-bar display
    private String describeTrack(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)" with only the non-empty parts and the parentheses
        // left out when none exist, then for remote items adds a space and the uri. Example: title
        // Song, artist A, no album, year 1999 gives "Song (A, 1999)". With an empty title the uri
        // alone is used, or an empty string when that is empty too, and the result is always
        // wrapped by the listening_to string.
        String title = "";
        if (audioItem != null)
        {
            title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parts are joined in a fixed order, artist then album then year, with ", "
                // only between parts that are present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended only on this branch, where a title exists; an item without a
                // title already shows its uri as the whole text.
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = audioItem.uri;
                }
                else
                {
                    title = "";
                }
            }
        }
        // listening_to formats the text even when title is empty, so callers always receive the
        // wrapped form.
        String text = getString(R.string.listening_to, title);
        return text;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Treats the device as a phone unless the phone type is PHONE_TYPE_NONE; when no
     * TelephonyManager is returned it also answers true. It gates both the ringtone menu entry and
     * the ringtone case of setAsSound.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Before Android M no runtime write-settings check exists, so the answer is true; from M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * Stores the pending code and row, then asks the user before opening the system write-settings
     * screen. OK opens the screen for a result handled in onActivityResult; Cancel, any other
     * button or dismissing the dialog clears the pending values so a later result is ignored.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Open the system screen for the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri makes the settings screen open on this app's own entry
                        // rather than a list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default:
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only this code continues the sound flow: if the user granted write access and both
        // pending values survived, the storage step runs next. Example: alarm picked on row 4
        // gives requestStoragePermission(3, 4); if access was not granted, the pending values are
        // cleared instead.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // super runs for every request code, so results meant for MivorioActivity still reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the sound flow. With storage permission already granted it applies the sound
     * at once and clears the pending values; otherwise it shows a rationale dialog or requests the
     * permission directly, and the answer arrives in onRequestPermissionsResult under the same
     * code, which reads the stored row.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request the permission
                                ActivityCompat
                                        .requestPermissions(Radio27352.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Cancelled
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                            default:
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case 1:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 belong to the sound flow and use the row stored before the request; every
        // other code is passed to the superclass. The pending values are cleared afterwards for
        // all codes, including those passed on.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }
    
    private void showPermissionDialog(String requestText, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, which is why every listener passed here switches
        // on the button that was pressed; the cancel listener covers back presses and outside
        // taps.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(requestText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog commitDialog = builder.create();
        commitDialog.show();
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service's list is this screen's list; in every
        // other case play is shown, so another screen's playback never shows pause here.
        if (playing && isPlayingThisPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only when both the service and a list exist and the service's list matches through
     * isSamePlaylist rather than by reference. Most broadcasts and controls are gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList))
            {
                result = true;
            }
        }
        return result;
    }
    
    // Actions
    
    @Override
    public void onClick(View v)
    {
        // Dispatches on the view id. Play and pause and stop go to the service as start intents;
        // previous and next go through the service only when it plays this list, and otherwise
        // just move the local cursor and redraw the rows.
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play always hands this screen's list to the service first, replacing
                        // whatever list it held, and then starts at the list's current index, or 0
                        // when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null)
                        {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
    
                        // Analytics
                        
                        String eventName = getAnalyticsEvent();
                        String screenName = getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // When the service plays another list, the step changes only this list's
                    // cursor, so a later play starts from the moved position.
                    if (isPlayingThisPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                    // switches to SEQUENTIAL, and the toast names the new state.
                    Playlist.ShuffleMode currentMode = getPlaybackOrder();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no list the
                    // cycle starts from OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentMode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws, so
     * callers must pass only the ringtone, notification or alarm constant.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName = "";
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return typeName;
    }
    
    private void  setAsSound(int position, int soundType)
    {
        // Checks run in order, each ending with a toast: external storage mounted, a list present,
        // a valid row, not a live stream, and for ringtones a phone-capable device. Only when all
        // pass does SetRingtoneService start with the item, the list's folder and the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast
                    .makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem selectedTrack = null;
                // An invalid row leaves selectedTrack null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(position))
                {
                    selectedTrack = playlist.getItem(position);
                }
                if (selectedTrack != null)
                {
                    if (selectedTrack.type.isLive())
                    {
                        // Can't use a live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent getRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        getRingtoneIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        getRingtoneIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        getRingtoneIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(getRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    private void setTimeText(String formatted)
    {
        // Looks the view up on first use and does nothing if the layout has no time view.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(formatted);
        }
    }
    
    private void playTrack(int index)
    {
        // The cursor is moved before the list is handed to the service, so the service receives a
        // list already positioned on the chosen row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The row's item comes from the adapter; when it returns null for this index no play
        // intent is sent, but the list's cursor has already moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem playedItem = null;
        if (adapter != null)
        {
            playedItem = (AudioItem) adapter.getItem(index);
        }
        if (playedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", index);
                startService(playIntent);
                
                // Clearing the cached title view makes updateNowPlayingUi set the title again,
                // since it writes the title only while that view is null.
                trackTitleView = null;
                // Because onStop unbinds but keeps audioService, this branch can run while
                // unbound; it rebinds using the play intent, and the UI update then happens in
                // onServiceConnected.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }
    
    private void setTrackTitle(final String title)
    {
        // The text is recorded before the view lookup so onSaveInstanceState keeps it even when
        // the layout has no title view.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this screen's list, so another
            // list's playback never changes this screen.
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }

            if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action))
            {
                // The extra must hold the exact name of a PlaybackState; Enum.valueOf throws for
                // any other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE"));

                intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
                switch (state)
                {
                    // A new track is being prepared: the title comes from the service, pause is
                    // shown, blinking stops with the time left visible, and the position resets to
                    // 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // updateNowPlayingUi also starts the one-second time updater, which keeps
                        // the time moving while playing.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        // Play is shown again and the time starts to blink to mark the pause.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar is looked up here if needed so a stop always resets it to
                        // 0.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it currently shows real text; a null
                        // title or the no_track text is left as it is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Every state change redraws the rows so each row can reflect the new state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing; both branches update the time
                // text, and only the first moves the seek bar.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Otherwise, while the service is stopped, text
                // arriving over a title that shows real text is replaced by an empty string; over
                // a null or no_track title the new text is shown. Example: stopped, title "Song",
                // new text "Next" leaves an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                    }
                    else
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED install the manager's current playlist; NOT_LOADED starts an
            // expansion, so a missing saved list is rebuilt from the resource arrays; ERROR with
            // ERROR_EXPANDING only stops the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced: the player follows when it holds no list
                // or holds the list being replaced. Example: service playing the old version of
                // this list gives true, so it receives the new list below; service playing another
                // screen's list gives false.
                boolean playerFollows = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is kept from the old list and shuffle is taken from getPlaybackOrder, overriding
                // whatever the loaded file held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the mode comes from the old list, or from
                // the service or SEQUENTIAL when there was none.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                
                // The loaded list is passed through the manager's static accessor rather than in
                // the intent.
                Playlist loadedPlaylist = Radio27352_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The field is assigned before syncServicePlaylist is called, so the sync
                    // compares the service's list with this new list itself.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is saved straight back through the manager, which then holds
                    // the list with the repeat and shuffle modes applied above.
                    savePlaylist();
                    if (playerFollows)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Restores the paused blink for a service paused on the newly installed list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as for a loaded list, except the result is not saved here,
                // because expandPlaylist already asks the manager to save after expanding.
                boolean playerFollows = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                
                Playlist loadedPlaylist = Radio27352_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (playerFollows)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a list was available.
                Radio27352.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status extra must be an exact PlaylistStatus name; Enum.valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            Radio27352.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Hands the new list to the player, keeping the current track where the service already holds the same list
    private void syncServicePlaylist(Playlist newList)
    {
        // If the service has no list, newList goes straight to it. If the service's list passes
        // isEqualTo, only the playback state is copied. If it is a different list by
        // isSamePlaylist, the method returns without touching the service. Otherwise the
        // now-playing item's row is found in newList, the state is copied and newList is handed
        // over.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // Same list, but different sequence
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null)
                        {
                            // Find old position in new list and update index
                            serviceIndex = newList.indexOf(nowPlaying);
                            if (serviceIndex == -1)
                            {
                                // Try checking just the uri
                                serviceIndex = newList.indexOf(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // A row that was not found stays -1, fails isValidIndex, and newList keeps its
                    // own cursor.
                    if (newList.isValidIndex(serviceIndex))
                    {
                        newList.setCurrentIndex(serviceIndex);
                    }
                }
                // The list records the service's current state, so later checks on the list see
                // the same state as the player.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String uri)
    {
        // False without a bound cache service or with an empty uri; otherwise checks that the path
        // the cache service gives for the uri exists on disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    private static String getAnalyticsEvent()
    {
        // Gives "radio_event": "Radio" lower-cased is "radio", followed by "_event".
        return "Radio".toLowerCase() + "_event";
    }
    
    private void refreshList()
    {
        // On first use an adapter is created with this activity as both click and menu listener;
        // later calls only swap its playlist. It then scrolls to the row stored by
        // savePreferences, 0 when none was stored.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27352));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Autoplay starts track 0 when the player is stopped, or paused on a different list;
            // when it plays anything or is paused on this list nothing starts. The flag is cleared
            // either way.
            if (autoPlayPending && playlist != null && audioService != null)
            {
                Playlist service = audioService.getPlaylist();
                boolean autoplay = false;
                boolean sameList = playlist.isSamePlaylist(service);
                if (audioService.isStopped())
                {
                    autoplay = true;
                }
                else if (audioService.isPaused() && !sameList)
                {
                    // Something different is paused
                    autoplay = true;
                }
                if (autoplay)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            
            // Analytics
            
            String eventName = getAnalyticsEvent();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // The group id carries the action and the item id carries the row, which
        // onContextItemSelected decodes. Example: alarm on row 7 is group 3, id 7. Track info is
        // offered only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        int itemIndex = item.getItemId();
        // An item id of NO_POSITION carries no row, so the item goes to the superclass.
        if (itemIndex == RecyclerView.NO_POSITION)
        {
            handled = super.onContextItemSelected(item);
        }
        else
        {
            switch (item.getGroupId())
            {
                case 1:
                {
                    // Ringtone
                    if (ringtoneEnabled)
                    {
                        // With write-settings access the flow goes straight to the storage step;
                        // without it the user is sent to the system screen first, and
                        // onActivityResult resumes the flow under the same code and row.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2:
                {
                    // Notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3:
                {
                    // Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4:
                {
                    // Share
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null)
                            {
                                // The share text is built per item as for the title bar, with the
                                // app name as fallback text.
                                String text = describeTrack(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6:
                {
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem selectedTrack = playlist.getItem(itemIndex);
                        if (selectedTrack != null)
                        {
                            // The row is stored as the pending item and the loading dialog is
                            // shown; onPrepareDialog for that dialog starts the fetch.
                            selectedTrack.type.isLive();
                            pendingTrackInfoItem = selectedTrack;
                            showDialog(TRACK_INFO_LOADING_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11:
                {
                    // Cache and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Only downloadable, non-live items are cached. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent with autoplay true starts
                        // the cache service.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            
                            // Analytics
                            
                            String eventName = getAnalyticsEvent();
                            String screenName = getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                case 12:
                {
                    // Enqueue download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Same path as cache-and-play, with autoplay false, so the file is only
                        // downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13:
                {
                    // Cancel download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14:
                {
                    // Groups 14 and 15 both play the chosen row.
                    playTrack(itemIndex);

                    // Analytics
                    
                    String eventName = getAnalyticsEvent();
                    String screenName = getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case 15:
                {
                    playTrack(itemIndex);

                    // Analytics
                    
                    String eventName = getAnalyticsEvent();
                    String screenName = getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case 16:
                {
                    // Pause
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing)
                        {
                            boolean pause = playlist.isCurrentIndex(itemIndex);
                            if (pause)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 17:
                {
                    // Stop
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playing)
                        {
                            boolean stop = playlist.isCurrentIndex(itemIndex);
                            if (stop)
                            {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 18:
                {
                    // Reset track
                    if (audioService != null && playlist != null)
                    {
                        boolean playing = false;
                        Playlist service = audioService.getPlaylist();
                        boolean sameList = playlist.isSamePlaylist(service);
                        boolean serviceUpdated = false;
                        if (sameList)
                        {
                            playing = playlist.isCurrentIndex(itemIndex);
                        }
                        if (playing)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            serviceUpdated = true;
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                serviceUpdated = true;
                            }
                        }
                        if (serviceUpdated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19:
                {
                    // Remove from cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires the buttons, sets up the list, restores saved state, then
        // gets a playlist: directly from resources, through the manager, or by waiting for a
        // manager that is already busy.
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Radio27352_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the radio controls layout; if inflation yields no view, the
            // stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        
        // Later code uses recyclerView without null checks, so the layout must contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColorIndex == -1)
        {
            themeColorIndex = AppInfo.getAccentColor(this);
        }
        boolean restoreTrackInfo = false;
        // The keys mirror onSaveInstanceState. restoreTrackInfo becomes true when the info dialog
        // was showing or an info fetch was pending at save time.
        if (savedInstanceState != null)
        {
            // Restore track metadata info
            
            restoreTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                            
            // Track title
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Operation state
            
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        autoPlayPending = false;
        
        // When the manager is idle, an expandable list is loaded from its saved file and anything
        // else is built straight from the resource arrays. When the manager is busy, its broadcast
        // will deliver the list, so playlist stays unset here and only the menu flags and the
        // spinner are prepared.
        if (!Radio27352_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27352_track_types, R.array.Radio27352_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                
                // A day as the age limit normally, 0 when track info is showing or being restored.
                // Example: rotating with the info dialog open passes 0.
                long maxAgeMillis = !showingTrackInfo && !restoreTrackInfo ? PLAYLIST_MAX_AGE_MILLIS : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // The "basic" playlist is available immediately
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name, source, repeat and class name that expandPlaylist uses, with shuffle
                // taken from getPlaybackOrder.
                builder.name = "Radio27352/radio_playlist_214243_137436_27352";
                builder = builder.withResources(this, R.array.Radio27352_track_files, R.array.Radio27352_track_titles, R.array.Radio27352_track_descriptions, R.array.Radio27352_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio27352_track_types, R.array.Radio27352_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            if (Radio27352_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);
        
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            // The display rotation at creation is kept in rotation.
            rotation = defaultDisplay.getRotation();
        }

        // -1 picks the text color from the toolbar theme; onToolbarSwatchReady may apply a
        // concrete color later.
        applyThemeColor(-1);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The share item becomes an always-shown action only when shareMenuVisible, otherwise it
        // is removed. The refresh item is kept when needRefreshAction, and a spinner asked for
        // before the menu existed starts now.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not post dialog work after
        // destruction; the service reference is dropped here, not in onStop.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // With a track in the service the text is its now-playing title, skipped when it
                // is no_track, plus the uri of a remote item; otherwise the list's current item is
                // described. Example: title "Tune" on a remote item gives the listening_to text
                // for Tune, a space and the uri; empty text falls back to the app name.
                String extra = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        extra = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (extra.length() > 0)
                        {
                            extra += " ";
                        }
                        extra += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    extra = describeTrack(playlist.getCurrentItem());
                }

                if (extra.length() == 0)
                {
                    extra = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the expansion starts.
                savePreferences();
                expandPlaylist();
                
                // Analytics
                
                String eventName = getAnalyticsEvent();
                String screenName = getActivityTitleForAnalytics();
                
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                // The shuffle items leave handled false, so super.onOptionsItemSelected also
                // receives them.
                boolean shuffle = item.getItemId() == R.id.shuffle_mode_on;
                setPlaybackOrder(shuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private Playlist.ShuffleMode getPlaybackOrder()
    {
        // The mode comes from this screen's list first, then from the service, and is SEQUENTIAL
        // when neither exists.
        Playlist.ShuffleMode playbackOrder = null;
        if (playbackOrder == null)
        {
            if (playlist != null)
            {
                playbackOrder = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playbackOrder = audioService.getShuffleMode();
            }
            else
            {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String message)
    {
        // The mode is written to this list, to the service's list if it has one, and to the shared
        // "AudioActivity" preferences; commit writes synchronously. A null or empty message, as
        // the menu passes, shows no toast.
        if (playlist != null)
        {
            playlist.shuffleMode = playbackOrder;
        }
        Playlist service = null;
        if (audioService != null)
        {
            service = audioService.getPlaylist();
        }
        if (service != null)
        {
            service.shuffleMode = playbackOrder;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told through its own setter, and then this list and the preferences are
        // updated; the toast rules match setPlaybackOrder.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", 0);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped; the single toast is created on first use and then
        // only its text changes.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists resync: if the manager has an expanded list it is expanded again,
        // and if it has a saved one it is loaded with a day as age limit. Other statuses change
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio27352_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Each pause stores the scroll position and the list's state through savePreferences.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog it fills the views from the trackInfo fields; for the loading dialog
        // it starts the fetch that later calls showTrackInfo.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Only when the info is meant to be showing and the view has been inflated by
            // onCreateDialog.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading); 
                View artistLine = trackInfoView.findViewById(R.id.artist_line);            
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section is a heading, a divider line and a text, shown or hidden
                // together; an empty value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading); 
                View albumLine = trackInfoView.findViewById(R.id.album_line);            
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading); 
                View yearLine = trackInfoView.findViewById(R.id.year_line);            
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading); 
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);            
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading); 
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);            
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the view has laid out the new
                            // text; the position comes from the saved state or 0.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_LOADING_DIALOG)
        {
            // Live streams query station info unless their uri equals lastBadHtml; asset items
            // read tags from the app's assets; other items use the remote tag task. Each path ends
            // in showTrackInfo.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLive())
                {
                    if (isDifferentFromLastBadHtml(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;
                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo info)
                            {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        // Failed before; ignore
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = audioItem;
                    // The tag result is stored in trackInfoTags before showTrackInfo, which reads
                    // and then clears it.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            trackInfoTags = info;
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    };
                    boolean trackIsLocal = audioItem.isAsset();
                    if (trackIsLocal)
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String trackUri = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty list folder is prefixed to the uri. Example: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                trackUri = audioFolder + "/" + trackUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackUri) });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the pending state is dropped and
                            // the info dialog opens with the title and the track_not_found text.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                // Posted, so removeDialog and showDialog run after the current
                                // showDialog call has returned.
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_LOADING_DIALOG);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = getString(R.string.track_not_found);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            {
                // Without a pending item the loading dialog is removed and the info is marked as
                // not showing.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_LOADING_DIALOG);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }
    
    private boolean isDifferentFromLastBadHtml(String htmlUri)
    {
        // False for a null uri or one equal to lastBadHtml, true otherwise. Example: with
        // lastBadHtml null, "x" gives true.
        boolean isDifferent = false;
        if (htmlUri != null)
        {
            if (htmlUri.equals(lastBadHtml))
            {
                // Same as last bad html
                isDifferent = false;
            }
            else
            {
                isDifferent = true;
            }
        }
        return isDifferent;
    }
    
    /**
     * Dialog ids handled in onCreateDialog; any other id falls through to the superclass.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_LOADING_DIALOG = 3;
    
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState to find the
     * info views.
     */
    private View trackInfoView;
    
    /**
     * Scroll position of the description, saved while the dialog shows and restored by the posted
     * scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    // The tags read for the item whose info is being fetched; null when none were read.
    TrackInfo trackInfoTags;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be showing; saved so onCreate can pick a different
     * playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved as a parcel so a fetch cut off by recreation is
     * known to onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Handle of the running info task, cancelled from the loading dialog's cancel and from
     * onDestroy.
     */
    Cancelable trackInfoTask;
    /**
     * Volatile so a write from another thread is seen here; saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog retValue = null;
        
        LayoutInflater inflater;

        switch(id)
        {
            // The info dialog is built around a freshly inflated view; OK and cancel both clear
            // showingTrackInfo.
            case TRACK_INFO_DIALOG:
            {
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
                trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                retValue = trackInfoDialogBuilder.create();
                break;
            }
            case TRACK_INFO_LOADING_DIALOG:
            {
                // An indeterminate wait dialog. Cancelling it cancels the fetch and removes the
                // dialog, so the next showDialog builds a new one through this method.
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_LOADING_DIALOG);
                        }
                    }
                });
                retValue = waitDialog;
                break;
            }
            default:
            {
                retValue = super.onCreateDialog(id);
                break;
            }
        }
        
        return retValue;
    }

    @Override
    protected void onStart()
    {
        // Binds with BIND_AUTO_CREATE so the service is created if needed, and registers the three
        // receivers; onStop undoes each. The closing update catches up with a service reference
        // kept from an earlier start.
        super.onStart();
        streamMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent streamOnlyService = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
            streamOnlyService.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
            bindService(streamOnlyService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }
    
    private void updateNowPlayingUi()
    {
        // Runs only when the service plays this list. The title is set only while the title view
        // is not cached, the time is shown, the one-second updater starts if playing, and the
        // buttons follow the playing state.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
        
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(timeUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flag set when a configuration change retains the instance, cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio27352_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking stops and the time is forced visible; the cached title and seek bar are dropped
        // so they are looked up again.
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys mirror the reads in onCreate. The scroll position is stored only while the dialog
        // shows and its scroll view exists; otherwise onCreate reads 0.
        super.onSaveInstanceState(outState);

        // Save track metadata info
        
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        
        // Operation state
        
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save track title
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
        
    }
    
    private void startRefreshAnimation()
    {
        // With the menu item present, its action view becomes the progress layout; otherwise the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }
    
    private void stopRefreshAnimation()
    {
        // The action view is cleared and any remembered request dropped.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }
    
    // Playlist
    
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved file within the age limit; the reply comes as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.action.LOAD", null, this, Radio27352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27352_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void expandPlaylist()
    {
        // Sets an empty named list as the manager's current one and passes the resource ids to
        // fill it, with save after expanding. The reply is PLAYLIST_EXPANDED or ERROR, and the
        // spinner runs until then.
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27352_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this) ;
        builder.name = "Radio27352/radio_playlist_214243_137436_27352" ;
        builder.source = Playlist.PlaylistSource.AUTOMATIC ;
        builder.shuffleMode = getPlaybackOrder() ;
        builder.repeatMode = Playlist.RepeatMode.OFF ;
        builder.className = getClass().getName() ;
        Playlist currentPlaylist = builder.build() ;
        Radio27352_PlaylistManager.setCurrentPlaylist(currentPlaylist) ;
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27352_track_files);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27352_track_titles);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27352_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27352_track_types);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27352_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        startRefreshAnimation();
    }
    
    private void savePlaylist()
    {
        // The list goes through the manager's static setter because the intent carries only the
        // file name.
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27352.PlaylistManager.action.SAVE", null, this, Radio27352_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27352_playlist.json");
        
        Radio27352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void savePreferences()
    {
        // The first fully visible row is stored as "listIndex", with -1 stored as 0, and read back
        // by refreshList; the list's state name and current index are stored too. Nothing is saved
        // without a layout manager.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            // Save state
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    
                    // Playlist state
                    
                    if (playlist != null)
                    {
                            editor.putString("playerState", playlist.playbackState.name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                                       
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio27352_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int windowColor, int titleTextColor)
    {
        // A window color of -1 leaves the controls background unchanged; the text color is applied
        // either way.
        if (windowColor != -1)
        {
            toolbarColor = windowColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentChecker.isReachable(this, "material");
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    // -1 selects the color from the toolbar theme
    private void applyThemeColor(int themeForegroundColor)
    {
        // -1 takes the text color from the toolbar theme when that attribute resolves to a theme;
        // otherwise it uses the given color. The accent uses the same theme with the text color as
        // fallback, and play, pause and stop are tinted with SRC_IN.
        if (themeForegroundColor == -1)
        {
            int darkThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (darkThemeResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, darkThemeResId));
            }
        }
        else
        {
            textColor = themeForegroundColor;
        }
        accentColor = textColor;
        int darkThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (darkThemeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, darkThemeResId), textColor);
        }
        
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void showTrackInfo(final AudioItem source, final ShoutcastInfo info)
    {
        // Task references are cleared at once; the dialog work is posted to the handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_LOADING_DIALOG);
                    String lineSeparator = System.getProperty("line.separator");
                    // Info other than the object returned by ShoutcastInfo.empty() gives the
                    // station title, a blank line and the song title when one exists, plus status,
                    // listener, peak, maximum and bitrate lines. Example: "Station" and "Tune"
                    // give Station, a blank line, then Tune.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = source.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = source.title;
                        }

                        String currentStatus = getString(R.string.metadata_status_offline);
                        // A non-zero online value shows the online status text.
                        if (info.online != 0)
                        {
                            currentStatus = getString(R.string.metadata_status_online);
                        }
                        trackInfoShoutcast = currentStatus
                            + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = source.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the tags read for this item, if any.
                    trackInfoArtist = trackInfoTags != null ? trackInfoTags.artist : "";
                    trackInfoAlbum = trackInfoTags != null ? trackInfoTags.album : "";
                    trackInfoYear = trackInfoTags != null ? trackInfoTags.year : "";
                    trackInfoTags = null;
                    trackInfoDescription = source.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    
                    isDifferentFromLastBadHtml(source.uri);
                }
            });
        }
    }
    
    // Caching
    
    final class CacheCheckTask extends AsyncTask
    {
        /**
         * The activity whose list and services are read on the background thread; it must be set
         * before execute.
         */
        Radio27352 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Walks every row, fixing cache records against the files on disk and the player's state,
         * and returns whether the rows should be redrawn.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean refreshList = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean enableStartBackgroundDownloads = CacheSettings.autoDownload();
                
                String trackUri;
                int max;
                if (activity.audioService != null)
                {
                    // Without this list in the player, the current track is an empty item, so no
                    // row matches it.
                    boolean activityUsesPlayer = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentTrack = activityUsesPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    max = activity.playlist.size();
                    for (int i=0; i<max; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            trackUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(currentTrack);

                            if (activity.cacheService.contains(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // Clear the downloaded flag unless caching is on and the file is still there
                                if (cacheItem.completed && !(cacheEnabled && activity.isCachedFileAvailable(trackUri)))
                                {
                                    // Example: a record marked completed while caching is off is
                                    // reset to not completed, and the rows redraw.
                                    activity.cacheService.setCompleted(trackUri, false);
                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading; a row left PLAYING or STREAMING that is not the
                                // current track here is set to STOPPED.
                                if (enableStartBackgroundDownloads && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!activityUsesPlayer || !itemIsCurrent))
                                {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // Set current-track state if necessary
                            if (activityUsesPlayer && itemIsCurrent)
                            {
                                // The current row takes STREAMING or PLAYING while playing and
                                // PAUSED while paused.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the completed flags are checked.
                    max = activity.playlist.size();
                    for (int i=0; i<max; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            trackUri = item.uri;

                            if (activity.cacheService.contains(trackUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // Clear the downloaded flag unless caching is on and the file is still there
                                if (cacheItem.completed && !(cacheEnabled && activity.isCachedFileAvailable(trackUri)))
                                {
                                    activity.cacheService.setCompleted(trackUri, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return new Boolean(refreshList);
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean refreshList = (Boolean) result;
            // Runs on the main thread; a cancelled task redraws nothing.
            if (isCancelled() == false)
            {
                if (refreshList && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
    }
}
