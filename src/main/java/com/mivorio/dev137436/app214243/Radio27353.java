/*
 * Shows a radio playlist screen: a RecyclerView of tracks built from resource arrays, a control
 * bar with play, pause and stop, and dialogs for track info. Playback runs in a bound
 * AudioService. This activity sends it play, pause, stop, skip and rewind intents and follows its
 * state through broadcasts that AudioServiceReceiver handles while the screen is started. When the
 * resource lists are expandable, Radio27353_PlaylistManager loads, expands and saves the playlist,
 * and PlaylistManagerReceiver swaps each result into the list and the service. Context menu
 * entries set a track as ringtone, notification or alarm after a write-settings and storage
 * permission chain, share it, manage its cache entry or open the info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio27353 extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
  /**
   * Set in onServiceConnected from the binder and cleared in onDestroy. It is null until binding
   * completes, so every caller checks it first.
   */
  private AudioService audioService;
  /**
   * Set when cacheConnection connects. The download and delete menu actions fall back to starting
   * AudioCacheService with an intent while it is null.
   */
  private AudioCacheService cacheService;
  /**
   * -1 means not yet resolved, and onCreate then fills it from AppInfo. It is passed to
   * AppInfo.getAppName when share text falls back to the app name.
   */
  int accentColor = -1;
  private AudioServiceReceiver audioReceiver;
  /**
   * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
   * replays it once the item is found. It is saved in the instance state, so the request survives
   * recreation.
   */
  private boolean startProgressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist is
   * expandable.
   */
  private boolean needRefreshAction;
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
  /**
   * Inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its rows and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog body, saved with the instance state and reapplied by a
   * posted scrollTo once the description text is set.
   */
  int trackInfoScrollY;
  /**
   * Text for the info dialog rows, filled by showTrackInfo and saved and restored across
   * recreation; a null or empty value hides its row in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  // The tags read for the item whose info is being fetched; null when none were read.
  TrackInfo trackInfoTags;
  /**
   * Stream status block built from ShoutcastInfo; it stays empty for non-live items and for failed
   * fetches.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched while progress dialog 3 shows. onPrepareDialog(3) reads
   * it to start the task and showTrackInfo clears it. It is saved as a parcelable, so a recreated
   * activity resumes the fetch.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info task, cancelled when dialog 3 is cancelled or the activity is destroyed.
   */
  Cancelable trackInfoTask;
  /**
   * A live stream URI whose metadata fetch is skipped, checked by hasNewHtml. Being volatile, a
   * write on one thread is seen by reads on another.
   */
  volatile String lastBadHtml;
  /**
   * The request code and the list position, kept across the asynchronous permission steps; request
   * codes 1, 2 and 3 lead to sound types 1, 2 and 4 in setAsSound. Both return to -1 when a
   * request ends or is declined.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  private boolean cacheBound;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need expanding; the playlist
   * then goes through the manager service and onStop saves it.
   */
  private boolean playlistExpandable;
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation and
   * stopRefreshAnimation swap its action view.
   */
  private MenuItem refreshMenuItem;
  private int toolbarColor;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarTextColor = -536870913;
  private int accentTextColor = -536870913;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * The playlist shown in the list. It is replaced by the manager's results and, when the service
   * connects holding the same playlist, by the service's own object, so cursor and modes are then
   * shared with the player.
   */
  private Playlist playlist;
  private CacheListenerHolder playlistTask;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheStatusTask cacheTask;
  /**
   * serviceBinding marks a bind already requested, so onStart and playTrackAt do not bind twice;
   * serviceBound is set once connected. onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * The ringtone, notification, alarm and share menu entries and their handlers act only when
   * these flags are true; they start false here.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  /**
   * When false, onCreateOptionsMenu removes the share action.
   */
  private boolean shareMenuVisible = false;
  private boolean blinkOn = false;
  /**
   * Bound to the looper of the thread that creates the activity; showTrackInfo and the asset error
   * path post their UI work here so task callbacks touch views on that thread.
   */
  private final Handler handler = new Handler();
  private int rotation = -1;
  // Blinks the elapsed time while playback is paused.
  private RepeatingTask blinker = new RepeatingTask(new Runnable() {
      public final void run() {
        // Each run flips the elapsed time between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps
        // the view's layout space, so the bar does not shift while blinking.
        if (Radio27353.this.timeCurrentView != null) {
          if (Radio27353.this.blinkOn) {
            Radio27353.this.timeCurrentView.setVisibility(0);
          } else {
            Radio27353.this.timeCurrentView.setVisibility(4);
          }
          Radio27353.this.blinkOn = !Radio27353.this.blinkOn;
        }
      }
    });
  /**
   * Shows the service position and, while the service is playing, reposts itself one second later
   * on the view it updates, so the clock ticks until playback stops. A position of -1 shows 0:00.
   * The seek bar branch is taken only when a seek bar has been found.
   */
  private Runnable positionUpdater = new Runnable() {
      public final void run() {
        if (audioService != null) {
          if (Radio27353.this.seekBar != null) {
            int pos;
            if ((pos = audioService.getPosition()) != -1) {
              seekBar.setProgress(pos);
              setTimeText(TimeFormatter.format(pos));
            } else {
              seekBar.setProgress(pos);
              setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(Radio27353.this.positionUpdater, 1000L);
            }
          } else {
            int pos;
            if ((pos = audioService.getPosition()) != -1) {
              setTimeText(TimeFormatter.format(pos));
            } else {
              setTimeText("0:00");
            }
            if (audioService.isPlaying())
              timeCurrentView.postDelayed(Radio27353.this.positionUpdater, 1000L);
          }
        }
      }
    };
  /**
   * True while the info dialog is open. Its OK button or cancel clears it, and it is saved so
   * onCreate knows a dialog is being restored.
   */
  boolean showingTrackInfo;

  /**
   * A color of -1 means none was given, so the toolbar theme's text color is used when the theme
   * attribute resolves; any other value is used as is. The accent color comes from the same theme,
   * with the text color as fallback. The play, pause and stop icons are tinted with SRC_IN, which
   * keeps each icon's shape and replaces its color. Title and time get the same color, and missing
   * views are skipped.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
      }
    }
    else {
      this.toolbarTextColor = color;
    }
    // The accent keeps the text color when the theme has no toolbar style.
    this.accentTextColor = this.toolbarTextColor;
    int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeRes != 0)
    {
      this.accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), this.toolbarTextColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.toolbarTextColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.toolbarTextColor);
    }
    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null)
      stop.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Asks the playlist manager service to write the playlist to Radio27353_playlist.json. The
   * intent carries only the action and file name; the playlist itself is handed over through
   * setCurrentPlaylist before the service starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.action.SAVE", null, this, Radio27353_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27353_playlist.json");
    Radio27353_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Requests the saved JSON playlist with the given maximum age. The answer returns as
   * PLAYLIST_LOADED, which replaces the playlist, or PLAYLIST_NOT_LOADED, which makes the receiver
   * call expandPlaylist.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.action.LOAD", null, this, Radio27353_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27353_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Registers a playlist with the same name and modes as in onCreate, built without the resource
   * arrays, as the manager's current playlist. The four resource array ids go in the intent so the
   * service can fill it, and it is told to save afterwards. The spinner started here stops on
   * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27353_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio27353/radio_playlist_214243_137436_27353";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = getClass().getName();
    Radio27353_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27353_track_files);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27353_track_titles);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27353_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27353_track_types);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27353_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Lowercases the type name and appends _event, giving radio_event.
   */
  private static String getAnalyticsEvent() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Updates the bar only when the service plays this activity's playlist. The title is written
   * only while no title view is cached; playTrackAt drops the cache, so a new track gets its title
   * here. A valid position is formatted and -1 shows 0:00. While playing, positionUpdater is
   * scheduled a second later, and without a track the clock reads 0:00.
   */
  private void updateNowPlaying() {
    if (this.audioService != null) {
      if (isPlayingPlaylist()) {
        if (this.audioService.hasTrack()) {
          if (this.trackTitleView == null) {
            setTitleText(this.audioService.getNowPlayingText());
          }
          int pos;
          if ((pos = this.audioService.getPosition()) != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }
          if ((this.audioService.isPlaying()) && (this.timeCurrentView != null))
            this.timeCurrentView.postDelayed(this.positionUpdater, 1000L);
        }
        else {
          setTimeText("0:00");
        }
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * Stores in the activity's private preferences the first fully visible row, or 0 when the layout
   * manager returns -1, plus the playlist's playback state and current index. refreshList scrolls
   * back to listIndex. commit writes synchronously, so the values are stored before this returns.
   */
  private void savePreferences() {
    if (this.layoutManager != null) {
      int index;
      if ((index = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) index = 0;
      SharedPreferences prefs;
      if ((prefs = getPreferences(0)) != null) {
        SharedPreferences.Editor edit;
        if ((edit = prefs.edit()) != null) {
          edit.putInt("listIndex", index);
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.playbackState.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Puts an indeterminate progress view in place of the refresh icon. Before the options menu
   * exists there is no item to change, so the request is kept in startProgressPending and replayed
   * by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      this.startProgressPending = false;
    } else {
      this.startProgressPending = true;
    }
  }

  /**
   * Clears the action view to bring back the refresh icon and drops any pending start, so a
   * spinner requested before the menu existed does not appear later.
   */
  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    this.startProgressPending = false;
  }

  /**
   * True only when the service is bound, this activity has a playlist and isSamePlaylist matches
   * it with the service's playlist. Most bar updates and broadcast handling depend on it.
   */
  private boolean isPlayingPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Shows exactly one of the two buttons: pause when playing is true and the service plays this
   * playlist, otherwise play; the other becomes GONE (8). For example, playing true while the
   * service holds another playlist still shows play. The buttons are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing) {
    int visiblePausePlay = (playing) && (isPlayingPlaylist()) ? 1 : 0;

    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (visiblePausePlay != 0) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (visiblePausePlay != 0) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }

  protected void onUserLeaveHint()
  {
  }

  /**
   * Sets up views, restores the info dialog and spinner state, then creates the playlist either
   * from the resource arrays at once or through the manager service, whose broadcast delivers it
   * later.
   */
  protected void onCreate(Bundle savedInstanceState)
  {
    // True when the saved state holds a fetch in progress or an open info dialog; it changes the
    // maximum age of the playlist load below.
    boolean trackInfoPending = false;
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Radio27353_activity_title);

    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 leaves the inflated root with the id from its own layout, which onToolbarSwatchReady
      // later looks up as music_controls.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(8);
      }
    }

    // Each button is looked up once and cached; a missing button is skipped, so layouts without it
    // still work. All three send their clicks to onClick.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler, because later code calls getAdapter on it without
    // null checks. setHasFixedSize tells RecyclerView that adapter changes do not resize the view
    // itself.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.accentColor == -1) {
      this.accentColor = AppInfo.getAccentColor(this);
    }

    // The keys read here must match those written in onSaveInstanceState, including the spelling
    // LastBad7Html.
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      trackInfoPending = (this.pendingTrackItem != null) || this.showingTrackInfo;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The saved title is shown again at once, before the service connects.
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTitleText(this.statusText);
      }

      this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Auto-play is off for this screen; refreshList and onServiceConnected start track 0 only
    // while it is true.
    this.shouldAutoPlay = false;

    // If no load is running, an expandable list is loaded from the saved JSON with a maximum age
    // of 0 while an info dialog is being restored and 86400000 otherwise, and it arrives later by
    // broadcast. Other lists are built here from the resource arrays and shown. If a load is
    // already running, its broadcast supplies the playlist, and only the refresh flags and spinner
    // are restored.
    if (!Radio27353_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio27353_track_types, R.array.Radio27353_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        loadPlaylist((!this.showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio27353/radio_playlist_214243_137436_27353";
        builder = builder.withResources(this, R.array.Radio27353_track_files, R.array.Radio27353_track_titles, R.array.Radio27353_track_descriptions, R.array.Radio27353_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        this.playlist = builder.build();
        refreshList();
      }
    }
    else {
      // Without saved state the flags are recomputed; with it, the restored values stand.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio27353_track_types, R.array.Radio27353_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio27353_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
    // screen.
    setVolumeControlStream(3);

    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.rotation = display.getRotation();
    }

    // -1 lets the toolbar theme supply the text color until onToolbarSwatchReady provides one.
    applyThemeColors(-1);
  }

  /**
   * Cancels any info fetch and stops the blink timer, so neither touches views after destruction.
   * Only the service reference is dropped here; unbinding happens in onStop.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    if (this.blinker != null) this.blinker.stop();
    this.audioService = null;
  }

  /**
   * onCreate finds its views right after super.onCreate, so this layout must be in place by then.
   */
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio27353_activity_title);
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }

  /**
   * A bodyColor of -1 leaves the control bar background unchanged. The text color goes to
   * applyThemeColors, where -1 falls back to the theme.
   */
  protected void onToolbarSwatchReady(int bodyColor, int textColor) {
    if (bodyColor != -1) {
      this.toolbarColor = bodyColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyThemeColors(textColor);
  }

  /**
   * Creates the adapter on the first call, with this activity as click and menu listener, and
   * later only swaps in the current playlist. It then scrolls to the saved listIndex.
   */
  private void refreshList()
  {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio27353);
        this.recyclerView.setAdapter(adapter);
      } else {
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(listIndex);
        }
      }

      // Auto-play starts track 0 only if the service is stopped, or is paused on a different
      // playlist. The flag is then cleared, so it fires once.
      if ((this.shouldAutoPlay) && (this.playlist != null) && (this.audioService != null)) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
        this.shouldAutoPlay = false;
      }
    }
  }

  /**
   * Moves the playlist cursor first, then needs both an adapter item at that index and a bound
   * service; otherwise it returns with only the cursor moved. It hands the playlist to the service
   * and sends a play intent with the index. If the service is not bound, the same intent is used
   * to bind and onServiceConnected refreshes the bar; otherwise updateNowPlaying runs now.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(index);
    }

    if ((item == null) || (this.audioService == null)) {
      return;
    }

    this.audioService.setPlaylist(this.playlist);
    this.audioService.playerType = 3;
    this.audioService.setAutoPlay(false);

    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", index);
    startService(intent);

    // Dropping the cached title view makes updateNowPlaying write the new track's title.
    this.trackTitleView = null;

    if (!this.serviceBound) {
      this.serviceBinding = true;
      bindService(intent, this.serviceConnection, 1);
    }
    else {
      updateNowPlaying();
    }
  }

  /**
   * Negative positions are ignored; the analytics helpers are called only for their return values.
   */
  @Override
  public void onTrackClick(int position) {
    if (position >= 0) {
      playTrackAt(position);
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Adds entries only for a valid position. Each entry has the position as its item id and a group
   * that onContextItemSelected dispatches on: 6 info, 1 ringtone (only with telephony), 2
   * notification, 3 alarm, 4 share. If no item is found, only the generic header is set.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int position)
  {
    if ((this.playlist == null) || (!this.playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = this.playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (this.ringtoneAllowed) {
      if (hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
    }
    if (this.notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (this.alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (this.shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Maps sound types 1, 2 and 4, the values setAsSound receives, to display names; any other value
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    switch (type) {
    case 1:
      return getString(R.string.ringtone);
    case 2:
      return getString(R.string.notification_sound);
    case 4:
      return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Records the request so the permission callbacks can finish it; the second argument carries the
   * list position chosen in the menu. Without storage write permission it either explains first in
   * a dialog, when the platform asks for a rationale, or requests at once; the answer arrives in
   * onRequestPermissionsResult. With the permission it calls setAsSound directly, mapping request
   * codes 1, 2 and 3 to types 1, 2 and 4, and then clears the pending values.
   */
  private void checkPermissionAndSet(int requestCode, int type) {
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = type;
    int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    // 0 is PackageManager.PERMISSION_GRANTED.
    if (permissionCheck != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            // -1 is the positive button, which requests the permission with the stored code; any
            // other button clears the pending request.
            switch (which) {
            case -1:
              ActivityCompat.requestPermissions(Radio27353.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio27353.this.pendingRequestCode);
              break;
            case -2:
            default:
              Radio27353.this.pendingRequestCode = -1;
              Radio27353.this.pendingRequestType = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          // Dismissing the dialog with back or an outside touch also clears the pending request.
          public final void onCancel(DialogInterface dialog) {
            Radio27353.this.pendingRequestCode = -1;
            Radio27353.this.pendingRequestType = -1;
          }
        });
      else
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
    }
    else
    {
      switch (requestCode) {
      case 1:
        setAsSound(type, 1);
        break;
      case 2:
        setAsSound(type, 2);
        break;
      case 3:
        setAsSound(type, 4);
      }

      this.pendingRequestCode = -1;
      this.pendingRequestType = -1;
    }
  }

  /**
   * Needs mounted external storage, a playlist and an item at a valid position, and shows a toast
   * for each missing condition. Live streams are refused with a toast naming the sound type, and
   * so is a ringtone (type 1) on a device without telephony. Otherwise SetRingtoneService is
   * started with the item, the playlist folder and the type, and its result comes back as a
   * broadcast.
   */
  private void setAsSound(int position, int type)
  {
    Intent intent;
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position)) {
          item = this.playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), 1).show();
          }
          else
          {
            if ((!hasTelephony()) && (type == 1)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            }
            else
            {
              intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
              intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
      } else Toast.makeText(this, R.string.error_no_playlist, 1).show(); 
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), 1).show();
    }
  }

  /**
   * Writes the shuffle mode to this activity's playlist and to the service's playlist, which may
   * be the same object. It then stores the mode under PLAYLIST_MODE in the shared preferences file
   * named for AudioActivity. A toast appears only for non-empty text, and the menu callers pass
   * null.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
    }
    Playlist pl = null;
    if (this.audioService != null) {
      pl = this.audioService.getPlaylist();
    }
    if (pl != null) {
      pl.shuffleMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor edit;
      if ((edit = prefs.edit()) != null) {
        edit.putString("PLAYLIST_MODE", mode.name());
        edit.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * Prefers the activity's playlist, then the service's mode, else SEQUENTIAL. expandPlaylist and
   * the manager receiver use it to carry the mode over to a new playlist.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (this.playlist != null)
        mode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        mode = this.audioService.getShuffleMode();
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Follows the same pattern as setPlaylistMode, with the service first, then the playlist, then
   * the REPEAT_MODE preference. mode must not be null, because its name is stored.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", 0);
    if (prefs != null) {
      SharedPreferences.Editor edit;
      if ((edit = prefs.edit()) != null) {
        edit.putString("REPEAT_MODE", mode.name());
        edit.commit();
      }
    }
    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  /**
   * Reuses one Toast, so quick changes replace the shown text rather than creating a new toast for
   * each.
   */
  private void showToast(String text)
  {
    if ((text != null) && (text.length() > 0)) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by its which argument; back or an
   * outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Before API 23 the setting permission is granted at install, so true is returned; from API 23
   * on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * True when no TelephonyManager is available or its phone type is not 0 (PHONE_TYPE_NONE). A
   * device that reports no phone radio therefore gets false, which hides the ringtone entry.
   */
  private boolean hasTelephony() {
    TelephonyManager tm;
    return ((tm = (TelephonyManager)getSystemService("phone")) == null) || (tm.getPhoneType() != 0);
  }

  /**
   * Stores the request, then on OK opens the system write-settings screen for this package with
   * request code 50, and onActivityResult continues from there. Any other button or a cancel
   * clears the request.
   */
  private void requestWriteSettingsPermission(int requestCode, final int type) {
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = type;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
          Radio27353.this.startActivityForResult(intent, 50);
          break;
        case -2:
        default:
          Radio27353.this.pendingRequestCode = -1;
          Radio27353.this.pendingRequestType = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener() {
      public final void onCancel(DialogInterface dialog) {
        Radio27353.this.pendingRequestCode = -1;
        Radio27353.this.pendingRequestType = -1;
      }
    });
  }

  /**
   * Completes a storage permission request: when the first result is granted (0), setAsSound runs
   * with the stored position and the type for the code. The pending values are cleared in every
   * case, including codes that go to super.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingRequestType, 1);
      }
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingRequestType, 2);
      }
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(this.pendingRequestType, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestCode = -1;
    this.pendingRequestType = -1;
  }

  /**
   * Code 50 returns from the write-settings screen. If the permission is now held and a request is
   * pending, the storage check runs next; otherwise the request is dropped. Every code is also
   * passed to super.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((this.pendingRequestCode != -1) && (this.pendingRequestType != -1))
          checkPermissionAndSet(this.pendingRequestCode, this.pendingRequestType);
      }
      else {
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The item id is the list position set in onCreateTrackMenu, and the group picks the action.
   * Groups 1 to 3 run the permission chain, 4 shares, 6 opens info, 11 and 12 download, 13 cancels
   * a download, 14 and 15 play, 16 and 17 pause or stop the current track, 18 resets it and 19
   * deletes its cached file. An id of -1 or an unknown group goes to super.
   */
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    int pos = item.getItemId();
    if (pos != -1) {
      switch (item.getGroupId()) {
      // The same flag that adds the menu entry guards the action here; true is returned either
      // way, so the event is consumed.
      case 1:
        if (this.ringtoneAllowed) {
          if (canWriteSettings())
            checkPermissionAndSet(1, pos);
          else {
            requestWriteSettingsPermission(1, pos);
          }
        }
        result = true;
        break;
      case 2:
        if (this.notificationAllowed) {
          if (canWriteSettings())
            checkPermissionAndSet(2, pos);
          else {
            requestWriteSettingsPermission(2, pos);
          }
        }
        result = true;
        break;
      case 3:
        if (this.alarmAllowed) {
          if (canWriteSettings())
            checkPermissionAndSet(3, pos);
          else {
            requestWriteSettingsPermission(3, pos);
          }
        }
        result = true;
        break;
      // Shares plain text through ACTION_SEND, falling back to the app name when the built text is
      // empty.
      case 4:
        if (this.shareAllowed) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem item2;
            if ((item2 = this.playlist.getItem(pos)) != null) {
              String text;
              if ((text = buildNowPlayingText(item2)).length() == 0) {
                text = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.accentColor) });
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        result = true;
        break;
      // Stores the item and shows progress dialog 3; onPrepareDialog then starts the fetch for it.
      case 6:
        if (this.playlist != null) {
          AudioItem item2;
          if ((item2 = this.playlist.getItem(pos)) != null) {
            item2.type.isLive();
            this.pendingTrackItem = item2;
            showDialog(3);
          }
        }
        result = true;
        break;
      // Only downloadable, non-live items are sent. With the cache service bound it is called
      // directly; otherwise an intent with AUTOPLAY true starts AudioCacheService.
      case 11:
        if (this.playlist != null) {
          AudioItem item2;
          if ((item2 = this.playlist.getItem(pos)) != null) {
            if ((item2.isDownloadable()) && (!item2.type.isLive())) {
              if (this.cacheService != null) {
                this.cacheService.download(item2.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", item2.uri);
                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
            }
          }
        }
        result = true;
        break;
      case 12:
        if (this.playlist != null) {
          AudioItem item2;
          if ((item2 = this.playlist.getItem(pos)) != null) {
            if ((item2.isDownloadable()) && (!item2.type.isLive())) {
              if (this.cacheService != null) {
                this.cacheService.download(item2.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", item2.uri);
                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        result = true;
        break;
      case 13:
        if ((this.playlist != null) && (this.cacheService != null)) {
          AudioItem item2;
          if ((item2 = this.playlist.getItem(pos)) != null) {
            this.cacheService.cancelDownload(item2.uri);
          }
        }
        result = true;
        break;
      case 14:
        playTrackAt(pos);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        result = true;
        break;
      case 15:
        playTrackAt(pos);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        result = true;
        break;
      // Acts only when the position is the current index of the playlist the service is playing,
      // so pausing or stopping any other row does nothing.
      case 16:
      case 17:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean isThisCurrent = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos));
          if (isThisCurrent) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            if (item.getGroupId() == 16) {
              Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(intent);
            } else {
              Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(intent);
            }
          }
        }

        result = true;
        break;
      // For the service's current track the player is reset and the list redrawn, and cache
      // progress is zeroed if the cache service is bound. For any other row, progress is zeroed
      // and the list redrawn only when the cache service is bound.
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean isThisCurrent = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(pos));
          boolean removeFile = false;
          if (isThisCurrent) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.reset();
            if (this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getUri(pos), 0);
            }

            removeFile = true;
          }
          else if (this.cacheService != null) {
            this.cacheService.setProgress(this.playlist.getUri(pos), 0);
            removeFile = true;
          }

          if (removeFile) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        result = true;
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem item2;
          if ((item2 = this.playlist.getItem(pos)) != null) {
            if (this.cacheService != null) {
              this.cacheService.deleteCachedFile(item2.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", item2.uri);
              startService(intent);
            }
          }
        }
        result = true;
        break;
      default:
        result = super.onContextItemSelected(item);
      }
    }
    else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * False for a null URI or one equal to lastBadHtml; the metadata fetch for a live item runs only
   * when this is true.
   */
  private boolean hasNewHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }

  /**
   * Called from the task callbacks and the error paths. It clears the task and pending item at
   * once, then posts the UI work to handler, which removes dialog 3, fills the fields and shows
   * dialog 2. With ShoutcastInfo, the song title goes below the item title after a blank line, and
   * a status block lists online state, listeners, peak, maximum and bitrate. For example, station
   * Radio X playing Tune gives Radio X, two line separators, then Tune.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    this.trackInfoTask = null;

    this.pendingTrackItem = null;

    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        public final void run() {
          Radio27353.this.removeDialog(3);
          String sep = System.getProperty("line.separator");
          String shoutcastStatus = "";
          // ShoutcastInfo.empty() marks a failed or skipped fetch and is compared by reference, so
          // such results show only the item title.
          if ((info != null) && (info != ShoutcastInfo.empty())) {
            if (info.getSongTitle().length() > 0) {
              Radio27353.this.trackInfoTitle = (item.title + sep + sep + info.getSongTitle());
            }
            else {
              Radio27353.this.trackInfoTitle = item.title;
            }
            shoutcastStatus = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + sep + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }) + sep + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }) + sep + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
          }
          else
          {
            Radio27353.this.trackInfoTitle = item.title;
          }
          Radio27353.this.trackInfoShoutcast = shoutcastStatus;
          // Artist, album and year come from the tags read for this item, else they are cleared so
          // that values from an earlier track do not show in this dialog.
          Radio27353.this.trackInfoArtist = (trackInfoTags != null ? trackInfoTags.artist : "");
          Radio27353.this.trackInfoAlbum = (trackInfoTags != null ? trackInfoTags.album : "");
          Radio27353.this.trackInfoYear = (trackInfoTags != null ? trackInfoTags.year : "");
          Radio27353.this.trackInfoTags = null;

          Radio27353.this.trackInfoDescription = item.description;

          // New info starts scrolled to the top, while a restored dialog keeps the offset saved
          // with the instance state.
          Radio27353.this.trackInfoScrollY = 0;
          Radio27353.this.showingTrackInfo = true;
          Radio27353.this.showDialog(2);

          Radio27353.this.hasNewHtml(item.uri);
        }
      });
  }

  /**
   * Shows share as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) or removes it. The
   * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
   * requested earlier starts now that the item exists. The superclass overload receives the
   * inflater and the menu.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareMenuVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(2);
        if (menuItem != null) {
          menuItem.setShowAsAction(2);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressPending) {
        startRefreshAnimation();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The shuffle items leave handled false, so after changing the mode the item still goes to the
   * superclass. The repeat items count as handled only when a playlist exists. Refresh saves the
   * list position and expands the playlist again from its resources.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch (item.getItemId()) {
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        Intent intent;
        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
      handled = true;
      break;
    // Prefers the service's now-playing text, skipped when it equals the no-track string, followed
    // by the item URI for remote items. Without a service track it uses the playlist's current
    // item, and empty text falls back to the app name. For example, now playing Tune from a remote
    // item gives listening_to(Tune), a space and the URI.
    case R.id.share:
      String text = "";
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { trackTitle });
        }

        AudioItem item2;
        if (((item2 = this.audioService.getCurrentItem()) != null) && (item2.isRemote())) {
          if (text.length() > 0) text = text + " ";
          text = text + item2.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }

      if (text.length() == 0) {
        text = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.accentColor) });
      }

      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);
      startActivity(intent);
      handled = true;
      break;
    case R.id.refresh:
      savePreferences();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  /**
   * The time view is looked up on first use and cached; without one, the call does nothing.
   */
  private void setTimeText(String timeStr) {
    if (this.timeCurrentView == null) {
      this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(timeStr);
  }

  /**
   * Adds artist, album and year in parentheses, each only if non-empty and joined by commas, then
   * a space and the URI for remote items, and wraps the result in listening_to. An item without a
   * title uses its URI alone, and a null item gives listening_to with empty text. For example,
   * title Song, artist A, no album and year 1999 give Song (A, 1999).
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null) {
      text = item.title;
      if ((text == null) || (text.length() <= 0)) {
        text = item.uri;
        text = (text == null) || (text.length() <= 0) ? "" : item.uri;
      }
      else {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean addArtist = (artist != null) && (artist.length() > 0);
        boolean addAlbum = (album != null) && (album.length() > 0);
        boolean addYear = (year != null) && (year.length() > 0);

        if ((addArtist) || (addAlbum) || (addYear)) {
          text = text + " (";
          if (addArtist) {
            text = text + artist;
            if (addAlbum) text = text + ", " + album;
            if (addYear) text = text + ", " + year;
          } else if (addAlbum) {
            text = text + album;
            if (addYear) text = text + ", " + year;
          } else if (addYear) {
            text = text + year;
          }
          text = text + ")";
        }

        if (item.isRemote()) {
          if (text.length() > 0) text = text + " ";
          text = text + item.uri;
        }
      }
    }

    text = getString(R.string.listening_to, new Object[] { text });

    return text;
  }

  /**
   * Cleared in onCreate; refreshList and onServiceConnected start track 0 only while it is true
   * and then clear it.
   */
  private boolean shouldAutoPlay;
  /**
   * The last title text, saved with the instance state and compared with the no-track string when
   * broadcasts decide whether to blank the title.
   */
  private String statusText;

  /**
   * The text is recorded even when no title view exists, so it can still be saved and restored.
   */
  private void setTitleText(String newText) {
    this.statusText = newText;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null)
      this.trackTitleView.setText(newText);
  }

  /**
   * Play hands the playlist to the service and starts its current index, or 0 without a playlist.
   * Prev and next use the service's rewind or skip only when it plays this playlist; otherwise
   * they move the local cursor and redraw the list, or show a toast when there is no playlist.
   * Shuffle toggles between SHUFFLE and SEQUENTIAL with a toast.
   */
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 3;

        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (this.audioService != null) {
        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
        startService(intent);
      } else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
        startService(intent);
      } else if (this.playlist != null) {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at each
      // step; with no playlist it starts from OFF.
      switch (mode) { case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  /**
   * Dialog 2 is the info dialog, and its view is kept for onPrepareDialog and onSaveInstanceState;
   * OK or cancel clear showingTrackInfo so it is not restored. Dialog 3 is an indeterminate
   * progress dialog; cancelling it cancels the running task and removes the dialog, so the next
   * request builds a fresh one. Other ids go to super.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog result = null;

    switch (id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which) {
          Radio27353.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog) {
          Radio27353.this.showingTrackInfo = false;
        }
      }).create();

      break;
    case 3:
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog) {
          if (Radio27353.this.trackInfoTask != null) {
            Radio27353.this.trackInfoTask.cancel(true);
            Radio27353.this.trackInfoTask = null;
            Radio27353.this.pendingTrackItem = null;
            Radio27353.this.removeDialog(3);
          }
        }
      });
      result = dialog;

      break;
    default:
      result = super.onCreateDialog(id);
    }

    return result;
  }

  /**
   * Runs each time a managed dialog is shown, including after recreation. For dialog 2 it copies
   * the stored fields into the view; for dialog 3 it starts the fetch for pendingTrackItem.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      if (this.showingTrackInfo) {
        TextView textView;

        if (this.trackInfoView != null) {
          if ((textView = (TextView)this.trackInfoView.findViewById(R.id.title_text)) != null) {
            if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
              textView.setText(this.trackInfoTitle);
            } else {
              String title = getString(R.string.track_has_no_title);
              textView.setText(title);
            }
          }

          // Each optional row has a heading, a divider and a text. All three are shown for
          // non-empty text and set GONE otherwise, so empty rows take no space, and the same
          // pattern repeats for album, year, stream status and description.
          View heading = this.trackInfoView.findViewById(R.id.artist_heading);
          View line = this.trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
          if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
            if (heading != null) heading.setVisibility(0);
            if (line != null) line.setVisibility(0);
            if (textView != null) {
              textView.setText(this.trackInfoArtist);
              textView.setVisibility(0);
            }
          } else {
            if (heading != null) heading.setVisibility(8);
            if (line != null) line.setVisibility(8);
            if (textView != null) textView.setVisibility(8);
          }

          View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
          View line2 = this.trackInfoView.findViewById(R.id.album_line);
          TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
          if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
            if (heading2 != null) heading2.setVisibility(0);
            if (line2 != null) line2.setVisibility(0);
            if (textView2 != null) {
              textView2.setText(this.trackInfoAlbum);
              textView2.setVisibility(0);
            }
          } else {
            if (heading2 != null) heading2.setVisibility(8);
            if (line2 != null) line2.setVisibility(8);
            if (textView2 != null) textView2.setVisibility(8);
          }

          View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
          View line3 = this.trackInfoView.findViewById(R.id.year_line);
          TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
          if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
            if (heading3 != null) heading3.setVisibility(0);
            if (line3 != null) line3.setVisibility(0);
            if (textView3 != null) {
              textView3.setText(this.trackInfoYear);
              textView3.setVisibility(0);
            }
          } else {
            if (heading3 != null) heading3.setVisibility(8);
            if (line3 != null) line3.setVisibility(8);
            if (textView3 != null) textView3.setVisibility(8);
          }

          View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
          View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
          TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
          if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
            if (heading4 != null) heading4.setVisibility(0);
            if (line4 != null) line4.setVisibility(0);
            if (textView4 != null) {
              textView4.setText(this.trackInfoShoutcast);
              textView4.setVisibility(0);
            }
          } else {
            if (heading4 != null) heading4.setVisibility(8);
            if (line4 != null) line4.setVisibility(8);
            if (textView4 != null) textView4.setVisibility(8);
          }

          View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
          View line5 = this.trackInfoView.findViewById(R.id.description_line);
          TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
          if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
            if (heading5 != null) heading5.setVisibility(0);
            if (line5 != null) line5.setVisibility(0);
            if (textView5 != null) {
              textView5.setText(this.trackInfoDescription);
              textView5.setVisibility(0);
              // Posting the scroll defers it until after the layout pass that measures the new
              // text.
              final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
                scrollView.post(new Runnable()
                {
                  public void run() {
                    scrollView.scrollTo(0, Radio27353.this.trackInfoScrollY);
                  }
                });
            }
          }
          else {
            if (heading5 != null) heading5.setVisibility(8);
            if (line5 != null) line5.setVisibility(8);
            if (textView5 != null) textView5.setVisibility(8);
          }
        }
      }
    } else if (id == 3)
    {
      // Live items query the stream with ShoutcastInfoTask unless the URI is the stored bad one,
      // in which case the dialog opens at once with no stream status. Other items read their tags,
      // assets through AssetInfoTask on a file descriptor and everything else through
      // RemoteTrackInfoTask. Both tag tasks store the result in trackInfoTags before calling
      // showTrackInfo.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        if (item.type.isLive()) {
          if (hasNewHtml(item.uri)) {
            this.pendingTrackItem = item;
            ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
            {
              public void onResult(ShoutcastInfo info) {
                showTrackInfo(item, info);
              }

              // On error the dialog still opens, showing only the item's own fields.
              public void onError(String html, int code) {
                showTrackInfo(item, ShoutcastInfo.empty());
              }
            };
            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
            this.trackInfoTask = task;
            task.execute(new String[] { item.uri });
          } else {
            showTrackInfo(item, ShoutcastInfo.empty());
          }
        } else {
          this.pendingTrackItem = item;
          TrackInfoCallback listener = new TrackInfoCallback()
          {
            public void onTrackInfo(TrackInfo info) {
              trackInfoTags = info;
              showTrackInfo(item, null);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            this.trackInfoTask = task;
            try {
              // Asset paths are relative to the playlist folder when one is set; for example,
              // folder audio and uri a.mp3 open audio/a.mp3.
              String itemUri = item.uri;
              String path = this.playlist != null ? this.playlist.folder : null;
              if ((path != null) && (!"".equals(path))) {
                itemUri = path + "/" + itemUri;
              }
              AssetFileDescriptor fd = getAssets().openFd(itemUri);
              task.execute(new AssetFileDescriptor[] { fd });
            } catch (IOException e) {
              e.printStackTrace();
              this.trackInfoTask = null;
              this.pendingTrackItem = null;
              if (this.handler != null)
                this.handler.post(new Runnable() {
                  public void run() {
                    showTrackInfo(item, ShoutcastInfo.empty());
                  }
                });
            }
          }
          else
          {
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            this.trackInfoTask = task;
            task.execute(new String[] { item.uri });
          }
        }
      } else if (this.handler != null)
        this.handler.post(new Runnable() {
          public void run() {
            Radio27353.this.removeDialog(3);
          }
        });
    }
  }

  /**
   * Saves the list position each time the screen loses focus and resets the flag that
   * onRetainCustomNonConfigurationInstance sets.
   */
  protected void onPause()
  {
    super.onPause();
    savePreferences();
    this.retainingInstance = false;
  }

  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Re-syncs an expandable playlist on return to a stopped screen: an EXPANDED status runs
   * expansion again and a SAVED status reloads the file, while other statuses leave it unchanged.
   * Ads are refreshed in the same case.
   */
  protected void onRestart()
  {
    super.onRestart();

    if (this.playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio27353_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  /**
   * Binds to AudioService once, since serviceBinding blocks a second request while one is pending;
   * flag 1 (BIND_AUTO_CREATE) creates the service if needed. Each of the three receivers is
   * registered only if not already present, and then the bar is refreshed.
   */
  protected void onStart()
  {
    super.onStart();

    this.playerType = PodcastPreferences.getPlayMode(this);

    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
      bindService(intent, this.serviceConnection, 1);
    }

    if (this.audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        registerReceiver(this.audioReceiver, filter);
      }
    }

    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, filter);
      }
    }

    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, filter);
      }
    }

    updateNowPlaying();
  }

  /**
   * Mirrors onStart: it saves an expandable playlist unless a save is already running, cancels the
   * cache task, unbinds and unregisters each receiver, nulling it so onStart registers it again.
   * The cached title view and seek bar are dropped, and the spinner is stopped.
   */
  protected void onStop()
  {
    super.onStop();

    if ((this.playlistExpandable) && (!Radio27353_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }

    if (this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if (this.serviceBound) {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if (this.audioReceiver != null) {
      unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    if (this.ringtoneReceiver != null) {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }

    if (this.playlistReceiver != null) {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * mark.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Stores everything onCreate restores. The info scroll offset is read from the live view only
   * while the dialog shows; otherwise the key is absent and onCreate's default of 0 applies. The
   * pending item is stored only while a fetch is running.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo) {
      View view;
      if (this.trackInfoView != null) {
        view = this.trackInfoView.findViewById(R.id.scrollview);
        if (view != null) {
          this.trackInfoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      // Playlist.prepare() runs before the comparison. When the service already holds this activity's
      // playlist, the index search below is skipped and only the player state is copied.
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // When the service's index is -1 or points at a different item than the one actually
          // playing, the playing item is looked up in the new playlist, first as an item and then
          // by URI. For example, a playing URI that moved from row 3 to row 5 sets index 5. If it
          // is not found, the new playlist's cursor stays as it was.
          int currentIndex = servicePlaylist.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()))) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            currentIndex = -1;
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);

              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOf(currentItem.uri);
              }
            }
          }
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }

        // The service's playback state is copied onto the new playlist whenever the service
        // already held a playlist.
        newPlaylist.playbackState = this.audioService.getState();
      }

      // The service ends up with the new playlist unless the early return above kept a different
      // playlist in it.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    // Takes the service from the binder, marks it bound and refreshes the bar; a paused service
    // playing this playlist restarts the blink. The playlists are then reconciled: an empty or
    // missing service playlist is replaced by this activity's, and when both are the same playlist
    // the activity adopts the service's object and gives it to the adapter. A different playlist
    // in the service is left alone.
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());

      serviceBound = true;

      updateNowPlaying();

      if ((audioService != null) && (Radio27353.this.isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (Radio27353.this.blinker != null) {
          Radio27353.this.blinker.start();
        }
      }

      if ((Radio27353.this.playlist != null) && (audioService != null)) {
        Playlist pl = audioService.getPlaylist();
        if ((pl == null) || (pl.size() == 0)) {
          audioService.setPlaylist(Radio27353.this.playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (Radio27353.this.playlist.isSamePlaylist(pl)) {
          Radio27353.this.playlist = pl;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          AudioListAdapter adapter = (AudioListAdapter)Radio27353.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(pl);
          }
        }

        // A pending auto-play starts track 0 once the service is known, then clears the flag.
        if (Radio27353.this.shouldAutoPlay) {
          Radio27353.this.playTrackAt(0);
          Radio27353.this.shouldAutoPlay = false;
        }
      }
    }

    // Only the bound flag changes; audioService keeps its last reference.
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Stores the cache service and queues Radio27353_cache.dat on it as soon as it connects.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());
      cacheBound = true;
      cacheService.queueFile("Radio27353_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      playlistTask = null;
    }
  };

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      // Ringtone results are not shown on this screen.
    }
  }

  /**
   * LOADED and EXPANDED both replace the playlist with the manager's current one, carry over the
   * old repeat and shuffle modes, sync the service and redraw. LOADED also saves the playlist and
   * resumes the blink for a paused service, while EXPANDED stops the spinner. NOT_LOADED starts an
   * expansion, an ERROR with status ERROR_EXPANDING stops the spinner, and SAVED is ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service exists and either has no
        // playlist or holds the same playlist as the old one. A null service gives false, a
        // service playing another playlist gives false, and a service with no playlist gives true,
        // so the new playlist is then handed to it below.
        boolean matchesPlaylist = (audioService == null) ? false : (audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;

        Playlist.RepeatMode repeatMode = Radio27353.this.playlist != null ? Radio27353.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio27353.this.getPlaylistMode();

        Playlist newPlaylist = Radio27353_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Radio27353.this.playlist = newPlaylist;
          Radio27353.this.playlist.repeatMode = repeatMode;
          Radio27353.this.playlist.shuffleMode = shuffleMode;

          Radio27353.this.syncServicePlaylist(Radio27353.this.playlist);

          Radio27353.this.refreshList();

          Radio27353.this.savePlaylist();

          if (matchesPlaylist) {
            audioService.setPlaylist(Radio27353.this.playlist);
            audioService.playerType = 3;
          }

          Radio27353.this.updateNowPlaying();

          if ((audioService != null) && (Radio27353.this.isPlayingPlaylist())) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (Radio27353.this.blinker != null) {
                Radio27353.this.blinker.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio27353.this.expandPlaylist();
      } else if ("com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean matchesPlaylist = (audioService == null) ? false : (audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true;

        Playlist.RepeatMode repeatMode = Radio27353.this.playlist != null ? Radio27353.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio27353.this.getPlaylistMode();

        Playlist newPlaylist = Radio27353_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Radio27353.this.playlist = newPlaylist;
          Radio27353.this.playlist.repeatMode = repeatMode;
          Radio27353.this.playlist.shuffleMode = shuffleMode;

          Radio27353.this.syncServicePlaylist(Radio27353.this.playlist);

          Radio27353.this.refreshList();

          if (matchesPlaylist) {
            audioService.setPlaylist(Radio27353.this.playlist);
            audioService.playerType = 3;
          }
        }

        Radio27353.this.stopRefreshAnimation();
      } else if (!"com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev137436.app214243.Radio27353.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // statusText must name a PlaylistStatus constant, since valueOf throws
          // IllegalArgumentException for any other name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
          case ERROR_EXPANDING:
            Radio27353.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Updates the control bar from AudioService broadcasts, but only while the service plays this
   * activity's playlist; all other broadcasts are dropped at the top.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio27353.this.isPlayingPlaylist()) {
        return;
      }

      if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
        String statusStr = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);

        // statusStr must name an AudioService.PlaybackState, since valueOf throws on null or
        // unknown names. Preparing resets the clock and shows pause, Playing refreshes the bar and
        // stops the blink, and Paused shows play and starts the blink. Stopped resets the seek bar
        // and clock and clears the title unless it already holds the no-track text. The list is
        // redrawn for every state.
        switch (AudioService.PlaybackState.valueOf(statusStr)) {
        case Preparing:
          if (Radio27353.this.audioService != null) {
            Radio27353.this.setTitleText(Radio27353.this.audioService.getNowPlayingText());
          }

          updatePlayPauseButtons(true);

          if ((Radio27353.this.blinker != null) && (Radio27353.this.timeCurrentView != null)) {
            Radio27353.this.blinker.stop();
            Radio27353.this.timeCurrentView.setVisibility(0);
          }
          if (Radio27353.this.seekBar != null) {
            Radio27353.this.seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Playing:
          updateNowPlaying();

          updatePlayPauseButtons(true);

          if ((Radio27353.this.blinker != null) && (Radio27353.this.timeCurrentView != null)) {
            Radio27353.this.blinker.stop();
            Radio27353.this.timeCurrentView.setVisibility(0);
          }
          break;
        case Paused:
          updatePlayPauseButtons(false);
          if (Radio27353.this.blinker != null) {
            Radio27353.this.blinker.start();
          }

          break;
        case Stopped:
          // The seek bar is looked up lazily only here, and onStop drops it again.
          if (Radio27353.this.seekBar == null) {
            Radio27353.this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
          }
          if (Radio27353.this.seekBar != null) {
            Radio27353.this.seekBar.setProgress(0);
          }
          setTimeText("0:00");

          updatePlayPauseButtons(false);
          if ((Radio27353.this.blinker != null) && (Radio27353.this.timeCurrentView != null)) {
            Radio27353.this.blinker.stop();
            Radio27353.this.timeCurrentView.setVisibility(0);
          }

          if ((Radio27353.this.statusText != null) && 
            (!Radio27353.this.statusText.equals(Radio27353.this.getString(R.string.no_track)))) {
            Radio27353.this.setTitleText("");
          }
          break;
        default:
          break;
        }

        RecyclerView.Adapter adapter = Radio27353.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio27353.this.seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
          Radio27353.this.seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Missing or empty text becomes the no-track string. Real text is blanked when the service
        // is stopped and the title is set to something other than the no-track string.
        String trackTitle = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
        if ((trackTitle != null) && (trackTitle.length() != 0)) {
          if ((Radio27353.this.audioService != null) && (Radio27353.this.audioService.getState() == AudioService.PlaybackState.Stopped)
            && (Radio27353.this.statusText != null)
            && (!Radio27353.this.statusText.equals(Radio27353.this.getString(R.string.no_track))))
          {
            trackTitle = "";
          }
        }
        else
        {
          trackTitle = Radio27353.this.getString(R.string.no_track); }

        Radio27353.this.setTitleText(trackTitle);
      }
      else if (!"com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
        // The error message replaces the title; a missing message leaves the title unchanged.
        String message = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
        if (message != null) {
          Radio27353.this.setTitleText(message);
        }
      }
    }
  }

  /**
   * Reconciles the cache service's entries with the playlist and the player in the background and
   * returns whether any entry changed, so onPostExecute redraws only then. It reads activity,
   * which must be set before execute. Cancellation stops the loop early and suppresses the redraw.
   */
  final class CacheStatusTask extends AsyncTask
  {
    Radio27353 activity;

    CacheStatusTask()
    {
    }

    protected final Object doInBackground(Object[] args)
    {
      boolean updated = false;

      // Without a playlist or a cache service nothing is checked, and false is returned.
      if ((this.activity.playlist == null) || (this.activity.cacheService == null)) {
        if (this.activity.playlist != null) {
          AudioCacheService cacheService = this.activity.cacheService;
        }

      }
      else
      {
        boolean keepExisting = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.autoDownload();
        if (this.activity.audioService != null)
        {
          boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service plays another list, the comparison item is AudioItem.empty(), and no
          // row takes the playing states below, since that step also requires playingPlaylist.
          AudioItem currentItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int n = this.activity.playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean sameSound = item.isSameAs(currentItem);
              if (this.activity.cacheService.contains(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // A completed entry is marked incomplete when caching is off or its file no longer
                // exists on disk; for example, a deleted file then shows as not downloaded.
                if ((cacheItem.completed) && (
                  (!keepExisting) || (this.activity.cacheService == null) || (uri == null) || (uri.length() <= 0) || (!new File(this.activity.cacheService.getPath(uri)).exists())))
                {
                  this.activity.cacheService.setCompleted(uri, false);
                  updated = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download on, QUEUED downloadable non-live items start downloading.
                // Entries still marked PLAYING or STREAMING become STOPPED unless they are the
                // current item of the playlist the service is playing.
                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.type.isLive())) {
                    this.activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                  if ((!playingPlaylist) || (!sameSound)) {
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }

              // The current item's state follows the player: STREAMING or PLAYING while it plays,
              // PAUSED while it is paused, and unchanged otherwise.
              if ((playingPlaylist) && (sameSound)) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                    updated = true;
                  } else {
                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                    updated = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without the audio service, only the check for completed files runs.
          int n = this.activity.playlist.size();
          for (int i = 0; (i < n) && (!isCancelled()); i++) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.cacheService.contains(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if ((cacheItem.completed) && (
                  (!keepExisting) || (this.activity.cacheService == null) || (uri == null) || (uri.length() <= 0) || (!new File(this.activity.cacheService.getPath(uri)).exists())))
                {
                  this.activity.cacheService.setCompleted(uri, false);
                  updated = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(updated);
    }

    protected final void onCancelled()
    {
    }

    /**
     * The list is redrawn only for an uncancelled pass that changed at least one entry.
     */
    protected final void onPostExecute(Object args) {
      Boolean updated = (Boolean)args;
      if ((!isCancelled()) && (updated.booleanValue()) && 
        (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
