/*
 * An Android activity that lists a fixed set of radio tracks and drives a separately running
 * AudioService for playback. The playlist is either built straight from resource arrays or, when
 * those arrays mark it as expandable, loaded or expanded by Radio27340_PlaylistManager, which
 * answers through broadcasts to PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so the
 * broadcast handlers only run while the screen is visible. Context-menu actions on rows lead to
 * ringtone setting (with pendingType/pendingPosition carried through permission and settings
 * screens), sharing, cache operations and a two-dialog track info lookup.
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
 * Acts as its own click, row-click and row-menu listener: the AudioListAdapter created in
 * refreshPlaylistView receives this activity three times and calls back onTrackClick and
 * onCreateTrackMenu with the row position.
 */
public class Radio27340
extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
  //
  // Private constants.
  //

  private static final String PLAYLIST_FILENAME = "Radio27340_playlist.json";
  /**
   * Used as the builder name both when building from resources in onCreate and when preparing the
   * shell for expansion in expandPlaylist, so both paths name the playlist the same way.
   */
  private static final String PLAYLIST_NAME = "Radio27340/radio_playlist_214243_137436_27340";
  
  //
  // Class fields.
  //

  private static boolean initialized = true;
  /**
   * Shared by every instance of this activity; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker appInfo = new MivorioActivity.ParentChecker();

	//
	// Private class.
	//

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // This check also returns early while audioService is still null, for example before the
      // binding in onStart has completed.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws if the extra is missing or is not a constant name, so the service
        // must always send a PlaybackState name.
        AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(stateString);
        switch (audioServiceState) {
          // Preparing resets the progress to 0:00 and shows the pause button at once, before any
          // position broadcast arrives.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true); // Preparing means playing is imminent.
            // Stopping the blinker can leave the time view in its invisible phase, so visibility
            // is forced back on after each stop.
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Playing refreshes title and time from the service; updatePlaybackUi also schedules
          // progressUpdater for the one-second ticks.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused starts the blinker so the time display flashes until playback resumes or stops.
          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;
          // onStop sets seekBar to null, so it is looked up again here before being reset.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (progressBlinker != null && currentTimeView != null) {
              progressBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is cleared only when it isn't already the no_track text, so that
            // placeholder stays in place once shown.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Rows are rebound after every state change so the list reflects the new playback state;
        // recyclerView is assumed non-null because onCreate assigns it before any receiver is
        // registered.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0, so a broadcast without it shows 0:00; the time text is
        // updated whether or not the seek bar exists.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // A missing or empty text shows the no_track placeholder. If the service is stopped and
        // the placeholder is not showing, the title is cleared instead, matching what the Stopped
        // branch above does.
        String text = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
        // An error message replaces the track title; a broadcast without a message leaves the
        // title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  
  /**
   * Background pass that brings the cache service's entries for this playlist in line with files
   * on disk and with the audio service's playback state. It reads the playlist and services
   * through its activity field, which must be set before execute, and reports whether any entry
   * changed so onPostExecute refreshes the list only when needed.
   */
  final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
    //
    // Constructor fields.
    //

    Radio27340 activity;

    //
    // Protected implementation.
    //

    @Override
    protected final Boolean doInBackground(Void... params) {
      // Stays false when there is no playlist or no bound cache service, in which case nothing is
      // touched.
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean useExpiringCache = CacheSettings.isCacheEnabled();
        boolean downloadQueuedFiles = CacheSettings.autoDownload();
        if (activity.audioService != null) {
          // When the service is playing a different playlist, AudioItem.empty() stands in for the
          // service's current item in the isSameAs comparison below.
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // isCancelled is checked before each item, so cancel(true) from onStop ends the loop
          // between items.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isPlaying = item.isSameAs(currentItem);
            if (activity.audioCacheService.contains(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // A completed entry is reset unless the expiring cache is enabled and its file still
              // exists. For example, cache on and file deleted gives a reset; cache off gives a
              // reset even when the file is present.
              if (cacheItem.completed && !(useExpiringCache && activity.cachedFileExists(uri))) {
                activity.audioCacheService.setCompleted(uri, false);
                changed = true;
              }
              CacheItem.CacheState state = cacheItem.state;
              // Queued entries are downloaded only when auto-download is on and the item is
              // downloadable and not a live stream.
              if (downloadQueuedFiles && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLive()) {
                  activity.audioCacheService.download(item.uri, false, false);
                }
              } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlaying)) {
                // An entry still marked PLAYING or STREAMING is set to STOPPED when its item is
                // not the service's current track, for instance after playback moved to another
                // row.
                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }
            // The current item's state is copied from the service: STREAMING or PLAYING while it
            // plays, PAUSED when paused, and left unchanged when stopped. This runs even if the
            // cache has no entry for that uri.
            if (samePlaylist && isPlaying) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  changed = true;
                } else {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  changed = true;
                }
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without an audio service only the completed-file check runs; playback states are left
          // as they are.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (activity.audioCacheService.contains(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              if (cacheItem.completed && !(useExpiringCache && activity.cachedFileExists(uri))) {
                activity.audioCacheService.setCompleted(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      // The result is boxed for AsyncTask's Boolean type.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread; the adapter is refreshed only when the task was not cancelled and at
     * least one entry changed.
     */
    @Override
    protected final void onPostExecute(Boolean changed) {
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  //
  // Private fields.
  //

  private AudioService audioService;
  /**
   * Created and registered in onStart and unregistered and set to null in onStop, so a null value
   * means not currently registered.
   */
  private AudioServiceReceiver audioServiceReceiver; 
  /**
   * Set in cacheServiceConnection's callbacks; audioCacheService is used directly where it is
   * non-null, otherwise cache actions are sent as service intents.
   */
  private boolean cacheServiceBound; 
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheStatusTask cacheStatusTask;
  
  /**
   * The inflated body of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
   * read its scroll offset.
   */
  private View trackInfoView; 
  /**
   * Scroll offset of the description area; captured in onSaveInstanceState, restored in onCreate,
   * and set to 0 for every new lookup result.
   */
  int trackInfoScrollY; 
  /**
   * These strings are what dialog 2 shows; a null or empty value hides that field's heading,
   * divider and text in onPrepareDialog.
   */
  String trackInfoTitle; 
  String trackInfoAlbum; 
  String trackInfoArtist; 
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription; 
  /**
   * The item whose info is being looked up. It is non-null only while a lookup is pending, is
   * saved with the instance state, and onCreate treats a restored value as info in progress.
   */
  AudioItem trackInfoItem;
  /**
   * The running lookup, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  Cancelable trackInfoTask; 
  // Uri of the last live stream whose track info could not be loaded.
  volatile String lastBadHtml; 

  /**
   * True when the resource arrays say the playlist must be expanded by the playlist manager. This
   * decides between loading and building in onCreate, whether onStop saves, and whether onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is started once both the playlist and the service are available,
   * either in onServiceConnected or in refreshPlaylistView, and then cleared.
   */
  private boolean pendingAutoStart; // Deferred auto start.
  /**
   * Set when the framework retains state for a configuration change and reset in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
   * removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh animation was requested before the menu existed; onCreateOptionsMenu
   * starts it then. It is saved with the instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and saved with the instance state.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * Replaced by the service's own instance when both describe the same playlist, and by the
   * manager's list on load or expand, so that index and state are shared with the service.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheListenerHolder playlistLoader;
  /**
   * Last toolbar swatch colour, applied to the playback controls' background.
   */
  private int toolbarColor;
  
  // Views.
  private SeekBar seekBar;
  /**
   * These views are cached lazily and looked up with findViewById whenever the field is null;
   * onStop nulls trackTitleView and seekBar so they are found again after a restart.
   */
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  
  /**
   * Resolved once from AppInfo in onCreate when still -1, then used for the app name in share
   * messages.
   */
  int accentColor = -1; // Set to valid value in onCreate.
  
  /**
   * -1 means no request is pending. Both values are set before the write-settings or
   * storage-permission flow starts and are cleared when that flow ends in any way.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;
  /**
   * Last text passed to setTrackTitle, kept even when no view exists; it is saved in the instance
   * state and compared with the no_track text by the receivers.
   */
  private String statusText;
  /**
   * Overwritten from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast is reused by showToast so a quick series of mode changes replaces the message
   * instead of queueing several.
   */
  private Toast toast = null;
  
  // Themed.
  
  private int textColor = -536870913;
  /**
   * Both colours are replaced by applyThemeColor, which onCreate calls with -1 and
   * onToolbarSwatchReady calls with the swatch's text colour.
   */
  private int resolvedColor = -536870913;
  
  /**
   * bindRequested stops onStart from calling bindService a second time while a bind is pending;
   * onStop resets both flags after unbinding.
   */
  private boolean audioServiceBound = false;
  private boolean bindRequested = false;
  
  // Feature-specific enable / disable flags.
  
  private boolean ringtoneEnabled = false;
  /**
   * These flags gate both the context-menu entries that onCreateTrackMenu adds and the matching
   * cases in onContextItemSelected.
   */
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareTrackEnabled = false;
  
  /**
   * When true, the share action stays in the toolbar; otherwise onCreateOptionsMenu removes it.
   */
  private boolean showShareAction = false;
  
  /**
   * Flipped on each blinker run to alternate the time view between visible and invisible.
   */
  private boolean blinkOn = false;

  /**
   * Constructed with the activity on the main thread, so runnables posted from lookup callbacks
   * run on the UI thread where dialogs may be changed.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate, or -1 when no window manager or display is available.
   */
  private int displayRotation = -1;

  /**
   * Binding callbacks for the audio service; a connection triggers a UI refresh and reconciles the
   * service's playlist with this activity's one.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    /**
     * Called when connection to the service has been established, with
     * the <code>IBinder</code> returned by the service's <code>onBind()</code> method.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder hands back the service through serviceRef, and the resulting audioService can
      // still be null; every later use checks for that.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      audioServiceBound = true;

      updatePlaybackUi();
      // A pause that happened before this activity was listening sent no Paused broadcast to it,
      // so the blinker is started here when the service is already paused on this playlist.
      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (progressBlinker != null) {
            progressBlinker.start();
          }
        }
      }
      // An empty service playlist gets this list, with auto play off; a service already holding
      // the same playlist keeps its instance, which this activity and its adapter adopt.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          // Use the service's playlist.
          playlist = servicePlaylist;
          // Anything else, meaning the service is playing another playlist, is left untouched.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A deferred auto start plays the first track only now, because playTrack needs both the
        // playlist and the service.
        if (pendingAutoStart) {
          playTrack(0);
          pendingAutoStart = false;
        }
      }
    }
    
    /**
     * Called when a connection to the Service has been lost.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the last audioService reference is kept until onDestroy.
      audioServiceBound = false;
    }
  };
  
  /**
   * Binding callbacks for the cache service; on connect it keeps the service and queues the
   * Radio27340_cache.dat file with it.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    /**
     * Called when connection to the service has been established, with
     * the <code>IBinder</code> returned by the service's <code>onBind()</code> method.
     */
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Unlike the audio connection, this assumes serviceRef yields a service, because queueFile
      // is called on the result without a null check.
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.queueFile("Radio27340_cache.dat");
    }
    
    /**
     * Called when a connection to the Service has been lost.
     */
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Also drops playlistLoader, so it never outlives the cache service connection.
      cacheServiceBound = false;
      playlistLoader = null;
    }
  };
  
  // Blinks the current time while playback is paused.
  private RepeatingTask progressBlinker = new RepeatingTask(new Runnable() {
    @Override
    public final void run() {
      // Each run toggles the time view, producing the flashing display while paused; the interval
      // comes from RepeatingTask, and stopping it can leave the view hidden, which callers undo.
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  
  /**
   * Refreshes the seek bar and elapsed time and reposts itself one second later as long as the
   * service reports playing, so the ticks stop by themselves when playback pauses or stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      String str;
      int pos;
      // Nothing happens and no repost is made while no service is bound.
      if (audioService != null) {
        if (seekBar != null) {
          pos = audioService.getPosition();
          // A position of -1 means the service has none, and the time shows 0:00. For example,
          // 75000 would be formatted by TimeFormatter instead.
          if (pos != -1) {
            seekBar.setProgress(pos);
            str = TimeFormatter.format(pos);
            setTimeText(str);
          } else {
            seekBar.setProgress(pos);
            str = "0:00";
            setTimeText(str);
          }
          // The seek bar is used to post the next tick when it exists, otherwise the time view.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000L);
          }
        } else {
          pos = audioService.getPosition();
          if (pos != -1) {
            str = TimeFormatter.format(pos);
            setTimeText(str);
          } else {
            str = "0:00";
            setTimeText(str);
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000L);
          }
        }
      }
    }
  };
  
	//
	// Implementation.
	//

  @Override
  protected String getActivityTitleForAnalytics() {
    // The activity title resource is reported as the analytics title.
    return getString(R.string.Radio27340_activity_title);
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
    // The parent class names come from a string-array resource rather than code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability is decided by the shared ParentChecker with the key "material".
    return appInfo.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  /**
   * Reports whether the app may change system settings, which setting a ringtone, notification
   * sound or alarm sound needs.
   */
  private boolean canWriteSettings() {
    // From API 23 this needs an explicit user grant; on older versions it is held from install, so
    // true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
    	return true;
    }
  }
  
  /**
   * Without a TelephonyManager the device is treated as a phone. Otherwise only PHONE_TYPE_NONE,
   * as on a Wi-Fi-only tablet, gives false, which hides the ringtone option and makes setMediaAs
   * refuse ringtones.
   */
  private boolean hasTelephony() {
    TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    int phoneType = telMan != null ? telMan.getPhoneType() : TelephonyManager.PHONE_TYPE_CDMA;
    return telMan == null || phoneType != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Swaps the refresh icon for an indeterminate progress view; if the menu has not been created
   * yet, the request is remembered and replayed by onCreateOptionsMenu.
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
   * Clears the flag too, so a menu created later does not restart an animation that has already
   * ended.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks the view up lazily because onStop can clear cached views and the controls come from a
   * ViewStub.
   */
  private void setTimeText(String str) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(str);
    }
  }

  /**
   * statusText is updated even when no title view is found, so saved state and the receivers'
   * comparisons see the latest text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Syncs title, elapsed time and play/pause buttons with the service, but only when it is playing
   * this playlist.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      String timeText;
      // A service without a track shows 0:00 and leaves the title as it is.
      if (audioService.hasTrack()) {
        // The title is re-read only when the cached view is null, which playTrack and onStop
        // arrange on purpose.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        
        int pos = audioService.getPosition();
        if (pos != -1) {
          timeText = TimeFormatter.format(pos);
          setTimeText(timeText);
        } else {
          timeText = "0:00";
          setTimeText(timeText);
        }
        // Starts the one-second progress ticks; progressUpdater keeps reposting itself while
        // playing.
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        timeText = "0:00";
        setTimeText(timeText);
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }
  
  /**
   * Play and pause are mutually exclusive: exactly one of them is visible once both views exist.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // Playback of another playlist counts as not playing, so this screen then offers play.
    playing = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True only with a bound service and a loaded playlist that isSamePlaylist considers equal to
   * the service's one.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService!= null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * False for a null uri and for the uri that last failed, in which case onPrepareDialog skips a
   * new network lookup for that stream.
   */
  private boolean isDifferentFromLastHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Asks SetRingtoneService to install a playlist item as ringtone, notification or alarm sound;
   * type is a RingtoneManager constant, and each refusal is reported with a toast naming the type
   * through getTypeLabel.
   */
  private void setMediaAs(int position, int type) {
    // External storage must be mounted before any other check is made.
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    } else if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(position)) {
        item = playlist.getItem(position);
      }
      if (item != null) {
        // Live streams cannot be saved as a sound.
        if (item.type.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == 1) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          // Item, folder and type travel with the intent; the service reports back with the
          // broadcasts SetRingtoneReceiver is registered for.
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
  }

  /**
   * Gives the service a freshly loaded or expanded list while keeping its current track. If the
   * service holds a different playlist, the method returns without touching the service.
   */
  private void updatePlayerPlaylist(Playlist plist) {
    // Does nothing without a service or a list. When the service has no playlist yet, the new list
    // is set directly with no index or state copied.
    if (audioService != null && plist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service's list differs in content but is the same playlist, the current index
        // is carried over.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(plist)) {
            return;
          }
          // The service's own index is used when it still points at the service's current item;
          // otherwise the item is searched for in the new list.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = plist.indexOf(currentItem);
              // The search falls back to matching by uri. For example, if the service plays the
              // item at index 4 of the old list and that uri is at index 2 in the new one, the new
              // list's index becomes 2.
              if (index == -1) {
                index = plist.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's current index unchanged.
          if (plist.isValidIndex(index)) {
            plist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's playback state so saving the position records it.
        plist.playbackState = audioService.getState();
      }
      // Every path that reaches here hands the new list to the service.
      audioService.setPlaylist(plist);
      audioService.playerType = 3;
    }
  }

  /**
   * Sends the current playlist to the playlist manager for saving under PLAYLIST_FILENAME.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.action.SAVE", null,
        this, Radio27340_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The list is passed through a static slot on the manager, so it must be set before
    // startService runs the request.
    Radio27340_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the playlist manager to build the playlist from resource arrays and save it; the result
   * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both of which stop the refresh animation
   * started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio27340_PlaylistManager.class);
    // Only the playlist's shell is built here, with name, current shuffle mode, repeat off and
    // owner class; the manager fills in the tracks.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = PLAYLIST_NAME;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.className = this.getClass().getName();
    Radio27340_PlaylistManager.setCurrentPlaylist(builder.build());
    // The four array resource ids must line up index by index: files, titles, descriptions and
    // types.
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27340_track_files);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27340_track_titles);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27340_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27340_track_types);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Asks the manager to save right after expanding, which is why the PLAYLIST_EXPANDED handler
    // does not save again.
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Requests the saved playlist if it is no older than maxAgeInMillis; the manager answers with
   * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
   */
  private void loadPlaylist(long maxAgeInMillis) {
    Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.action.LOAD", null,
        this, Radio27340_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // onCreate passes 0 while track info is being shown or restored and a full day otherwise;
    // onRestart always passes a day.
    intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
    startService(intent);
  }

  /**
   * Maps RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, which are 1, 2 and 4,
   * to labels for error toasts.
   */
  private String getTypeLabel(int type) {
    switch (type) {
      case 1 :
        return getString(R.string.ringtone);
      case 2 :
        return getString(R.string.notification_sound);
      case 4 :
        return getString(R.string.alarm_sound);
    }
    // Any other value throws, so callers must pass one of those three constants.
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Shows the current playlist, restores the saved scroll row, and runs a deferred auto start when
   * one is pending.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      // The adapter is created once; later calls only swap its playlist.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27340));
      } else {
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // listIndex is the first fully visible row stored by savePosition, or 0 when nothing was
      // saved.
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(index);
        }
      }
      // The auto start needs both the playlist and the bound service; otherwise it stays pending
      // for onServiceConnected.
      if (pendingAutoStart && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Read as stopped, or paused on a different playlist: a service paused on this same
        // playlist is left alone so its position is kept.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
        pendingAutoStart = false;
      }
    }
  }

  /**
   * Plays the row at trackPosition: the index is stored on the playlist, the list is handed to the
   * service and its play action is started with that index.
   */
  private void playTrack(int trackPosition) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackPosition);
    }
    // The item is taken from the adapter, so nothing is played when no adapter exists or the
    // position has no item; the playlist index has still been updated.
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackPosition);
    }
    // Both the item and the service are needed; without a bound service only the index changes.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", trackPosition);
      this.startService(intent);
      // Clearing the cached title view makes updatePlaybackUi read the new now-playing text.
      trackTitleView = null;
      // When not yet bound, the same intent is used to bind; the UI is refreshed from
      // onServiceConnected instead.
      if (!audioServiceBound) { 
        // onServiceConnected will get called on the UI thread once the binding is established.
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE); 
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Request code 50 is the return from the write-settings screen opened by
   * requestWriteSettingsPermission.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // If the user granted the right, the saved request continues into saveToStorage; otherwise
      // it is dropped.
      case 50: // Return from settings screen.
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingPosition != -1) { 
            saveToStorage(pendingType, pendingPosition);
          }
        } else {
          pendingType = -1;
          pendingPosition = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed() { 
    super.onBackPressed(); 
  }
  
  /**
   * Handles the transport buttons and the shuffle and repeat indicators by view id.
   */
  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    // Play resumes the playlist's current index, or 0 without a playlist, after handing the list
    // to the service.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        this.getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(),
            null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // While this playlist is playing, previous is sent to the service; otherwise only the list's
      // own index moves and the rows are refreshed, with no playback started.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getRewindAction(),
            null, this, audioService.getClass()));
      } else if (playlist != null) {
        // playlist.previous changes only the local list's current index; no playback is started.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      // Same split as previous: skip goes to the service, otherwise advance only moves the local
      // index.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getSkipAction(),
            null, this, audioService.getClass()));
      } else if (playlist != null) {
        // MANUAL marks this advance as a user step rather than the end of a track.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, announcing the new mode with a toast.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode
      // counts as OFF, so the first tap selects ONE_TRACK.
      Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode) {
        case OFF :
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK :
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
   * Called by the adapter when a row is tapped.
   */
  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      this.getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds a row's context menu. Each item's group id names the action and its item id carries the
   * row position, which onContextItemSelected decodes.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    // Invalid positions get no menu entries at all.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6 is the track info entry and is added only when the row has an item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires telephony; notification, alarm and share entries depend
      // only on their flags.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Reverses the encoding from onCreateTrackMenu: the item id is the row position and the group id
   * selects the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // An item id of -1 carries no row, so it goes straight to the superclass.
    int index = item.getItemId();
    if (index != -1) {
      final int i = index;
      index = item.getGroupId();
      // Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 are download, cancel, play,
      // pause, stop, reset and delete actions.
      switch (index) {
        case 1 :
          if (ringtoneEnabled) {
            // Without the write-settings right the user is sent to the system screen first;
            // onActivityResult then resumes with the saved type and position.
            if (canWriteSettings()) {
              saveToStorage(1, i);
            } else {
              requestWriteSettingsPermission(1, i);
            }
          }
          break;
        case 2 :
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              saveToStorage(2, i);
            } else {
              requestWriteSettingsPermission(2, i);
            }
          }
          break;
        case 3 :
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              saveToStorage(3, i);
            } else {
              requestWriteSettingsPermission(3, i);
            }
          }
          break;
        // Sharing sends a plain-text message built from the row's title, artist, album, year and
        // uri.
        case 4: {
          if (!shareTrackEnabled) {
            break;
          }
          Intent intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              // buildTitleText wraps the text in the listening_to string; the length check
              // substitutes the app name when the result is empty.
              String msg = buildTitleText(audioItem);
              if (msg.length() == 0) {
            	String appTitle = AppInfo.getAppName(this, accentColor);
                msg = getString(R.string.listening_to, appTitle);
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
          if (intent != null) {
            startActivity(intent);
          }
          break;
        }
        // Group 6 records the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the actual lookup.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              audioItem.type.isLive();
              // trackInfoItem is the item onPrepareDialog reads, so it must be set before
              // showDialog.
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Download and play: called directly on the bound cache service, otherwise sent as a
        // DOWNLOAD intent with AUTOPLAY true. Live and non-downloadable items are skipped.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              // The third download argument matches the AUTOPLAY extra: true here, false for group
              // 12.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true);
              } else {
                Intent audioIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                audioIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
                startService(audioIntent);
              }
              getEventName();
              this.getActivityTitleForAnalytics();
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, false);
              } else {
                Intent audioIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                audioIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                startService(audioIntent);
              }
            }
          }
          break;
        // Cancelling a download needs a bound cache service; without one nothing happens.
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
          playTrack(i);
          getEventName();
          this.getActivityTitleForAnalytics();
          break;
        case 15:
          playTrack(i);
          getEventName();
          this.getActivityTitleForAnalytics();
          break;
        // Pause and stop only act when the row is the current track of the service's copy of this
        // playlist.
        case 16:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(),
                null, this, audioService.getClass()));
          }
          break;
        // Reset progress: the current track also resets the service, and the cached progress is
        // set to 0; the list refreshes only if something was reset.
        case 18:
          if (audioService != null && playlist != null) {
            boolean updateList = false;
            // For other rows only the cache entry is reset, and only when the cache service is
            // bound.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.reset();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(i), 0);
              }
              updateList = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(i), 0);
              updateList = true;
            }
            if (updateList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deleting a cached file goes to the bound cache service directly, otherwise through a
        // DELETE intent.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent audioIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                startService(audioIntent);
              }
            }
          }
          break;
        default:
          // Unknown groups return the superclass result straight away, bypassing handled.
          return super.onContextItemSelected(item);
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Inflates the options menu and removes share or refresh according to the flags.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is forced into the toolbar as an icon.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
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
    // The refresh item is kept and captured so the progress animation can replace it.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Replays an animation requested before the menu existed, such as an expansion started in
      // onCreate.
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handles toolbar actions; items reported as not handled fall through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.share: {
        String msg = "";
        // With a loaded track, the message is "listening to" the now-playing text (not the
        // placeholder), followed by the uri for remote items. For example, "Song A" from a remote
        // stream gives the listening_to text for "Song A", a space, then the stream uri.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The placeholder text is never shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            msg = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          // Only remote items add their uri, separated by a space when a title is already there.
          if (currentItem != null && currentItem.isRemote()) {
            if (msg.length() > 0) {
              msg += " ";
            }
            msg += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without a service track, the list's current item is described instead.
          msg = buildTitleText(playlist.getCurrentItem());
        }
        // The app name is the last fallback.
        if (msg.length() == 0) {
          msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(),
              null, this, audioService.getClass()));
        }
        handled = true;
        break;
      // The scroll row is saved first so the expanded list can scroll back to it through
      // refreshPlaylistView.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
      // The shuffle items report not handled, so the superclass also gets them.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      // Repeat items count as handled only when a playlist exists.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // The superclass is consulted only for items not handled here.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Tears down what outlives the views: a pending lookup, the blinker and the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Null out references the activity may still hold.
    if (trackInfoTask != null) {
      // Cancelling stops the lookup from posting a dialog to a destroyed activity.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    if (progressBlinker != null) progressBlinker.stop();
    // Only the reference is dropped here; unbinding already happened in onStop.
    audioService = null;
  }

  /**
   * Sets up controls and list, restores saved state, then chooses the playlist source before
   * applying volume, ads and theme.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Radio27340_activity_title);
    // The playback controls are inflated from a ViewStub; the stub is hidden if inflation returns
    // no view.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
        stub.setLayoutResource(R.layout.radio_controls);
        // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady looks
        // up later.
        stub.setInflatedId(View.NO_ID);
        View inflated = stub.inflate();
        if (inflated == null) {
            stub.setVisibility(View.GONE);
        }
    }
    
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    // recyclerView must exist in audio_main; later code dereferences it without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // accentColor starts at -1, so it is resolved on the first creation.
    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    }

    // Any saved state counts as restored, including track info and status text.
    boolean listRestored = savedInstanceState != null;
    boolean infoRestored = false;
    // The keys read here match those written in onSaveInstanceState.
    if (listRestored) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        infoRestored = true;
      } else {
        // Info counts as restored when a lookup was pending or dialog 2 was open.
        infoRestored = showingTrackInfo;
      }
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
    // A deferred auto start never carries over into a new activity instance.
    pendingAutoStart = false;
    // While the manager is busy, no new request is made; its broadcast delivers the playlist
    // later.
    if (!Radio27340_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable playlists come from the manager; others are built synchronously from resources
      // below.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio27340_track_types, R.array.Radio27340_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Load the playlist.
        // 1 day max age = 24*60*60*1000 = 86400000
        long maxAgeInMillis = showingTrackInfo || infoRestored ? 0 : 24 * 60 * 60 * 1000;
        // 0 is passed instead of a day whenever track info is involved.
        loadPlaylist(maxAgeInMillis);
      } else {
        // Static path: the same name, source, modes and owner as expandPlaylist uses, but with the
        // tracks taken directly from the arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder = builder.withResources(this, R.array.Radio27340_track_files, R.array.Radio27340_track_titles,
            R.array.Radio27340_track_descriptions, R.array.Radio27340_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        playlist = builder.build();
        // Build the views.
        refreshPlaylistView();
      }
    } else {
      // On a fresh start the expandable flag is computed and doubles as needRefreshAction; after a
      // restore the saved value is kept.
      needRefreshAction = savedInstanceState == null ? (playlistExpandable = Playlist.isExpandable(this, R.array.Radio27340_track_types, R.array.Radio27340_track_files)) : needRefreshAction;
      if (Radio27340_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.attach(this, adLayout);
    // The window manager or display can be absent, in which case the rotation is stored as -1.
    WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = window == null ? null : window.getDefaultDisplay();
    int rotation = display == null ? -1 : display.getRotation();
    displayRotation = rotation;
    // Set the theme color fields to valid values.
    applyThemeColor(-1);
  }

  /**
   * Creates dialog 2, which shows the track info, and dialog 3, an indeterminate progress shown
   * during the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    // Other ids are left to the superclass.
    switch (id) {
      case 2 :
        LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
        trackInfoView = textEntryView;
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        // Both OK and cancel clear showingTrackInfo, so a later save does not reopen the dialog.
        dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(textEntryView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            });
        dialog = dialogBuilder.create();
        break;
      // Dialog 3 only shows progress; onPrepareDialog starts the work each time it is shown.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops the task and removes the dialog so a later showDialog(3) builds a fresh
        // instance.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {  
          @Override
          public final void onCancel(DialogInterface dialog) { 
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          } 
        });
        break;
      default :
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for trackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch (id) {
	  case 2 :
        // Fields are filled only while showingTrackInfo is set and the inflated view exists.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              tv.setText(trackInfoTitle);
            } else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          // Each optional field hides its heading, divider line and text together when its value
          // is empty.
          View v = trackInfoView.findViewById(R.id.artist_heading);
          View vv = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vv != null) {
              vv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vv != null) {
              vv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          v = trackInfoView.findViewById(R.id.album_heading);
          vv = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vv != null) {
              vv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vv != null) {
              vv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          v = trackInfoView.findViewById(R.id.year_heading);
          vv = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vv != null) {
              vv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vv != null) {
              vv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          v = trackInfoView.findViewById(R.id.shoutcast_heading);
          vv = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vv != null) {
              vv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vv != null) {
              vv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          v = trackInfoView.findViewById(R.id.description_heading);
          vv = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (vv != null) {
              vv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              // The description scroll position is restored after layout, since scrolling before
              // the text is laid out would have no effect.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting delays scrollTo until after the view's next layout pass.
                scrollView.post(new Runnable() { 
                  @Override
                  public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (vv != null) {
              vv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;
	  // Starts the lookup that suits the item: stream metadata for live items, asset tags for
	  // assets, and a remote lookup otherwise.
	  case 3 :
	    // The field is copied into a final local because callbacks clear the field before they use
	    // the item.
	    final AudioItem item = trackInfoItem;
        if (item != null) {
          boolean isLiveStream = item.type.isLive();
          // Live streams get stream metadata; a uri that failed last time skips the network and
          // shows the plain item info.
          if (isLiveStream) {
            // isDifferentFromLastHtml compares against lastBadHtml, which holds the uri of the
            // last failed stream.
            if (isDifferentFromLastHtml(item.uri)) {
              trackInfoItem = item;
              ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
                @Override
                public final void onResult(final ShoutcastInfo shoutcastInfo) {
                  // Success clears the remembered failure; a null result records this uri so the
                  // next request for it skips the lookup.
                  if (shoutcastInfo != null) {
                    lastBadHtml = null;
                  } else {
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, shoutcastInfo != null ? shoutcastInfo : ShoutcastInfo.empty());
                }

                @Override
                public final void onError(String html, int code) {
                  // Errors take the same path as an empty result.
                  onResult(null);
                }
              };
              ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            trackInfoItem = item;
            TrackInfoCallback listener = new TrackInfoCallback() {
              @Override
              public final void onTrackInfo(final TrackInfo trackInfo) {
                trackInfoTask = null;
                trackInfoItem = null;
                // The result is applied on the UI thread via the handler, replacing progress
                // dialog 3 with dialog 2.
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      // Without tag info the item's own title and description are shown and the
                      // other fields are empty.
                      if (trackInfo != null) {
                        trackInfoTitle = trackInfo.title;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoYear = trackInfo.year;
                        trackInfoDescription = trackInfo.description;
                      } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                      }
                      trackInfoShoutcast = "";
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };
            // Asset items are read through a file descriptor from the app's assets.
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                // The playlist folder is prefixed when set, so "a.mp3" in folder "radio" becomes
                // "radio/a.mp3"; a null or empty folder leaves the uri as it is.
                String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                task.execute(getAssets().openFd(uri));
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      Toast.makeText(Radio27340.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            } else { // !asset
              // Anything else is looked up remotely by uri.
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else if (handler != null) {
          // Without an item there is nothing to look up, so the progress dialog is removed.
          handler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
            }
          });
        }
	    break;
	}
  }

  /**
   * Stores the scroll row and, when a playlist exists, its playback state and current track in
   * this activity's private preferences.
   */
  private void savePosition() {
    if (layoutManager != null) {
      // NO_POSITION, when no row is fully visible, is saved as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor ed = prefs.edit();
        if (ed != null) {
          // refreshPlaylistView reads listIndex back to scroll the list.
          ed.putInt("listIndex", index);
          if (playlist != null) {
            // Save playlist state.
            ed.putString("playerState", playlist.playbackState.name());
            // Save the current track for the current playlist.
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk when onPause returns.
          ed.commit();
        }
      }
    }
  }
  
  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the playlist manager's results and installs the delivered list, carrying over the
   * user's repeat and shuffle modes.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Playlist list;
      String action = intent.getAction();
      // A loaded list replaces the current one, is synced with the service, shown, saved again and
      // reflected in the controls.
      if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old list before it is replaced: true when the service has no
        // playlist or the same one.
        boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The list is taken from the manager's static slot, not from the intent; a null slot
        // leaves everything unchanged.
        list = Radio27340_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          // Repeat mode comes from the old list and shuffle from getPlaylistMode, evaluated before
          // playlist was replaced.
          playlist.repeatMode = repeatMode; 
          playlist.shuffleMode = shuffleMode;
          // updatePlayerPlaylist carries the service's current track over into the new list.
          updatePlayerPlaylist(playlist);
          refreshPlaylistView();
          // The loaded list is written back so the saved copy reflects the carried-over modes.
          savePlaylist();
          // The service gets the list even when it previously held none.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // As in onServiceConnected, an existing pause starts the blinker because no Paused
          // broadcast will arrive.
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (progressBlinker != null) {
                progressBlinker.start();
              }
            }
          }
        }
      } else if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or too old saved playlist falls back to building it again.
        expandPlaylist();
      } else if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same installation as for a load, without saving, because the expand request asked the
        // manager to save.
        boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        list = Radio27340_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = repeatMode; 
          playlist.shuffleMode = shuffleMode;
          // The current track is carried across before the view and service see the new list.
          updatePlayerPlaylist(playlist);
          refreshPlaylistView();
          // The service gets the list only when it had none or the same one.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The animation stops even when no list was delivered.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be a PlaylistStatus name, because valueOf throws otherwise.
        String status = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
        if (status != null) {
          // Only a failed expansion needs handling here: it stops the animation that
          // expandPlaylist started.
          PlaylistStatus plistStatus = PlaylistStatus.valueOf(status);
          switch (plistStatus) {
            case ERROR_EXPANDING :
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Always yields "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Second step for setting a sound: makes sure storage may be written, then calls setMediaAs.
   * type is 1 ringtone, 2 notification or 3 alarm, and the pending fields keep the request across
   * the permission prompt.
   */
  private void saveToStorage(int type, int position) {
    // Keep track of what this request was for.
    pendingType = type;
    pendingPosition = position;
    // Without the storage permission the request is deferred, and onRequestPermissionsResult
    // finishes it.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system suggests a rationale, it is shown first; only OK goes on to the permission
      // request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String rationale = getString(R.string.file_save_permission_request); 
        showConfirmDialog(rationale, new DialogInterface.OnClickListener() { 
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                // Cancel. Clear pending state.
                pendingType = -1;
                pendingPosition = -1;
                break;
              } 
              // The request code is the pending type, so onRequestPermissionsResult can tell which
              // sound was asked for.
              case DialogInterface.BUTTON_POSITIVE: {
                // pendingType and pendingPosition stay set for the permission result.
                ActivityCompat.requestPermissions(Radio27340.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                break;
              }
              default: {
                // Cancel as a safety fallback.
                pendingType = -1;
                pendingPosition = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelled; clear pending state.
            pendingType = -1;
            pendingPosition = -1;
          }
        }); 
      } else {
        // pendingType and pendingPosition stay set for the permission result.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else {
      // Converts the local type to the RingtoneManager constant: 3 becomes TYPE_ALARM, which is 4,
      // while 1 and 2 already match.
      switch (type) {
        case 1:
          setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setMediaAs(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Clear.
      pendingType = -1;
      // Clearing here means a later settings result does not repeat this request.
      pendingPosition = -1;
    }
  }

  /**
   * First step when the write-settings right is missing: remembers the request and, after
   * confirmation, opens the system screen whose result onActivityResult receives.
   */
  private void requestWriteSettingsPermission(int type, int position) {
    // Keep track of what this request was for.
    pendingType = type;
    pendingPosition = position; 
    // Any dismissal other than OK clears the pending request.
    String rationale = getString(R.string.write_settings_permission_request);
    showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE: {
            // Cancel. Clear pending state.
            pendingType = -1;
            pendingPosition = -1;
            break;
          }
          // The system screen is opened for this package only.
          case DialogInterface.BUTTON_POSITIVE: {
            // ACTION_MANAGE_WRITE_SETTINGS is the screen where the user grants the write-settings
            // right.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
            // Request code 50 is the one onActivityResult checks.
            Radio27340.this.startActivityForResult(intent, 50);
            // The pending state is checked in onActivityResult.
            break;
          }
          default: {
            // Cancel. Clear pending state.
            pendingType = -1;
            pendingPosition = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        // Cancel. Clear pending state.
        pendingType = -1;
        pendingPosition = -1;
      }
    });
  }

	/**
	 * Builds share text such as "TITLE (ARTIST, ALBUM, YEAR)", leaving out empty parts, then wraps
	 * it in the listening_to string.
	 */
	private String buildTitleText(AudioItem audioItem) {
    String trackInfo = "";
    // A null item leaves the text empty, so only the listening_to wrapper remains.
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        
        // "TITLE (ARTIST, ALBUM, YEAR)"
        
        if (hasArtist || hasAlbum || hasYear) {
          // The parentheses appear only when at least one of artist, album and year is present.
          // For example, title "Song", album "LP" and year "1999" with no artist give "Song (LP,
          // 1999)".
          trackInfo = title + " (";
          if (hasArtist) {
            trackInfo += artist;
            if (hasAlbum) {
              trackInfo += ", " + album;
            }
            if (hasYear) {
              trackInfo += ", " + year;
            }
          } else {
            if (hasAlbum) {
              trackInfo += album;
              if (hasYear) {
                trackInfo += ", " + year;
              }
            } else {
              if (hasYear) {
                trackInfo += year;
              }
            }
          }
          trackInfo += ")";
        } else {
          trackInfo = title;
        }
        // Remote items append their uri after a space.
        if (audioItem.isRemote()) {
        		if (trackInfo.length() > 0) {
        			trackInfo += " ";
        		}
        		trackInfo += audioItem.uri;
        }
      } else {
        // An item without a title is described by its uri alone, or by nothing when that is empty
        // too.
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          trackInfo = audioItem.uri;
        }
      }
    }
    // The result always goes through listening_to, so it is never empty unless that format yields
    // nothing.
    trackInfo = getString(R.string.listening_to, trackInfo);
    return trackInfo;
	}

  /**
   * Shows a confirmation with OK and Cancel; one listener serves both buttons and tells them apart
   * by the which argument.
   */
  private void showConfirmDialog(String rationale,
      DialogInterface.OnClickListener handler,
      DialogInterface.OnCancelListener cancelHandler) { 
    // Dismissing without a button goes to cancelHandler instead.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(rationale)
      .setPositiveButton(android.R.string.ok, handler)
      .setNegativeButton(android.R.string.cancel, handler)
      .setOnCancelListener(cancelHandler)
      .create()
      .show();
  }

  /**
   * False without a cache service or uri; otherwise checks the file at the path the cache service
   * gives for that uri.
   */
  private boolean cachedFileExists(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getPath(uri)).exists();
  }

  /**
   * The shuffle mode is taken from the playlist first, then from the service, and SEQUENTIAL is
   * the default.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      // The playlist takes precedence so a mode just set on it is returned even before the service
      // learns of it.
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
   * Applies the shuffle mode to the local and service lists and persists it under PLAYLIST_MODE; a
   * null toast text, as the menu items pass, shows nothing.
   */
  private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
    }
    // Shared preferences named for the audio activity, so other audio screens reading that file
    // see the same mode.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", newMode.name());
        ed.commit();
      }
    }
    // showToast checks the text again; this test only skips the call.
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Sets the repeat mode on the service, the local list and in the same preferences file under
   * REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
    // The service is told through setRepeatMode rather than by a field on its playlist.
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", newMode.name());
        ed.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Shows a short toast, reusing one Toast so new text replaces the previous message.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // The toast is created once with empty text, and its text is set on each call.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Finishes a live-stream lookup: the pending task and item are cleared at once, and the dialogs
   * are switched on the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    // Clearing these first means a cancel arriving later finds no task to cancel.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // Posted to the handler because the listener may be called off the UI thread.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          Radio27340.this.removeDialog(3);
          // Compared by reference with ShoutcastInfo.empty(); that instance and null both fall
          // back to the item's own title.
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A current song title is added below the station name after a blank line.
            if (shoutcastInfo.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle(); 
            } else {
              trackInfoTitle = item.title;
            }
            // One line each for online status, current and unique listeners, peak, maximum and
            // bitrate, joined with the platform line separator.
            trackInfoShoutcast = 
                (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
              + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + newline
              + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + newline
              + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + newline
              + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Stream items have no tag fields, so artist, album and year are emptied and hidden by
          // onPrepareDialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Saves the scroll row and playlist position whenever the activity leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    // onStop saves the playlist itself; only the position and state go to preferences here.
    savePosition();
    configChanging = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Completes a storage-permission request from saveToStorage: the request code is the pending
   * type, and a grant installs the sound at pendingPosition.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) { 
    // Codes 1, 2 and 3 map to ringtone, notification and alarm; other codes go to the superclass.
    switch (requestCode) {
      case 1: { 
        // An empty result array, as after an interrupted request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
          // Permission was granted. Save to storage using saved position.
          setMediaAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break; 
      } 
      case 2: { 
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
          // Permission was granted. Save to storage using saved position.
          setMediaAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break; 
      } 
      case 3: { 
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
          // Permission was granted. Save to storage using saved position.
          setMediaAs(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break; 
      } 
      default: { 
        // call super for other request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
        break; 
      } 
    }
    // Clear pending state as we've processed the request now.
    pendingType = -1;
    pendingPosition = -1;
  }

  /**
   * Refreshes ads and the playlist when returning to an expandable playlist.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Static playlists need no refresh.
    if (playlistExpandable) {
      AdManager.refresh();
      // The manager's last status decides what to do: EXPANDED expands again, SAVED reloads, and
      // other statuses do nothing.
      PlaylistStatus status = Radio27340_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // A day is 86400000 ms, the same limit onCreate uses.
        loadPlaylist(24 * 60 * 60 * 1000); // 1 day max age. 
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

  /**
   * Marks that the activity is being recreated for a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back: lookup item, last failed stream, dialog contents and
   * scroll, menu flags and status text.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is stored only while a lookup is pending, so its presence marks info in progress.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is taken from the open dialog so it can be restored after recreation.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY(); 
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
  
  /**
   * Binds the audio service once, registers the three receivers if needed, and syncs the controls.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // The play mode is re-read on each start so preference changes made elsewhere apply.
    playerType = PodcastPreferences.getPlayMode(this);
    // bindRequested stops a repeated bind while one is pending; onStop clears both flags.
    if (!audioServiceBound && !bindRequested) {
      bindRequested = true;
      Context ctx = this;
      // The START action and the player type extra go with the binding intent.
      Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START",
          null, ctx, AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
      this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null, which onStop restores.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        this.registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        this.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev137436.app214243.Radio27340.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        this.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    
    // With a bound service this shows the current state at once; otherwise onServiceConnected does
    // it.
    updatePlaybackUi();
  }

  /**
   * Undoes onStart: saves the playlist, cancels the cache task, unbinds the service, unregisters
   * the receivers and drops cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is busy saving or expanding.
    if (playlistExpandable) {
      if (!Radio27340_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist(); 
      }
    }
    // cancel(true) stops the cache pass at its next isCancelled check.
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    // Unbinding is skipped when no binding completed.
    if (audioServiceBound) {
      // Detach our existing connection.
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      bindRequested = false;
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
    // These views are looked up again after restart by the lazy getters.
    trackTitleView = null;
    seekBar = null;
    // Stopping here clears startProgressWhenReady too, so no stale animation is replayed.
    stopRefreshAnimation();
  }

  /**
   * Applies the toolbar swatch colours to the playback controls.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    // A background of -1 means no swatch colour, so the controls keep their background.
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout lcontrols = (LinearLayout) findViewById(R.id.music_controls);
      if (lcontrols != null) {
        lcontrols.setBackgroundColor(toolbarColor);
      }
    }
    // The text colour goes to applyThemeColor, where -1 means the toolbar theme decides.
    applyThemeColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Every layout lookup in this activity depends on audio_main.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Sets textColor from the argument or the toolbar theme, derives resolvedColor, and tints the
   * play, pause and stop icons and the title and time text.
   */
  private void applyThemeColor(int textColor) {
    // -1 takes the colour from the toolbar theme; if no theme resource is found, the previous
    // value is kept.
    if (textColor == -1) {
    	int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (id != 0) {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
      }
    } else {
      this.textColor = textColor;
    }
    resolvedColor = this.textColor;
    // resolvedColor starts as the text colour and becomes the theme's accent when a toolbar theme
    // exists.
    int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (id != 0) {
      resolvedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), this.textColor);
    }
    // Icons are tinted with SRC_IN so only their shape keeps the colour.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN); 
    }
    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(this.textColor);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(this.textColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
  }

}
