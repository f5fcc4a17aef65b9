/*
 * Runs a radio track list screen: a Playlist shown in a RecyclerView, played through a bound
 * AudioService whose broadcasts keep the rows, play/pause buttons, title and elapsed time current.
 * The Playlist is either built from resource arrays or obtained from Radio27339_PlaylistManager,
 * which loads, expands and saves it in the background and answers by broadcast. Each new list is
 * handed to the service. onStart binds the service and registers receivers, and onStop saves
 * expandable lists, unbinds and unregisters, so service calls check for null. Context menu actions
 * set sounds after a permission chain, share, manage cached downloads or open an asynchronously
 * filled track info dialog.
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
 * Acts as the click listener for the transport buttons and as the adapter's row click and row menu
 * listener. Taps in the list and in the controls therefore all end in playTrack, in an intent to
 * the service or in onContextItemSelected.
 */
public class Radio27339 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    private static boolean defaultFlag = true;
    /**
     * Shared by every instance of the activity. isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key material.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set only by audioConnection from the binder's serviceRef, whose get can yield null, and
     * cleared in onDestroy. It stays set after onStop unbinds, so every use checks audioService
     * for null rather than reading serviceBound.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the rows. It is null until it is built from resources in onCreate or
     * delivered by a PlaylistManagerReceiver broadcast, and it is replaced wholesale rather than
     * edited when a new list arrives.
     */
    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * When true, the next service connection or track list update plays track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    private boolean playFirstPending;

    /**
     * -1 means not yet resolved. onCreate fills it once from AppInfo, and it is then passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both colours keep this initial value unless applyControlColor either finds a toolbar theme
     * resource or is given an explicit colour.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int lastRotation = -1;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the dialog
     * swaps that follow track info lookups are queued through it.
     */
    private final Handler handler = new Handler();

    /**
     * serviceBinding blocks a second bindService while a bind is in flight, and serviceBound
     * records a live connection. onStop clears both after unbinding, so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both the matching entry in onCreateTrackMenu and its case in
     * onContextItemSelected. While a flag is false, that case still reports the item as handled
     * but does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read with get, which may
            // yield null; this is why the code below checks audioService again before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync below, so the title, time and buttons reflect what the
            // service already holds when this screen reconnects.
            updatePlaybackUi();

            if(audioService != null) {
                // Restarts the flashing elapsed time when the service was left paused on this same
                // list, because the blinker is stopped whenever the screen is rebuilt.
                if(isPlayingThisPlaylist()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) blinker.start();
                    }
                }


                // There are three outcomes. A service with no list, or an empty one, receives this
                // list without starting playback. A service holding the same list keeps its own
                // instance, and the activity and the adapter switch to that instance so the
                // current index and playback state match. A service holding a different list is
                // left alone. Auto play is turned off in both adopting cases.
                if(playlist != null && audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    if(apl == null || apl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if(playlist.isSamePlaylist(apl)) {
                        playlist = apl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(apl);
                        }
                    }

                    // A deferred first play happens only here or in updateTrackList, whichever
                    // first finds both the playlist and the service present.
                    if(playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the stale audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListenerHolder cacheListener;
    /**
     * Once connected, the cache service is asked to queue the fixed file Radio27339_cache.dat.
     * cacheService is then used by the download, cancel, clear and delete menu actions and by
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.queueFile("Radio27339_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The listener is dropped together with the flag, so nothing keeps a listener for a
            // cache service that has disconnected.
            cacheListener = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * onStop cancels it with interruption and drops it, so a sync never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean showShare = false;

    private boolean blinkVisible = false;
    /**
     * Each run flips the elapsed time view between visible and invisible, which produces the
     * paused flash. Starting from false, the first run hides the time and the second shows it,
     * alternating after that. Code that stops it forces the view back to VISIBLE so it cannot stay
     * hidden.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                if(blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once and reposts itself after 1000 ms only while the service
     * reports playing, so the loop ends on its own after a pause or stop. A position of -1 shows
     * 0:00. The seek bar path writes the raw value, including -1, into the bar, while the other
     * path only updates the text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * needRefreshAction keeps the refresh item in the options menu and is true for expandable
     * lists. refreshItem is that item once the menu exists, and startProgressWhenReady records a
     * spinner request made before the menu existed. Apart from refreshItem, these survive
     * recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause. During a
     * configuration change onPause runs first, so the flag ends true only when the activity is
     * being recreated.
     */
    private boolean retainedForConfig;


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio27339_activity_title);

        // The controls come from a ViewStub that is swapped for radio_controls. NO_ID makes the
        // inflated root keep the id from its own layout instead of overriding it, and a failed
        // inflate hides the stub.
        final ViewStub radioControls = (ViewStub)findViewById(R.id.music_controls);
        if(radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            radioControls.setInflatedId(View.NO_ID);
            View view = radioControls.inflate();
            if(view == null) {
                radioControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached. A layout without one of them leaves that button
        // unwired, and updatePlayPauseButtons looks play and pause up again if they are still
        // null.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Not checked for null: audio_main must contain R.id.recycler, because playTrack, the
        // click handlers and the receivers all dereference recyclerView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        boolean doQuickRefresh = false;

        // Restores the track info dialog fields and flags that onSaveInstanceState wrote under the
        // same keys. A pending lookup or an open dialog sets doQuickRefresh, which later makes
        // loadPlaylist pass a maximum age of 0 instead of one day.
        if(savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfo != null) {
                doQuickRefresh = true;
            } else if(showingTrackInfo) {
                doQuickRefresh = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes straight to the title view, so it shows before the service
            // reconnects.
            if(statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playFirstPending = false;

        // If the manager is already loading or expanding, no second request is sent and its
        // broadcast will deliver the list. Only a fresh start recomputes the expandable flags, and
        // an expansion in progress shows the spinner now.
        if(Radio27339_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio27339_track_types, R.array.Radio27339_track_files);
            }
            if(Radio27339_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            // Expandable lists are loaded from the saved JSON through the manager. Other lists are
            // built synchronously from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio27339_track_types, R.array.Radio27339_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Trace: with neither showingTrackInfo nor doQuickRefresh set, 86400000 ms, one
                // day, is passed as the maximum age; with either set, 0 is passed.
                loadPlaylist((!(showingTrackInfo || doQuickRefresh)) ? 86400000L : 0L); //refresh unless need for track info
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio27339/radio_playlist_214243_137436_27339";
                Playlist.PlaylistBuilder resBuilder = builder.withResources(this, R.array.Radio27339_track_files, R.array.Radio27339_track_titles, R.array.Radio27339_track_descriptions, R.array.Radio27339_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a fresh create both playlist and audioService are still null, so
                // getPlaylistMode falls through to SEQUENTIAL here.
                resBuilder.shuffleMode = getPlaylistMode();
                resBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resBuilder.className = getClass().getName();
                playlist = resBuilder.build();
                updateTrackList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display dpy = wm.getDefaultDisplay();
        if(dpy != null) {
            lastRotation = dpy.getRotation();
        }

        // -1 asks applyControlColor to take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyControlColor(-1);
    }


    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch colour of -1 leaves the controls background unchanged. The text colour is
        // applied regardless, and a text colour of -1 falls back to the toolbar theme again.
        if(color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColor(textColor);
    }


    //-1 takes the color from the toolbar theme
    private void applyControlColor(int color) {
        // Resolves themeColor from the toolbar theme's text colour when given -1, or uses the
        // given colour otherwise. A theme id of 0 leaves the previous themeColor in place.
        if(color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeColor = color;
        }

        // accentColor starts as themeColor and is replaced by the theme's accent when the toolbar
        // theme resolves, with themeColor passed as the fallback.
        accentColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            // SRC_IN keeps each icon's alpha shape and replaces its colour with themeColor, so
            // play, pause and stop share one tint.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(themeColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(themeColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27339_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    public void onClick(final View view) {
        if(view != null)  {
            int id = view.getId();

            if(id == R.id.play) {
                if(audioService != null) {
                    // As in playTrack, the service receives this playlist before the play intent.
                    // TRACK_INDEX falls back to 0 when there is no playlist. The value 3 is used
                    // for both playerType and PLAYER_TYPE throughout this class.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Both the action string and the target class come from the running service
                    // instance, so the intent goes to that same service through startService.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX",  playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                // Pause and stop only send the service's action. The buttons change later, when
                // the STATE_CHANGED broadcast arrives.
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                // While the service holds this list, previous and next go to the service as rewind
                // and skip actions. Otherwise only the local current index moves and the rows are
                // redrawn, without starting playback.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter elvAdapter = recyclerView.getAdapter();
                        if(elvAdapter != null) elvAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter elvAdapter = recyclerView.getAdapter();
                        if(elvAdapter != null) elvAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so each toggle lands on one of the
                // two named modes.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
                // mode reads as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(mode) {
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
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the rows
     * keep their listeners. The scroll position saved by savePosition is restored on every call.
     */
    private void updateTrackList() {
        if(recyclerView != null) {
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27339));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if(adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if(sp != null) {
                // listIndex defaults to 0 when nothing was saved, which scrolls to the top.
                int i = sp.getInt("listIndex", 0);
                if(layoutManager != null) layoutManager.scrollToPosition(i);
            }

            // Java binds && tighter than ||, so track 0 plays when the service is stopped, or when
            // it is paused on a different list. The flag is cleared only when both the playlist
            // and the service exist; otherwise the request waits for onServiceConnected.
            if(playFirstPending) {
                if(playlist != null && audioService != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                    if(audioService.isStopped() || audioService.isPaused() && !same) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
        }
    }


    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and the device has telephony when a ringtone is being set. Each failure
     * shows a toast and stops. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLive()) {
                        String typ = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typ);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
            String typ = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typ);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The menu item id carries the track index set by onCreateTrackMenu, and the group id
        // selects the action.
        int index = item.getItemId();
        if(index != -1) {
            switch(item.getGroupId()) {
                // Groups 1, 2 and 3 double as request codes. They travel through the
                // write-settings and storage permission flows and come back in
                // onRequestPermissionsResult and requestStorageAndSet, which map them to the
                // ringtone, notification and alarm types.
                case 1: { //ringtone
                    if(ringtoneAllowed) {
                        // Without write-settings access the user is first sent to the system
                        // settings screen, and the storage step follows from onActivityResult.
                        if(canWriteSettings()) {
                            requestStorageAndSet(1, index);
                        } else {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }

                    handled = true;
                } break;

                case 2: { //notification sound
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(2, index);
                        } else {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }

                    handled = true;
                } break;

                case 3: { //alarm sound
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestStorageAndSet(3, index);
                        } else {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }

                    handled = true;
                } break;

                case 4: {
                    if(shareAllowed) {
                        // Shares plain text built by buildNowPlayingText. With no playlist, or no
                        // item at that index, a toast explains and no send activity is started.
                        Intent intent = null;

                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                String msg = buildNowPlayingText(audioItem);
                                if(msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) startActivity(intent);
                    }

                    handled = true;
                } break;

                // Stores the item and shows progress dialog 3. Preparing that dialog in
                // onPrepareDialog starts the asynchronous lookup, which later replaces it with
                // info dialog 2.
                case 6: { //track info
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            audioItem.type.isLive();
                            pendingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }

                    handled = true;
                } break;

                // Only non-live items marked downloadable are downloaded. A bound cache service is
                // called directly; otherwise a DOWNLOAD intent starts AudioCacheService with the
                // uri and AUTOPLAY true. The third download argument matches that AUTOPLAY value:
                // true here, false for group 12.
                case 11: { //download, autoplay
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                } break;

                case 12: { //download
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                } break;

                // Cancelling needs a bound cache service; with none, the request is dropped.
                case 13: { //cancel download
                    if(playlist != null) {
                        if(cacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if(audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    handled = true;
                } break;

                // Groups 14 and 15 both play the chosen row.
                case 14: { //play prompt
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                } break;

                case 15: { //play download
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                } break;

                case 16: { //pause
                    if(audioService != null && playlist != null) {
                        // Pause and stop apply only when the service holds this list and the
                        // chosen row is its current index; any other row is ignored.
                        boolean currentOrSelectable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if(currentOrSelectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                } break;

                case 17: { //stop
                    if(audioService != null && playlist != null) {
                        boolean currentOrSelectable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if(currentOrSelectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                } break;

                // If the row is the service's current track, the service is reset first. In both
                // branches a bound cache service has that track's saved progress set to 0. Rows
                // are redrawn only when something changed, so with no cache service a non-current
                // row does nothing.
                case 18: { //clear state
                    if(audioService != null && playlist != null) {
                        boolean refresh = false;

                        boolean currentOrSelectable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if(currentOrSelectable) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            refresh = true;
                        } else {
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }

                        if(refresh) {
                            RecyclerView.Adapter elvAdapter = recyclerView.getAdapter();
                            if(elvAdapter != null) elvAdapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                } break;

                // A bound cache service deletes the cached file directly; otherwise a DELETE
                // intent starts AudioCacheService with the uri.
                case 19: { //delete download
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            if(cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                } break;
            }
        }

        // Items this class does not recognise, including an item id of -1, go to the superclass.
        if(!handled) handled = super.onContextItemSelected(item);

        return handled;
    }


    /**
     * Priority order: the local playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither object exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * Writes the mode into the local list and into the service's list, which may be the same
     * instance. It then stores the mode name under PLAYLIST_MODE in the shared AudioActivity
     * preferences, and commit writes synchronously. Menu callers pass null, so only the indicator
     * button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if(playlist != null) playlist.shuffleMode = mode;

        Playlist bplaylist = null;
        if(audioService != null) bplaylist = audioService.getPlaylist();
        if(bplaylist != null) bplaylist.shuffleMode = mode;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if(e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * Follows the same pattern for repeat: the service is told through setRepeatMode, the local
     * list field is set, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if(e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * One Toast is reused and its text replaced, so quick repeated taps update a single toast
     * instead of queuing several.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item stays only when showShare is set, and is then forced into the action bar
        // with the share icon; otherwise it is removed.
        if(showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so showRefreshing can put a spinner on it, and a spinner requested
        // before the menu existed is shown now. Non-expandable lists lose the item.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // Prefers the service: its now-playing text, unless that text is empty or the no_track
            // placeholder, plus the uri for a remote item. Without a service track it falls back
            // to the playlist's current item, and finally to a listening_to message with the app
            // name.
            case R.id.share: {
                String msg = "";
                if(audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if(name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, name);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null && item1.isRemote()) {
                        if(msg.length() > 0) msg += " ";
                        msg += item1.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    msg = buildNowPlayingText(item1);
                }
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);

                handled = true;
            } break;

            case R.id.stop: {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            } break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            // Repeat items are consumed only when a playlist exists; without one they pass to the
            // superclass.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so updateTrackList can
                // scroll back to it when PLAYLIST_EXPANDED arrives.
                savePosition();
                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            } break;
        }

        return(handled || super.onOptionsItemSelected(item));
    }


    /**
     * Before API 23 write-settings access is granted at install time, so only newer releases ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }


    /**
     * Stores the pending action, because the answer returns later through onActivityResult with
     * request code 50. OK opens the write-settings screen for this package. The negative button,
     * or cancelling the dialog, resets both pending values to -1.
     */
    private void requestWriteSettingsAndSet(int requestCode, int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        DialogInterface.OnClickListener clicker;


        clicker = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
                        startActivityForResult(intent, 50);
                    } break;

                    default: {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    } break;
                }
            }
        };

        DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showChoiceDialog(msg, clicker, canceller);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Back from the write-settings screen: if access was granted, the stored action
            // continues to the storage permission step; otherwise it is discarded.
            case 50: {
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingPermissionType != -1) {
                        requestStorageAndSet(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Assumes a phone when TelephonyManager is unavailable. Only PHONE_TYPE_NONE counts as no
     * telephony, and that blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(tm != null) {
            int type = tm.getPhoneType();
            if(type == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
         return(super.onPrepareOptionsMenu(menu));
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are revisited. An EXPANDED status triggers a new expansion, and
        // SAVED reloads the saved file if it is older than one day; other statuses do nothing.
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio27339_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); //refresh if > 1 day old
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position, playback state and current track each time the screen leaves
        // the foreground.
        savePosition();

        retainedForConfig = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from requestStorageAndSet, and pendingPermissionType carries
        // the track index. Only the first result is read because exactly one permission is
        // requested, and a denial sets nothing.
        switch(requestCode) {
            case 1: { //ringtone
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: { //notification sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: { //alarm sound
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        // Pending values are reset after every result, including results passed to the superclass.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * -1 means no action is waiting. pendingRequestCode holds the sound group, and
     * pendingPermissionType holds the track index despite its name.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Records the action, then takes one of three paths. If WRITE_EXTERNAL_STORAGE is missing, it
     * requests it, showing an explanation dialog first when the platform says one is due. If it is
     * already granted, the sound is set at once. The explanation's OK button requests with
     * pendingRequestCode, so the answer arrives in onRequestPermissionsResult under the same group
     * code.
     */
    private void requestStorageAndSet(int requestCode, int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        //If permission not granted get it first
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //If user needs explanation, explain first
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio27339.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            } break;

                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            } break;
                        }
                    }
                };

                DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request), clicker, canceller);
            //Request the permission and handle the result in onRequestPermissionsResult()
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        //Else set as sound
        } else {
            // Example: requestCode 2 with permissionType 5 sets track 5 as the notification sound.
            // Codes other than 1 to 3 fall through without action.
            switch(requestCode) {
                case 1: {
                    setAsSound(permissionType, RingtoneManager.TYPE_RINGTONE);
                } break;

                case 2: {
                    setAsSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                } break;

                case 3: {
                    setAsSound(permissionType, RingtoneManager.TYPE_ALARM);
                } break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }


    /**
     * Both buttons share one listener, which decides by its which argument; only BUTTON_POSITIVE
     * continues.
     */
    private void showChoiceDialog(String msg, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener canceller) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clicker).setNegativeButton(android.R.string.cancel, clicker).setOnCancelListener(canceller).create().show();
    }


    /**
     * Reconciles each playlist row's cache entry with the cache settings and the service's
     * playback, on a background thread that reads the activity's fields directly. The activity
     * field must be set before execute. The result tells whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio27339 activity;


        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if(activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.autoDownload();

                if(activity.audioService != null) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // current is only taken from the service when it plays this playlist.
                    // Otherwise AudioItem.empty() is used, so no row matches it.
                    AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;

                            boolean incomingSame = audioItem.isSameAs(current);

                            // For cached rows the completed flag is cleared unless caching is
                            // enabled and the file exists at the service's path. Example: with
                            // caching disabled, every completed entry is marked incomplete.
                            if(activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                boolean keepThis = false;
                                if(keepCached) {
                                    if(activity.cacheService != null && uri != null && uri.length() > 0) {
                                        String path = activity.cacheService.getPath(uri);
                                        if(new File(path).exists()) {
                                            keepThis = true;
                                        }
                                    }
                                }
                                if(item.completed && !keepThis) {
                                    activity.cacheService.setCompleted(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // With auto download on, queued rows that are downloadable and not
                                // live start downloading. Otherwise, a row shown as playing or
                                // streaming that is not the service's current item of this list is
                                // set to STOPPED.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!same || !incomingSame) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row then gets the service's live state: STREAMING or
                            // PLAYING while playing, and PAUSED when paused. A stopped service
                            // leaves the row as it is.
                            if(same) {
                                if(incomingSame) {
                                    boolean playing = activity.audioService.isPlaying();
                                    if(playing) {
                                        if(activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    } else if(activity.audioService.isPaused()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the completed-flag check runs.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.uri;

                            if(activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);

                                boolean keepThis = false;
                                if(keepCached) {
                                    if(activity.cacheService != null && uri != null && uri.length() > 0) {
                                        String path = activity.cacheService.getPath(uri);
                                        if(new File(path).exists()) {
                                            keepThis = true;
                                        }
                                    }
                                }
                                if(item.completed && !keepThis) {
                                    activity.cacheService.setCompleted(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can cast it back from the Object result.
            return new Boolean(updated);
        }


        @Override
        protected final void onCancelled() {
            /*nothing*/
        }


        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // Rows are redrawn only when the task was not cancelled and changed something.
            if(!isCancelled() && updated) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Reacts only while the service holds this activity's list, so broadcasts about
            // another list leave the screen untouched.
            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);

                    // valueOf throws when the STATE extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Preparing shows the pause button ahead of actual playback, stops the
                        // flashing and resets progress to 0:00.
                        case Preparing: {
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if(blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(seekBar != null)seekBar.setProgress(0);
                            setTimeText("0:00");
                        } break;

                        // Paused shows the play button and starts the flashing time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if(blinker != null) {
                                blinker.start();
                            }
                        } break;

                        // Playing goes through updatePlaybackUi, which restarts the one-second
                        // progress polling.
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if(blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        } break;

                        // Stopped resets progress and clears the title unless it already shows the
                        // no_track text. The seek bar is looked up again because onStop clears the
                        // cached reference.
                        case Stopped: {
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if(seekBar != null) seekBar.setProgress(0);

                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if(blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        } break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so their state indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();

                } else if("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // The extra defaults to 0 when absent.
                        int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track string. Non-empty text that
                    // arrives while the service is stopped blanks the title unless the title
                    // currently shows no_track. Example: stopped with title Song A, new text Song
                    // B leaves the title empty.
                    if(text != null && text.length() != 0) {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)) {
                    //ignore
                } else if("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
                    if(msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!"com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Applies the manager's results. A loaded or expanded list replaces the current one, a failed
     * load starts an expansion from resources, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no list or holds the same
                // list, meaning it should follow the new list.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list keeps the repeat mode of the list it replaces, and shuffle comes
                // from getPlaylistMode.
                Playlist.RepeatMode rmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old list at this point, so the new list inherits
                // its shuffle mode as well.
                Playlist.ShuffleMode smode = getPlaylistMode();


                Playlist list = Radio27339_PlaylistManager.getCurrentPlaylist();
                if(list != null) {
                    playlist = list;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;

                    // syncServicePlaylist moves the service's current track onto the new list
                    // before the rows are rebuilt and the list is saved.
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    savePlaylist();

                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                if(blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like a load, but it does not save, since the expand request already asked
                // the manager to save, and it does not restart the flashing time. The spinner is
                // hidden whether or not a list arrived.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode rmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode smode = getPlaylistMode();


                Playlist list = Radio27339_PlaylistManager.getCurrentPlaylist();
                if(list != null) {
                    playlist = list;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;

                    syncServicePlaylist(playlist);

                    updateTrackList();

                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshing();
            } else if("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
                if(text != null) {
                    // valueOf throws for an unknown status name, and only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch(status) {
                        case ERROR_EXPANDING: {
                            hideRefreshing();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    //Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist pl) {
        // Returns early, leaving the service's list untouched, when the service holds a different
        // list. When the lists are not equal but are the same list, the service's current track is
        // located in the new list. The first choice is the service list's current index, if its
        // item matches the service's current item; otherwise the new list is searched by item and
        // then by uri. Example: the item at index 4 of the old list, found at index 2 in the new
        // one, makes 2 the new current index.
        if(audioService != null && pl != null) {
            Playlist alist = audioService.getPlaylist();
            if(alist != null) {
                Playlist.prepare();

                // alist is compared with the playlist field, which already holds pl at both call
                // sites.
                if(!alist.isEqualTo(playlist)) {
                    if(!alist.isSamePlaylist(pl)) {
                        return;
                    }

                    int index = alist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(alist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem aitem = audioService.getCurrentItem();
                        if(aitem != null) {
                            index = pl.indexOf(aitem);
                            if(index == -1) {
                                index = pl.indexOf(aitem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list reports what the service is doing.
                pl.playbackState = audioService.getState();
            }

            // Reached when the service had no list or holds the same list; the service then works
            // on the new instance.
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayMode(this);

        // Binds once per start. BIND_AUTO_CREATE creates the service if needed, and the START
        // intent carries player type 3 as elsewhere.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations stay paired. The playlist filter also lists
        // PLAYLIST_SAVED, which the receiver does not act on.
        if(audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Usually has no effect on the first start because the bind has not completed yet;
        // onServiceConnected repeats the call.
        updatePlaybackUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable list unless the manager reports that it is saving or expanding.
        if(playlistExpandable) {
            if(!Radio27339_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // After unbinding, audioService remains set until onDestroy. serviceBinding is reset so
        // onStart can bind again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so later lookups go through findViewById again. A null
        // trackTitleView also makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshing();
    }


    /**
     * Acts only while the service holds this list. The title is rewritten only when trackTitleView
     * is null and the time comes from the current position. While playing, polling is scheduled
     * one second later, and the play/pause buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if(pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    if(timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }


    private void updatePlayPauseButtons(boolean isOrWishesToBePlaying) {
        // Pause is shown only while this activity's list is playing or about to play; exactly one
        // of the two buttons is visible.
        boolean showPause = isOrWishesToBePlaying && isPlayingThisPlaylist();

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * The item is read from the adapter, so the adapter must already be set. With a null item or
     * no service, nothing happens beyond updating the local current index. Unlike the play button,
     * no PLAYER_TYPE extra is sent here.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }

        if(audioItem != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updatePlaybackUi write the new title. If
                // the connection was lost, the same play intent is used to bind again.
                trackTitleView = null;
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }


    private void setTrackTitle(String text) {
        // statusText is kept for onSaveInstanceState and for the no_track checks in the service
        // receiver.
        statusText = text;
        if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    private void setTimeText(String text) {
        if(timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    private void savePosition() {
        if(layoutManager != null) {
            // The first fully visible row is stored as listIndex, or 0 when no row is fully
            // visible. When a playlist exists, the playback state name and the current track are
            // stored too. These values go to the activity's own preferences, not to the
            // AudioActivity file used for the modes.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if(sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if(e != null) {
                    e.putInt("listIndex", index);

                    if(playlist != null) {
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }


    /**
     * The manager takes the list from its static current playlist, so that is set before the SAVE
     * intent starts the service. Load and expand use the same file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.action.SAVE", null, this, Radio27339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27339_playlist.json");
        Radio27339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * refreshTimeMS is the maximum age of the saved file in milliseconds. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long refreshTimeMS) {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.action.LOAD", null, this, Radio27339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27339_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshTimeMS);
        startService(intent);
    }


    /**
     * Seeds the manager with a named list built without resources that carries the current shuffle
     * mode. It then passes the four resource array ids and asks the manager to save after
     * expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner stays until
     * then.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27339_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio27339/radio_playlist_214243_137436_27339";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio27339_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27339_track_files);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27339_track_titles);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27339_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27339_track_types);

        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27339_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshing();
    }


    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds the same list, whether it is playing, paused or stopped;
        // the playback state is not checked.
        boolean isPlayingThis = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingThis;
    }


    private void showRefreshing() {
        // When the menu item does not exist yet, the request is deferred through
        // startProgressWhenReady, which onCreateOptionsMenu honours and the instance state
        // preserves.
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    private void hideRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Uses the same keys that onCreate reads. The dialog scroll offset is written only while the
     * info dialog is showing, so in other cases it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills the info view from the track fields. Each optional section of heading,
        // line and text is hidden when its value is empty, and an empty title shows
        // track_has_no_title.
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View view;
                View view2;
                View view3;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    if(trackTitle != null && trackTitle.length() > 0) {
                        tv.setText(trackTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackArtist != null && trackArtist.length() > 0) {
                    if(view != null) view.setVisibility(View.VISIBLE);
                    if(view2 != null) view2.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) view.setVisibility(View.GONE);
                    if(view2 != null) view2.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length() > 0) {
                    if(view != null) view.setVisibility(View.VISIBLE);
                    if(view2 != null) view2.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) view.setVisibility(View.GONE);
                    if(view2 != null) view2.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length() > 0) {
                    if(view != null) view.setVisibility(View.VISIBLE);
                    if(view2 != null) view2.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) view.setVisibility(View.GONE);
                    if(view2 != null) view2.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length() > 0) {
                    if(view != null) view.setVisibility(View.VISIBLE);
                    if(view2 != null) view2.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(view != null) view.setVisibility(View.GONE);
                    if(view2 != null) view2.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length() > 0) {
                    if(view != null) view.setVisibility(View.VISIBLE);
                    if(view2 != null) view2.setVisibility(View.VISIBLE);
                    if(tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        view3 = trackInfoView.findViewById(R.id.scrollview);

                        if(view3 != null) {
                            final ScrollView scrollView = (ScrollView)view3;
                            // Posted so the scroll runs after the description has been laid out.
                            // scrollY is the offset restored from instance state, or 0 for a new
                            // lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(view != null) view.setVisibility(View.GONE);
                    if(view2 != null) view2.setVisibility(View.GONE);
                    if(tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // Dialog 3 is the progress dialog. Preparing it starts the lookup, which removes it
            // and shows dialog 2 when done.
            final AudioItem item = pendingTrackInfo;
            if(item != null) {
                boolean isLive = item.type.isLive();
                if(isLive) {
                    // Live items are fetched only when their uri differs from lastHtml; otherwise
                    // empty info makes the dialog show the title alone.
                    boolean needTrackInfo = isDifferentHtml(item.uri);
                    if(needTrackInfo) {
                        pendingTrackInfo = item;

                        ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public final void onResult(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String html, int code) {
                                // Errors are treated as a result with no info, so the dialog still
                                // opens with the item's title.
                                onResult(null);
                            }
                        };

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfo = item;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // The callback clears the task and swaps the progress dialog for the
                            // info dialog. When no info came back, it falls back to the item's
                            // title and empty fields.
                            trackInfoTask = null;
                            pendingTrackInfo = null;

                            if(handler != null) {
                                removeDialog(3);
                                trackTitle = trackInfo != null ? trackInfo.title : item.title;

                                trackArtist = trackInfo != null ? trackInfo.artist : "";
                                trackAlbum = trackInfo != null ? trackInfo.album : "";
                                trackYear = trackInfo != null ? trackInfo.year : "";
                                trackShoutcast = "";
                                trackDescription = item.description;

                                scrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        }
                    };

                    // Asset items are opened from the app assets, with the playlist folder as a
                    // prefix when one is set. A failed open posts the same swap with only the
                    // item's title and description.
                    if(item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) uri = folder + "/" + uri;

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            infoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackTitle = item.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;

                                        scrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are looked up by uri with RemoteTrackInfoTask, which shares
                        // the same callback.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the info dialog opens with every field blank.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            pendingTrackInfo = null;
                            trackTitle = "";
                            trackAlbum = "";
                            trackArtist = "";
                            trackYear = "";
                            trackShoutcast = "";
                            trackDescription = "";

                            scrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }


    /**
     * Clears the lookup state at once, then posts the dialog swap through handler, so removeDialog
     * and showDialog run on the thread that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfo = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }


    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        // info is compared by reference with ShoutcastInfo.empty(). With info, the title becomes
        // the item title, two line separators, then the song title when one is present; for
        // example, Station and Song give Station, a blank line, then Song. The status block has
        // five lines: online or offline from a non-zero online value, current and unique
        // listeners, peak, maximum and bitrate.
        if(info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                trackTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }

            trackShoutcast = new StringBuilder()
                    .append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }

        // Artist, album and year are always cleared on this path, and the description always comes
        // from the item.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 2: {
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears showingTrackInfo, so the dialog
                            // is not treated as showing after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
            } break;

            case 3: {
                final ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets the pending
                // item and removes the dialog. With no running task, nothing else happens.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfo = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = dlg;
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }


    /**
     * At most one lookup is tracked at a time; onDestroy and the progress dialog's cancel listener
     * cancel it. pendingTrackInfo is saved as a parcelable across recreation.
     */
    Cancelable trackInfoTask;
    AudioItem pendingTrackInfo;
    int scrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Compared with a live item's uri by isDifferentHtml, and restored from the instance state.
     */
    volatile String lastHtml;


    /**
     * A null input counts as not different, so a live item with a null uri skips the fetch.
     * Example: with lastHtml null and a non-null uri, the result is true.
     */
    private boolean isDifferentHtml(String html) {
        boolean different = html != null && !html.equals(lastHtml);
        return different;
    }


    @Override
    protected void onDestroy() {
        // Cancels any lookup and stops the blinker, which would otherwise keep toggling the time
        // view, then drops the service reference.
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfo = null;
        if(blinker != null) blinker.stop();
        audioService = null;
    }


    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if(position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        // The group ids here match the cases in onContextItemSelected, and the item id carries the
        // row index. The ringtone entry also requires telephony, and the info entry needs a
        // non-null item.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info); //track info
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone); //ringtone
            }

            if(notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); //notification sound
            }

            if(alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); //alarm sound
            }

            if(shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share); //share
            }
        }
    }


    /**
     * Always returns radio_event.
     */
    private static String getEventName() {
        String sname = "Radio".toLowerCase();
        String event = sname + "_" + "event";
        return event;
    }


    /**
     * Builds the share text: the title, then in parentheses whichever of artist, album and year
     * are present, comma separated, then the uri for remote items. With no title, the uri alone is
     * used. Every result is passed through the listening_to format. Example: title Song, artist A,
     * no album and year 1999 give Song (A, 1999).
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String msg = "";
        if(audioItem != null) {
            String name = audioItem.title;
            if(name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasDate = false;
                if(artist != null && artist.length() > 0) hasArtist = true;
                if(album != null && album.length() > 0) hasAlbum = true;
                if(date != null && date.length() > 0) hasDate = true;
                if(hasArtist || hasAlbum || hasDate) {
                    String tag = name + " (";
                    if(hasArtist) {
                        tag += artist;
                        if(hasAlbum) tag += ", " + album;
                        if(hasDate) tag += ", " + date;
                    } else if(hasAlbum) {
                        tag += album;
                        if(hasDate) tag += ", " + date;
                    } else if(hasDate) {
                        tag += date;
                    }
                    tag += ")";

                    name = tag;
                }

                if(audioItem.isRemote()) {
                    if(name.length() > 0) name += " ";
                    name += audioItem.uri;
                }

                msg = name;
            } else {
                String url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }

        String displayMsg = msg;
        displayMsg = getString(R.string.listening_to, msg);
        msg = displayMsg;

        return msg;
    }
}
