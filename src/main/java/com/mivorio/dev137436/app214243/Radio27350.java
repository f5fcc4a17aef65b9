/*
 * Drives a radio-style track list screen. It builds or loads a playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, skip and rewind requests to a bound AudioService. It
 * reflects that service's broadcasts in the title text, time text, seek bar and play/pause
 * buttons. A playlist manager service loads, expands and saves the playlist through intents and
 * answers with broadcasts; the handlers for those broadcasts replace the activity's playlist and
 * hand it to the audio service. The binding and the three receivers are set up in onStart and
 * removed in onStop, so code that uses the service checks audioService for null first. Per-track
 * context menu entries fetch track or stream info into a dialog, manage cached downloads, share a
 * text line, or set a track as the ringtone, notification or alarm sound once the needed
 * permissions are granted.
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * track-menu listener; setupTrackList passes this activity three times to the AudioListAdapter
 * constructor for these roles.
 */
public class Radio27350 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener
{
    /**
     * The value -1 means unset: onCreate replaces it with AppInfo.getAccentColor, and the result
     * is later passed to AppInfo.getAppName when building fallback share text.
     */
    int themeStyle = -1;

    /**
     * These values are used as menu group ids and are matched against getGroupId in
     * onContextItemSelected, where groups 1 to 4 are literal case labels. They are compile-time
     * constants used as case labels, so a value that repeats another constant or 1 to 4 would not
     * compile.
     */
    final int CONTEXT_MENU_TRACK_INFO = 6;
    final int CONTEXT_MENU_CACHE = 11;
    final int CONTEXT_MENU_DOWNLOAD = 12;
    final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    final int CONTEXT_MENU_PLAY_CACHED = 14;
    final int CONTEXT_MENU_PLAY_STREAM = 15;
    final int CONTEXT_MENU_PAUSE_CACHED = 16;
    final int CONTEXT_MENU_STOP_CACHED = 17;
    final int CONTEXT_MENU_RESET_CACHED = 18;
    final int CONTEXT_MENU_DELETE_CACHED = 19;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final int DIALOG_TRACK_INFO = 2;
    final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Each value has three uses: it is stored in pendingPermissionType, passed as the request code
     * to requestPermissions, and matched again in onRequestPermissionsResult to pick the
     * RingtoneManager type.
     */
    final int PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    final int PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND = 2;
    final int PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen started in requestWriteSettingsPermission;
     * onActivityResult uses it to resume the pending sound change.
     */
    final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * This pair records which sound type and which track index are waiting on a permission, and -1
     * in either field means nothing is pending. Each decline, cancel, denial or completed attempt
     * resets both fields to -1, so a stale choice is never replayed later.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private static boolean firstLaunch = true;
    /**
     * Refreshed from PodcastPreferences.getPlayMode on every onStart.
     */
    private PlayerType playerStyle = PlayerType.STREAM;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * showToast creates one Toast and reuses it, so a quick run of shuffle and repeat messages
     * replaces the text on screen instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColor, and the result tints the play, pause and stop
     * icons and the title and time text.
     */
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    /**
     * The swatch color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;

    // Service connection
    private boolean serviceBound = false;
    /**
     * Set true when bindService is called and false again in onStop. Together with serviceBound it
     * keeps onStart from issuing a second bind while one is already in flight.
     */
    private boolean serviceBinding = false;
    /**
     * Obtained through the binder's serviceRef; it is null until the first connection and again
     * after onDestroy.
     */
    private AudioService audioService;

    /**
     * These flags gate the ringtone, notification, alarm and share entries in onCreateTrackMenu,
     * and the same flags are checked again when the entries are handled in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item and pins it to the action bar, or
     * removes it.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Flipped on each blinker tick and used to choose the next visibility of the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that created the
     * activity; the dialog removal and toast code uses it from task callbacks.
     */
    private final Handler handler = new Handler();

    // cache service
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; the context menu calls it directly when bound and falls
     * back to starting AudioCacheService with an intent otherwise.
     */
    private AudioCacheService cacheService;
    private CacheListenerHolder listController;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared against the no_track string to decide when to clear the
     * title.
     */
    private String statusText;

    protected RecyclerView trackList;
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    // buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeView;

    /**
     * The activity's own list. onServiceConnected may replace it with the service's instance when
     * both represent the same playlist, after which both share one object.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open; both dialog buttons and cancel reset it. It is
     * saved in the instance state so a recreated activity brings the dialog back.
     */
    boolean showingTrackInfo;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu then starts the spinner once the menu item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is forced true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. It decides between
     * manager-based loading and building the list locally, and whether onStop and onRestart
     * involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item found in onCreateOptionsMenu, or null when the menu has none; the
     * refresh action methods swap its action view for a progress indicator.
     */
    private MenuItem refreshMenuItem;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, track 0 starts playing as soon as the service connects or the track list is set
     * up. onCreate sets it false, and each consumer clears it after use.
     */
    private boolean refreshPending;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // dialogs
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. A null or empty value hides that section's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. A non-null value means the progress dialog is active,
     * and it is saved so a recreated activity can resume the fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Handle for the running info task, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    Cancelable trackInfoTask;
    /**
     * The last uri whose stream info request failed; isNewHtml compares against it so that uri is
     * not requested again. Declared volatile so a write from one thread is seen by the others.
     */
    volatile String lastBad7Html;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // service connections
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. The
            // reference may come back null, which is why each following use checks audioService
            // first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Fills in the title, time and buttons for a service that is already busy with this
            // playlist.
            updateNowPlaying();

            // A service already paused on this playlist makes the time text start flashing right
            // away, just as a Paused broadcast would.
            if(audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinker != null) blinker.start();
            }

            // make sure the service is using our playlist
            if(playlist != null && audioService != null)
            {
            	// Keeps both sides on one list. If the service holds a non-empty list that is the
            	// same playlist, the activity adopts the service's instance. If the service list
            	// is null or empty, the activity's list is handed over. A different non-empty list
            	// in the service is left alone.
            	Playlist serviceList = audioService.getPlaylist();

            	if(serviceList != null && serviceList.size() != 0)
            	{
            		if(playlist.isSamePlaylist(serviceList))
                	{
                		// From here on the activity and the service share one Playlist object, so
                		// index and mode changes made by either side show up in the other.
                		playlist = serviceList;

	                    audioService.playerType = 3;
	                    audioService.setAutoPlay(false);
		                AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		                if(adapter != null)
		                {
		                	// The adapter must show the adopted instance, or its rows would track
		                	// a list the service no longer uses.
		                	adapter.setPlaylist(serviceList);
		                }
                	}
            	}
            	else
            	{
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
            	}

            	// A refresh that was waiting for the connection now starts the first track.
            	if(refreshPending)
            	{
                    // start playing first music in list
	            	playTrack(0);
	            	refreshPending = false;
            	}
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    
    /** Handles connecting and disconnecting from the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
        	// Same binder pattern as the player connection, with the cache service read from
        	// serviceRef.
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

        	cacheBound = true;

            // Runs on every connection, so the saved download state is queued again each time the
            // activity binds.
            cacheService.queueFile("Radio27350_cache.dat"); // load previous download info
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // listController is dropped along with the binding.
            cacheBound = false;

            listController = null;
        }
    };

    /**
     * Each tick toggles the time text between visible and invisible, which makes the time flash
     * while playback is paused. Every place that stops the blinker then sets the view to VISIBLE,
     * so the text is never left hidden.
     */
    private RepeatingTask blinker
    	= new RepeatingTask(new Runnable()
    	{
            @Override
    		public final void run()
    	    {
    	    	if(timeView != null)
                {
                    // The flag starts false, so the first tick hides the text and sets the flag
                    // true, and the next tick shows it again.
                    if (blinkVisible) timeView.setVisibility(View.VISIBLE);
                    else timeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
    	    }
    	});

    /**
     * Refreshes the seek bar and time text from the service position and reposts itself every 1000
     * ms. Once the service is no longer playing it stops rescheduling itself, so the loop ends by
     * itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the text then reads "0:00"
                    // in both branches. For example, a position of 65000 would go through
                    // TimeFormatter.format instead.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The runnable is posted on whichever view exists: the seek bar here, and
                        // the time view in the branch below.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is refreshed.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the audio service's broadcasts. Every event is dropped unless the service is on
     * this activity's playlist, so a service playing another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // only get events for this player type if we're playing this playlist
            if(!isPlayingThisPlaylist()) return;

	        // The state extra goes through PlaybackState.valueOf, so the broadcast must carry an
	        // exact enum name. A null name throws NullPointerException and an unknown name throws
	        // IllegalArgumentException.
	        if("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action))
	        {
	        	String state = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // While preparing, the buttons already show pause, and the seek bar and time are
                // reset to zero for the new track.
                case Preparing:
                    // make sure title is up to date
                    if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    // reset the blinker
                    if(blinker != null && timeView != null)
                    {
                    	blinker.stop();
                    	timeView.setVisibility(View.VISIBLE);
                    }
                    if(seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // The seek bar is looked up again here because onStop sets it to null.
                case Stopped:
                    // set progress bar to 0, or create it if not already created
                    if(seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if(seekBar != null) seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    // reset the blinker
                    if(blinker != null && timeView != null)
                    {
                    	blinker.stop();
                    	timeView.setVisibility(View.VISIBLE);
                    }
                    // clear the track title
                    if(statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                // Playing refreshes title, time and the progress loop through updateNowPlaying and
                // stops any pause blinking.
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    // reset the blinker
                    if(blinker != null && timeView != null)
                    {
                    	blinker.stop();
                    	timeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows the play button and starts the flashing time text.
                case Paused:
                    updatePlayPauseButtons(false);
                	if(blinker != null) blinker.start();
                    break;
                }

                // update the adapter
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
	        }
	        else if("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action))
	        {
	        	// Uses the SEEK_POSITION extra and falls back to 0 when it is missing; with no
	        	// seek bar only the text changes.
	        	if(seekBar != null)
	        	{
		        	int pos = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
		        	seekBar.setProgress(pos);
			        setTimeText(TimeFormatter.format(pos));
	        	}
	        	else
	        	{
		        	int pos = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
			        setTimeText(TimeFormatter.format(pos));
	        	}
	        }
            else if("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	// An empty or missing text shows no_track. While the service is stopped and the
            	// title is not no_track, a non-empty text is replaced by an empty one, so the
            	// title stays blank after a stop: a stopped service announcing "Song A" while the
            	// title reads "Song A" leaves "".
            	String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
            	if(nowPlaying == null || nowPlaying.length() == 0)
            	{
            		nowPlaying = getString(R.string.no_track);
            	}
            	else
            	{
            		if(audioService != null
            		        && audioService.getState() == AudioService.PlaybackState.Stopped
            		        && statusText != null
			            	&& !statusText.equals(getString(R.string.no_track)))
            		{
                        nowPlaying = "";
            		}
            	}
                setTrackTitle(nowPlaying);
            }
	        else if("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action))
	        {
            }
            else if("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title area; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. The new list always comes from the static
     * Radio27350_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced, because isSamePlaylist() is
                // checked against the old list. A service with no list at all also counts as
                // playing.
                boolean wasPlaying = audioService != null
                	&& (audioService.getPlaylist() == null
                		|| audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat and shuffle are read from the old list before the field is replaced, so
                // the user's modes carry over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                // A null result leaves the current playlist and the screen unchanged.
                Playlist newList = Radio27350_PlaylistManager.getCurrentPlaylist();
                if(newList != null)
                {
	                playlist = newList;

	                // set shuffle and repeat modes
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;

	                // The service's current track is matched into the new list before the adapter
	                // shows it, so the highlighted row matches what is playing.
	                syncServicePlaylist(playlist);

                 	setupTrackList();

	                // The freshly loaded list is written back through the manager.
	                savePlaylist();

	                // A service that had no list, or had the old version of this one, is pointed
	                // at the new list with player type 3.
	                if(wasPlaying)
	                {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
	                }

					// Refreshes the title and buttons and restarts the flashing when paused, the
					// same as after a fresh connection.
					updateNowPlaying();

					if(audioService != null && isPlayingThisPlaylist()
	                    && audioService.getState() == AudioService.PlaybackState.Paused)
	                {
	                    if(blinker != null) blinker.start();
	                }
                }
            }
            else if("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	// When no saved list could be loaded, the list is rebuilt from the resource
            	// arrays.
            	expandPlaylist();
            }
            else if("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except that there is no save here, because the
                // expand request already asks the manager to save, and no now-playing refresh.
                boolean wasPlaying = audioService != null
                	&& (audioService.getPlaylist() == null
                		|| audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newList = Radio27350_PlaylistManager.getCurrentPlaylist();
                if(newList != null)
                {
	                playlist = newList;

	                // set shuffle and repeat modes
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;

	                syncServicePlaylist(playlist);

                    setupTrackList();

	                if(wasPlaying)
	                {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
	                }
                }
                // Runs even when no list came back, so the spinner never stays on after an expand
                // finishes.
                hideRefreshAction();
            }
            else if("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be an exact PlaylistStatus name for valueOf. Only
                // ERROR_EXPANDING stops the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch(s)
                    {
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

    /**
     * Negative positions are ignored; any other position is played through playTrack.
     */
    @Override
    public final void onTrackClick(int id)
    {
        if(id >= 0)
        {
            playTrack(id);

	        getAnalyticsEventName();
	        getActivityTitleForAnalytics();
        }
    }

    /**
     * Produces "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Falls back to OFF when there is no playlist yet.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action as the group id and the
     * row position as the item id, which onContextItemSelected reads back. Invalid positions
     * produce no menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu ctxmenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
        	AudioItem item = playlist.getItem(position);

            if(item != null)
            {
            	ctxmenu.setHeaderTitle(item.title);
            	ctxmenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
            	ctxmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as decided by hasPhoneService.
            if(ringtoneEnabled && hasPhoneService()) ctxmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled) ctxmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled) ctxmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled) ctxmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        // Stays true, so every case that breaks out of the switch reports the item as handled.
        boolean processed = true;

        final int itemId = aItem.getItemId();

        // An item id of -1 carries no track position, so it goes to the base class.
        if(itemId == -1)
        {
            return super.onContextItemSelected(aItem);
        }

        // Groups 1 to 4 are the ringtone, notification, alarm and share entries added in
        // onCreateTrackMenu. The item id is the track position in the playlist.
        switch(aItem.getGroupId())
        {
        // Each sound entry first checks the system write-settings right. With it, storage
        // permission is checked next; without it, the user is sent to the settings screen and
        // onActivityResult resumes with the same type and track.
        case 1:
            if(ringtoneEnabled)
            {
                if(canWriteSettings())
                {
                    setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, itemId);
                }
            }
            break;

        case 2:
            if(notificationEnabled)
            {
                if(canWriteSettings())
                {
                    setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, itemId);
                }
            }
            break;

        case 3:
            if(alarmEnabled)
            {
                if(canWriteSettings())
                {
                    setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, itemId);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, itemId);
                }
            }
            break;

        // Shares a text line for the chosen row rather than the playing track. A missing playlist
        // or item shows an error toast and starts nothing.
        case 4:
            if(shareEnabled)
            {
                Intent intent = null;
                if(playlist != null)
                {
                	AudioItem selectedItem = playlist.getItem(itemId);

                    if(selectedItem != null)
                    {
                    	String shareMsg = getNowPlayingText(selectedItem);

                    	// default to app name if there is no title available
                    	if(shareMsg.length() == 0)
                    	{
                            // Fallback text built from the app name.
                            shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, themeStyle));
                    	}

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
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

                if(intent != null) startActivity(intent);
            }
            break;

        // Remembers the track and opens the progress dialog; onPrepareDialog for that dialog
        // starts the actual fetch.
        case CONTEXT_MENU_TRACK_INFO:
            if(playlist != null)
            {
            	AudioItem trackForInfo = playlist.getItem(itemId);

                if(trackForInfo != null)
                {
                	trackForInfo.type.isLive();

                    // display dialog
                    gettingTrackInfo = trackForInfo;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Only downloadable, non-live items can be cached. When the cache service is bound it is
        // called directly; otherwise a DOWNLOAD intent starts it. The direct call's last argument
        // and the AUTOPLAY extra are both true here, and both false for CONTEXT_MENU_DOWNLOAD.
        case CONTEXT_MENU_CACHE:
            if(playlist != null)
            {
            	AudioItem item = playlist.getItem(itemId);

            	// items can only be cached if they can be downloaded
                if(item != null && item.isDownloadable() && !item.type.isLive())
                {
	                if(cacheService != null)
	                {
                    	cacheService.download(item.uri, false, true);
	                }
	                else
	                {
	                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                    downloadIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", item.uri);
	                    downloadIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
	                    startService(downloadIntent);
	                }

		        	getAnalyticsEventName();
		        	getActivityTitleForAnalytics();
                }
            }
            break;

        // Same as CONTEXT_MENU_CACHE except that both the direct call and the intent say not to
        // autoplay.
        case CONTEXT_MENU_DOWNLOAD:
            if(playlist != null)
            {
            	AudioItem item = playlist.getItem(itemId);

            	// items can only be cached if they can be downloaded
                if(item != null && item.isDownloadable() && !item.type.isLive())
                {
	                if(cacheService != null)
	                {
	                	cacheService.download(item.uri, false, false);
	                }
	                else
	                {
	                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                    downloadIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", item.uri);
	                    downloadIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
	                    startService(downloadIntent);
	                }
                }
            }
            break;

        // Cancelling needs a bound cache service; without one nothing happens.
        case CONTEXT_MENU_CANCEL_DOWNLOAD:
            if(playlist != null && cacheService != null)
            {
            	AudioItem item = playlist.getItem(itemId);
                if(item != null) cacheService.cancelDownload(item.uri);
            }
            break;

        // Both play entries go through playTrack; the cached and streamed paths differ only in the
        // entry the user picked.
        case CONTEXT_MENU_PLAY_CACHED:
            playTrack(itemId);

        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
            break;

        case CONTEXT_MENU_PLAY_STREAM:
            playTrack(itemId);

        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
            break;

        // Pause and stop only act when the service is on this playlist and the chosen row is its
        // current track, so a long-press on another row cannot stop the music.
        case CONTEXT_MENU_PAUSE_CACHED:
            if(audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case CONTEXT_MENU_STOP_CACHED:
            if(audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // For the current track the service is reset and the cached progress is zeroed. For other
        // rows only the cached progress is zeroed, which needs a bound cache service. The rows are
        // redrawn only when something was cleared.
        case CONTEXT_MENU_RESET_CACHED:
            if(audioService != null && playlist != null)
            {
                boolean cleared = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    /* clear progress in cache service, so it doesn't screw up the seek bar */
                    if(cacheService != null) cacheService.setProgress(playlist.getUri(itemId), 0);
                    cleared = true;
                }
                else
                {
                    if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        cleared = true;
                    }
                }
                if(cleared)
                {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes through the bound cache service, or with a DELETE intent when unbound.
        case CONTEXT_MENU_DELETE_CACHED:
            if(playlist != null)
            {
            	AudioItem item = playlist.getItem(itemId);

                if(item != null)
                {
                    if(cacheService != null)
                    {
                        cacheService.deleteCachedFile(item.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;

        // Groups not listed above go to the base class, which decides the return value.
        default:
            return super.onContextItemSelected(aItem);
        }
        return processed;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

	@Override
    public void onCreate(Bundle state)
    {
        // The base onCreate runs first; the lookups below need the content view it sets up.
        super.onCreate(state);

        setToolbarTitle(R.string.Radio27350_activity_title);

        // create music controls, if needed
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
	        stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View stubChild = stub.inflate();
            if(stubChild == null)
	        {
	            stub.setVisibility(View.GONE);
	        }
        }

        // get buttons
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		// set our click listener
		if(playButton != null) playButton.setOnClickListener(this);

		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		
		if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null) stopButton.setOnClickListener(this);

        // setup controls
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if(themeStyle == -1) themeStyle = AppInfo.getAccentColor(this);

        boolean restoringTrackInfo;

        // restore activity state
        if(state != null)
        {
        	showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBad7Html = state.getString("LastBad7Html");
        	gettingTrackInfo = state.getParcelable("GettingTrackInfo");
        	// the dialog will be recreated if track info was being fetched
        	restoringTrackInfo = gettingTrackInfo != null ? true : showingTrackInfo;
        	trackInfoTitle = state.getString("TrackInfoTitle");
        	trackInfoAlbum = state.getString("TrackInfoAlbum");
        	trackInfoArtist = state.getString("TrackInfoArtist");
        	trackInfoYear = state.getString("TrackInfoYear");
        	trackInfoShoutcast = state.getString("TrackInfoShoutcast");
        	trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // restore status text
            statusText = state.getString("StatusText");
            // Restored text is pushed straight into the title view.
            if(statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else
        {
        	restoringTrackInfo = false;
        }
        // A refresh is never pending at creation, whatever the saved state held.
        refreshPending = false;

        // load playlist
        if(!Radio27350_PlaylistManager.isLoadingOrExpanding(this))
        {
        	// The assignment inside the condition stores the expandable result in
        	// playlistExpandable as it is tested.
        	if(playlistExpandable = Playlist.isExpandable(this, R.array.Radio27350_track_types, R.array.Radio27350_track_files))
        	{
        		// we always need an action when the playlist is expandable
        		needRefreshAction = true;

        		// default to checking the playlist once a day
            	loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
        	}
        	else
        	{
		        // build the playlist
		        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		        // Uses the same name and settings as expandPlaylist, so both paths describe the
		        // same list.
		        builder.name = "Radio27350/radio_playlist_214243_137436_27350";
		        Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Radio27350_track_files,
		        	R.array.Radio27350_track_titles,
		        	R.array.Radio27350_track_descriptions,
		        	R.array.Radio27350_track_types);
		        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		        trackBuilder.shuffleMode = getPlaylistOrder();
		        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
		        trackBuilder.className = getClass().getName();
		        // Repeat starts OFF and shuffle follows getPlaylistOrder, which falls back to
		        // SEQUENTIAL when neither playlist nor service exists.
		        playlist = trackBuilder.build();

		        setupTrackList();
        	}
        }
        else
        {
        	// On a fresh start the expandable flag is computed here; after recreation it was
        	// already restored from the saved state.
        	if(state == null)
        	{
        		needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio27350_track_types, R.array.Radio27350_track_files);
        	}

        	// A running expand shows the spinner, or marks it to start once the menu exists.
        	boolean expanding = Radio27350_PlaylistManager.isExpanding(this);
            if(expanding)
            {
                showRefreshAction();
            }
        }

        // make sure volume is controlled by this activity, not music player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display can be null, in which case displayRotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) displayRotation = display.getRotation();

        // set default color
        applyThemeColor(-1);
    }

    /**
     * Builds the managed dialogs for showDialog. The track info dialog's view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id)
    {
    	Dialog dialog;

    	switch(id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        	dialog = new AlertDialog.Builder(this)
	        	.setTitle(R.string.track_info_dialog_title)
	        	.setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			    {
                    @Override
			    	public final void onClick(DialogInterface dialog, int whichButton)
			    	{
                        // Both dismissal paths clear showingTrackInfo so the dialog does not
                        // return after recreation.
                        showingTrackInfo = false;
			    	}
			    })
	            .setOnCancelListener(new DialogInterface.OnCancelListener()
				{
                    @Override
					public final void onCancel(DialogInterface dialog)
					{
                        showingTrackInfo = false;
					}
				})
	            .create();
            break;

        // An indeterminate spinner. Cancelling it stops the info task and removes the dialog so a
        // fresh one is built next time, but only while a task exists.
        case DIALOG_GETTING_TRACK_INFO:
		    ProgressDialog progressDialog = new ProgressDialog(this);
		    dialog = progressDialog;
		    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		    {
                @Override
		        public final void onCancel(DialogInterface dialog)
		        {
		            if(trackInfoTask != null)
                    {
			            trackInfoTask.cancel(true);
			            trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
		            }
		        }
		    });
        	break;

        default:
        	dialog = super.onCreateDialog(id);
        	break;
		}

        return dialog;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // List scroll position, playback state and current index are written on every pause.
        savePreferences();

        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the fetch that feeds them
     * when the progress dialog opens.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	switch(id)
        {
	    case DIALOG_TRACK_INFO:
	        // Each of the five sections (title, artist, album, year, stream info, description) is
	        // filled when its text exists. Apart from the title, an empty section has its heading,
	        // line and text set to GONE.
	        if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                	if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                	if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                	if(artistText != null)
                	{
	                    artistText.setText(trackInfoArtist);
	                    artistText.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                	if(artistLine != null) artistLine.setVisibility(View.GONE);
                	if(artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                	if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                	if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                	if(albumText != null)
                	{
	                    albumText.setText(trackInfoAlbum);
	                    albumText.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                	if(albumLine != null) albumLine.setVisibility(View.GONE);
                	if(albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                	if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                	if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                	if(yearText != null)
                	{
	                    yearText.setText(trackInfoYear);
	                    yearText.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                	if(yearLine != null) yearLine.setVisibility(View.GONE);
                	if(yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                	if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                	if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                	if(shoutcastText != null)
                	{
	                    shoutcastText.setText(trackInfoShoutcast);
	                    shoutcastText.setVisibility(View.VISIBLE);
                	}
                }
                else
                {
                	if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                	if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                	if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                	if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                	if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                	if(descriptionText != null)
                	{
	                    descriptionText.setText(trackInfoDescription);
	                    descriptionText.setVisibility(View.VISIBLE);
	
	                    // The scroll is restored with post so it runs after the dialog's layout;
	                    // it is only restored when the description is shown.
	                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if(scrollView != null)
	                    {
	                        scrollView.post(new Runnable()
	                        {
                                @Override
	                        	public final void run()
	                        	{ scrollView.scrollTo(0, trackInfoScrollY); }
	                        });
	                    }
                	}
                }
	            else
                {
	            	if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
	            	if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
	            	if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
	        break;

	    // Live items query stream info through ShoutcastInfoTask, unless their uri failed last
	    // time. Asset items read tags through AssetInfoTask, and other items use
	    // RemoteTrackInfoTask. Each path ends by removing the progress dialog and opening the
	    // track info dialog.
	    case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = gettingTrackInfo;
            if(item != null)
            {
                if(item.type.isLive())
                {
                    // A uri equal to lastBad7Html skips the request and shows the item's own title
                    // and description right away.
                    if(isNewHtml(item.uri))
                    {
                        gettingTrackInfo = item;

                        // A successful result and an error both end in showTrackInfo, the error
                        // with empty info, so the progress dialog is always removed.
                        final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener()
                        {
                            @Override
                            public void onResult(ShoutcastInfo result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // remember the failing page so it is not requested again
                                lastBad7Html = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        final ShoutcastInfoTask task
                            = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                	    showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
		            gettingTrackInfo = item;

		            // Shared by the asset and remote tasks. The title falls back to the item title
		            // when the info is null or its title is empty. The stream section is set empty
		            // and the description comes from the item.
		            final TrackInfoCallback listener = new TrackInfoCallback()
		            {
		                @Override
		                public void onTrackInfo(TrackInfo info)
		                {
		                    trackInfoTask = null;
		                    gettingTrackInfo = null;
		                    removeDialog(DIALOG_GETTING_TRACK_INFO);

		                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
		                    trackInfoAlbum = info != null ? info.album : null;
		                    trackInfoArtist = info != null ? info.artist : null;
		                    trackInfoYear = info != null ? info.year : null;
		                    trackInfoShoutcast = "";
		                    trackInfoDescription = item.description;
		                    trackInfoScrollY = 0;

		                    showingTrackInfo = true;
		                    showDialog(DIALOG_TRACK_INFO);
		                }
		            };

                    // Asset paths are prefixed with the playlist folder when there is one: folder
                    // "music" and uri "a.mp3" open "music/a.mp3".
                    if(item.isAsset())
                    {
                        final AssetInfoTask task
                            = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String file = item.uri;

		                    // add app folder if there is one
		                    String appFolder = playlist != null ? playlist.folder : null;
		                    if(appFolder != null && !"".equals(appFolder))
		                    {
		                    	file = appFolder + "/" + file;
		                    }

                            AssetFileDescriptor fd = getAssets().openFd(file);
                            task.execute(fd);
                        }
                        catch(IOException e)
                        {
                            // A failed open clears the fetch state and, through the handler,
                            // removes the progress dialog and shows an error toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            // cancel the progress dialog
                            if(handler != null)
                            {
                                // Posted so the dialog removal happens after onPrepareDialog has
                                // returned.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Radio27350.this, R.string.track_info_error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        final RemoteTrackInfoTask task
    			            = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
            	// With no track to fetch, the progress dialog is removed on the next handler turn.
            	if(handler != null)
            	{
            		handler.post(new Runnable()
            		{
            		    @Override
            		    public final void run()
            		    {
            		        removeDialog(DIALOG_GETTING_TRACK_INFO);
            		    }
            		});
            	}
            }
	        break;
		}
    }

    /**
     * The share item is kept and pinned to the action bar only when shareMenuEnabled. The refresh
     * item is kept only when needRefreshAction, and a spinner that was requested earlier is
     * started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if(shareItem != null)
	        {
	            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if(shareItem != null)
		        {
	        	    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	    shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
	        }
        }
        else
        {
	        menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if(startProgressWhenReady)
	        {
	        	showRefreshAction();
	        }
        }
        else
        {
        	refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the info task and the flashing and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(trackInfoTask != null)
        {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
        }
        gettingTrackInfo = null;

        if(blinker != null) blinker.stop();
        audioService = null;
    }

    /**
     * Share text prefers the service's now playing text wrapped in listening_to, then the
     * playlist's current item, then the app name. A remote current item adds its uri after a
     * space, for example the playing text followed by a stream uri.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean handled = false;

        switch(item.getItemId())
        {
        case R.id.share:
			String nowPlaying = "";

			if(audioService != null && audioService.hasTrack())
			{
				String temp = audioService.getNowPlayingText();
				if(temp != null && temp.length() > 0
						&& !temp.equals(getString(R.string.no_track)))
				{
                    nowPlaying = getString(
                            R.string.listening_to, temp);
				}

				AudioItem item2 = audioService.getCurrentItem();
				if(item2 != null && item2.isRemote())
				{
					if(nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item2.uri;
				}
			}
			// now playing from current track in playlist
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlaying = getNowPlayingText(playlist.getCurrentItem());
			}

			// default to app name if there is no title available
            if(nowPlaying.length() == 0)
            {
                nowPlaying = getString(
                        R.string.listening_to,
                        AppInfo.getAppName(this, themeStyle));
            }

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);

    		handled = true;
	        break;

    	// Stop from the menu sends the stop action without checking which playlist the service is
    	// on.
    	case R.id.stop:
			if(audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
    		handled = true;
            break;

    	// Saves preferences, then asks the manager to expand the playlist again.
    	case R.id.refresh:
    		savePreferences();
			expandPlaylist();
        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
    		handled = true;
            break;

		// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives the
		// item.
		case R.id.shuffle_mode_on:
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;

		case R.id.shuffle_mode_off:
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

		// Repeat changes need a playlist; without one, handled stays false and the base class gets
		// the item.
		case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

		case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

		case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

		// This entry only shows the no_current_track toast.
		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The fetch target is saved only while a fetch is running, so a restore reads null
        // otherwise.
        if(gettingTrackInfo != null)
        {
        	state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        state.putString("LastBad7Html", lastBad7Html);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is captured only while it is open; otherwise the earlier value stays
        // unsaved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
            	trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save view status
        state.putString("StatusText", statusText);
    }
    
    /**
     * Binds to the audio service with the START action and player type 3, registers the three
     * receivers, and refreshes the now playing display.
     */
    @Override
    protected void onStart()
    {
        // start play service
        super.onStart();

        playerStyle = PodcastPreferences.getPlayMode(this);

        // Skips binding when already bound or while a bind is in flight.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playServiceIntent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
            playServiceIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
            bindService(playServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // register the receivers as needed
        if(audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        // Uses whatever service reference is held: on the first start it is still null and the
        // call does nothing.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync, unbinds the service, unregisters the receivers and drops the cached
     * views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Radio27350_PlaylistManager.isSavingOrExpanding(this))
        {   
            savePlaylist();
        }
        
        if(cacheSyncTask != null)
        {
	        cacheSyncTask.cancel(true);
			cacheSyncTask = null;
        }
        
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister receivers
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping trackTitleView makes the next updateNowPlaying push the service's title again,
        // since it only sets the title when this view is null.
        trackTitleView = null;
        seekBar = null;

        // hide refresh progress
        hideRefreshAction();
    }

    /**
     * On return from the write-settings screen, a granted right resumes setSoundWithPermission
     * with the remembered type and track; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When an expandable playlist is in use, the manager's saved status is checked again on
     * return. An EXPANDED status expands once more, and a SAVED status loads the saved file with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio27350_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
		return getString(R.string.Radio27350_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
		// Delegates to the static checker with "material".
		return themeChecker.isReachable(this, "material");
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A color of -1 means no swatch, leaving the music controls' background unchanged; the appbar
     * color is always passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int appbarColor)
    {
        if(color != -1)
        {
            // set swatch color
            toolbarColor = color;

	        // update color
	        LinearLayout musicView = (LinearLayout)findViewById(R.id.music_controls);
	        if(musicView != null) musicView.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(appbarColor);
    }

    /**
     * Picks the text color from the toolbar theme when appbarColor is -1, otherwise uses
     * appbarColor. It then derives the accent from the theme and tints the controls. If the theme
     * attribute resolves to 0, textColor keeps its previous value.
     */
    private void applyThemeColor(int appbarColor)
    {
        if(appbarColor == -1)
        {
	        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	        if(themeId != 0)
	        {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
	        }
        }
        else
        {
        	textColor = appbarColor;
        }

        // The accent defaults to the text color and is replaced only when the toolbar theme
        // exists.
        accentTextColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
    	    accentTextColor = ThemeUtils.getAccentColor(
    	    		ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // update control colors
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) play.setColorFilter(
        		textColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) pause.setColorFilter(
        		textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) trackTitle.setTextColor(textColor);

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if(timeText != null) timeText.setTextColor(textColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if(stop != null) stop.setColorFilter(
        		textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the repeat mode to the service and to the activity's list, then stores it by enum
     * name under REPEAT_MODE. The options menu passes a null message, so only the repeat indicator
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // set mode in connected music service
        if(audioService != null) audioService.setRepeatMode(mode);

        // set mode in activity list
        if(playlist != null) playlist.repeatMode = mode;

        // save the mode for next time
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev137436.app214243.AudioActivity",
                Context.MODE_PRIVATE);
        if(prefs != null)
        {
	        SharedPreferences.Editor editor = prefs.edit();
	        if(editor != null)
	        {
		        editor.putString("REPEAT_MODE", mode.name());
		        // commit writes synchronously, so the mode is on disk before the toast appears.
		        editor.commit();
	        }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
        	showToast(toastMessage);
        }
    }

    /**
     * Sets shuffle on both the activity list and the service's own list, which may be a separate
     * object, then stores it under PLAYLIST_MODE.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String toastMessage)
    {
        if(playlist != null) playlist.shuffleMode = mode;

        Playlist serviceList = null;
        if(audioService != null) serviceList = audioService.getPlaylist();
        if(serviceList != null) serviceList.shuffleMode = mode;

        // save the mode for next time
        SharedPreferences prefs = getSharedPreferences(
        		"com.mivorio.dev137436.app214243.AudioActivity",
        		Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0)
        {
        	showToast(toastMessage);
        }
    }

    /**
     * Below API level 23 the write-settings right is treated as granted.
     */
    private boolean canWriteSettings()
    {
		return Build.VERSION.SDK_INT >= 23
				? Settings.System.canWrite(this)
				: true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasPhoneService()
    {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the listening_to text for one item. Title "T" with album "A" and year "Y" gives "T
     * (A, Y)". With album, artist and year it gives "T (A, B, Y)". An artist alone gives "T (B)".
     * With no title the uri is used, and a remote item also gets its uri appended after a space.
     */
    private String getNowPlayingText(
        AudioItem item)
    {
        String nowPlaying = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean getAlbum = album != null && album.length() > 0;
				boolean getArtist = artist != null && artist.length() > 0;
				boolean getYear = year != null && year.length() > 0;

				// information available in ID3 tags
				if(getAlbum || getArtist || getYear)
				{
					nowPlaying = title + " (";

					if(getAlbum)
					{
						nowPlaying = nowPlaying + album;

						  if(getArtist)
						  {
							  // separate album and artist with a comma
							  nowPlaying = nowPlaying + ", " + artist;
						  }

						  if(getYear)
						  {
							  // separate album and year with a comma
							  nowPlaying = nowPlaying + ", " + year;
						  }
					}
					else
					{
						if(getArtist)
						{
							nowPlaying = nowPlaying + artist;

							if(getYear)
							{
								// separate artist and year with a comma
								nowPlaying = nowPlaying + ", " + year;
							}
						}
						else if(getYear)
						{
							nowPlaying = nowPlaying + year;
						}
					}

					nowPlaying = nowPlaying + ")";
				}
				// just use the title
				else
				{
					nowPlaying = title;
				}

                if(item.isRemote())
                {
		        	if(nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
			}
			else
			{
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
			}
		}

        // Even a null item yields the listening_to text, wrapped around an empty string.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    // hands the new playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newList)
    {
        // Without a service or a new list nothing happens. With a service that has no list, the
        // new list is simply handed over.
        if(audioService != null && newList != null)
        {
        	Playlist serviceList = audioService.getPlaylist();

        	if(serviceList != null)
        	{
        		// Playlist.prepare runs before the comparisons below.
        		Playlist.prepare();

                // The comparison uses the activity's current playlist field. When the service
                // already holds that list, index matching is skipped and only the playback state
                // is copied.
                if(!serviceList.isEqualTo((Object)playlist))
                {
                    if(!serviceList.isSamePlaylist(newList))
                    {
                        // A service playing an unrelated playlist is left alone, and this return
                        // also skips the setPlaylist call at the end.
                        return;
                    }

	       	        // The service list's index is kept when its item matches the service's current
	       	        // item. Otherwise the current item is searched in the new list, first as an
	       	        // item and then by uri. For example, a current item found at position 2 of the
	       	        // new list gives index 2.
	       	        int listPosition = serviceList.getCurrentIndex();
	       	        if(listPosition == -1 || !AudioItem.areSame(serviceList.getItem(listPosition),
		        		    audioService.getCurrentItem()))
	       	        {
		       	        AudioItem item = audioService.getCurrentItem();

	       		        if(item != null)
	       		        {
	       			        // try to match tracks
	       			        listPosition = newList.indexOf(item);

	       			        // otherwise match by uri
	       			        if(listPosition == -1)
	       			        {
	       				        listPosition = newList.indexOf(
	       						        item.uri);
	       			        }
	       		        }
	       		        else
	       		        {
	       		            listPosition = -1;
	       		        }
	       	        }

                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if(newList.isValidIndex(listPosition))
                    {
            	        newList.setCurrentIndex(listPosition);
                    }
                }

                // save our playback state
                newList.playbackState = audioService.getState();
            }

            // save the playlist in the audio service
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Play hands the activity's list to the service and asks it to play the list's current index,
     * or 0 when there is no list. Pause and stop only forward the action.
     */
    @Override
    public void onClick(View v)
    {
        if(v == null) return;

    	switch(v.getId())
    	{
    	case R.id.play:
        	if(audioService != null)
        	{
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playServiceIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playServiceIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
                startService(playServiceIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
            }
    		break;

    	case R.id.pause:
        	if(audioService != null)
        	{
	            Intent playServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(playServiceIntent);
        	}
    		break;
	
    	case R.id.stop:
        	if(audioService != null)
        	{
	            Intent playServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(playServiceIntent);
        	}
    		break;
	
    	case R.id.prev:
            // When the service is on this playlist, rewind and skip go to it. Otherwise only the
            // local index moves and the rows are redrawn, so nothing starts playing.
            if(isPlayingThisPlaylist())
            {
                Intent playServiceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(playServiceIntent);
    	    }
    	    else if(playlist != null)
    	    {
    			playlist.previous();
    			RecyclerView.Adapter adapter = trackList.getAdapter();
		        if(adapter != null) adapter.notifyDataSetChanged();
    	    }
    	    else
    	    {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    }
    		break;
	
		case R.id.next:
	        if(isPlayingThisPlaylist())
	     	{
                Intent playServiceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(playServiceIntent);
	        }
    	    else if(playlist != null)
    	    {
    			playlist.advance(Playlist.AdvanceReason.MANUAL);
    			RecyclerView.Adapter adapter = trackList.getAdapter();
		        if(adapter != null) adapter.notifyDataSetChanged();
    	    }
    	    else
    	    {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    }
    		break;
    	
    	// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
    	case R.id.indicator_shuffle:
            if(getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch(getRepeatMode())
            {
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
            }
            break;
    	}
    }

    private Playlist.ShuffleMode getPlaylistOrder()
    {
    	// Starts unset, so the fallbacks below pick the mode.
    	Playlist.ShuffleMode playlistOrder = null;

    	if(playlistOrder == null)
    	{
	        if(playlist != null)
	        {
	    	    playlistOrder = playlist.shuffleMode;
	        }
	        else if(audioService != null)
	        {
	    	    playlistOrder = audioService.getShuffleMode();
	        }
	        else
	        {
	    	    playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
	        }
    	}

        return playlistOrder;
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE intent is sent, so
     * the manager finds it when it handles the intent. It is saved as Radio27350_playlist.json.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.action.SAVE", null, this, Radio27350_PlaylistManager.class);
    	managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27350_playlist.json");
    	Radio27350_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults)
    {
        // The request code is the permission type chosen in onContextItemSelected, and the track
        // comes from pendingPermissionTrack. An empty result array means the request was cancelled
        // and nothing is set.
        switch(requestCode)
        {
        case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAudioAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode,
                    permissions,
                    grantResults);
            break;
        }

        // clear permission request
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * True only with a service, a playlist and a service list that isSamePlaylist accepts.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
    * Sets the status text shown as the track title
    **/
    private void setTrackTitle(String title)
    {
    	// The text is stored first, so a title set before the view exists is still saved and
    	// restored.
    	statusText = title;
    	if(trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	if(trackTitleView != null) trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        // The time view is looked up once and cached; a missing view just skips the text.
        if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setText(text);
    }

    /**
     * Asks the manager to load the saved list, passing the maximum age in milliseconds: 86,400,000
     * for a day, or 0 while the track info dialog is involved.
     */
    private void loadPlaylist(long cacheTime)
    {
        Intent managerIntent = new Intent("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.action.LOAD", null, this, Radio27350_PlaylistManager.class);
    	managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27350_playlist.json");
        managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
    	startService(managerIntent);
    }

    /**
     * Sends an expand intent to the playlist manager with a freshly built playlist
     */
    private void expandPlaylist()
    {
        // The manager gets an empty built list carrying the folder, shuffle mode and class name, plus the
        // resource array ids to fill it from. SAVE_AFTER_EXPANDING asks it to store the result
        // under the same file name.
        Intent managerIntent = new Intent("com.mivorio.dev137436.app214243.Radio27350.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27350_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio27350/radio_playlist_214243_137436_27350";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio27350_PlaylistManager.setCurrentPlaylist(builder.build());

    	managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27350_track_files);
    	managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27350_track_titles);
    	managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27350_track_descriptions);
    	managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27350_track_types);
        managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27350_playlist.json");
        managerIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // The spinner starts now, or is queued until the options menu exists.
        showRefreshAction();
    }

    private void savePreferences()
    {
        if(layoutManager != null)
        {
	    	// Stores the first fully visible row, or 0 when none is, together with the playlist's
	    	// playback state name and current index.
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
			        editor.putInt("listIndex", listIndex);

	    	        if(playlist != null)
	    	        {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
	    	        }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise hands it the current playlist. Then it scrolls
     * back to the saved row and, when a refresh is pending, starts track 0.
     */
    private void setupTrackList()
    {
        if(trackList != null)
        {
            // create adapter to display tracks
            if(trackList.getAdapter() == null)
            {
	            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27350));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                if(adapter != null) adapter.setPlaylist(playlist);
            }

            // restore list state
	        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	        if(prefs != null)
	        {
			    int listIndex = prefs.getInt("listIndex", 0);
			    if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
	        }

            // start playing first music in list
            if(refreshPending && playlist != null && audioService != null)
            {
            	// Track 0 starts when the service is stopped, or when it is paused on another
            	// playlist; a service paused on this list is left alone.
            	boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            	if(audioService.isStopped())
            	{
		            playTrack(0);
            	}
            	else if(audioService.isPaused() && !playingPlaylist)
            	{
		            playTrack(0);
            	}

		    	// Cleared even when nothing was played, so the refresh plays at most once.
		    	refreshPending = false;
            }
        }
    }

    /**
    * Plays the track at the given position
    **/
    private void playTrack(int id)
    {
		if(playlist != null)
    	{
    		playlist.setCurrentIndex(id);
    	}

        // start selected song
        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem trackToPlay = adapter != null ? (AudioItem)adapter.getItem(id) : null;
        if(trackToPlay != null && audioService != null)
        {
            // make sure service list is the same as ours
	        audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playServiceIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", id);
            startService(playServiceIntent);

            // Forces updateNowPlaying to push the new title into the view.
            trackTitleView = null;

            // If the service is not bound yet, binding with the play intent lets
            // onServiceConnected refresh the screen later.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(playServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
            	updateNowPlaying();
            }
        }
    }

    private void showToast(String text)
    {
    	// Empty or null text shows nothing.
    	if(text != null && text.length() > 0)
        {
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
        	
        	if(toast != null)
        	{
	            toast.setText(text);
	            toast.show();
        	}
        }  
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException. Every call shown here passes one of the three handled types.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch(type)
        {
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

    /**
     * Records the pending type and track, then checks the storage permission. If a rationale is
     * needed, the explanation dialog runs first; otherwise permission is requested directly. Once
     * granted, the sound is set at once and the pending pair is cleared.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        // check for external storage permission
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
            	showPermissionDialog(
            		getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener()
            	    {
                        @Override
            	    	public final void onClick(DialogInterface dialog, int whichButton)
            	    	{
                            switch(whichButton)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
    	                        ActivityCompat.requestPermissions(Radio27350.this,
    	                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
    	                                pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
            	    	}
            	    },
                	new DialogInterface.OnCancelListener()
    				{
                        @Override
    					public final void onCancel(DialogInterface dialog)
    					{
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
    					}
    				});
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        }
        else
        {
            switch(type)
            {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
            	setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            	break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
            	setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
            	setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            	break;
            }

            // clear permission request
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Records the pending pair, then offers to open the system write-settings screen for this app.
     * onActivityResult picks up the answer under REQUEST_CODE_PERMISSION_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton)
                {
                    switch(whichButton)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
                        startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not live, and that a ringtone has a phone. Each failure shows its
     * own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAudioAsSound(int trackIndex, int type)
    {
	    // Get external storage state
	    String state = Environment.getExternalStorageState();
	    if(Environment.MEDIA_MOUNTED.equals(state))
	    {
		    if(playlist != null)
		    {
		        // Checks to see if the array index is within the track array
		    	AudioItem item = playlist.isValidIndex(trackIndex)
		    	    ? playlist.getItem(trackIndex)
		    	    : null;
		
		        if(item != null)
		        {
		        	if(item.type.isLive())
		            {
		                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
		                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	                }
		            else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		            {
		                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		            }
		            else
		            {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
	    else
	    {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
	    }
    }

    /**
     * Does nothing unless the service is on this playlist. The title is only pushed when
     * trackTitleView is null, that is after onStop or playTrack. The progress loop starts when
     * playing and a time view exists.
     */
    private void updateNowPlaying()
    {
        if(audioService != null && isPlayingThisPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if(pos != -1)
                {
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText("0:00");
                }
                // Starting the loop here lets a screen that returns to a playing service resume
                // its once-per-second updates.
                if(audioService.isPlaying() && timeView != null)
                {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * False for a null uri or for the uri that failed last time.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog and fills
     * the dialog fields. Stream stats are used only when the info is not the shared empty
     * instance, compared by reference.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
	    trackInfoTask = null;
        gettingTrackInfo = null;

        // hide progress dialog and show the gathered info
        if(handler != null)
        {
	        handler.post(new Runnable()
			{
                @Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

			        if(info != null
			                && info != ShoutcastInfo.empty())
			        {
				        // The song title goes two line separators below the item title, for
				        // example the station name, a blank line, then the song.
				        final String r = System.getProperty("line.separator");

			        	if(info.getSongTitle().length() > 0)
				        {
				        	trackInfoTitle
				                = item.title
					                + r + r
					                + info.getSongTitle();
				        }
				        else
				        {
				        	trackInfoTitle = item.title;
				        }

			        	// A non-zero online value is shown as online. The counts, peak, maximum
			        	// and bitrate are filled into the format strings.
			        	trackInfoShoutcast
			        	  = (info.online != 0
			        	                ? getString(
                                R.string.metadata_status_online)
						        : getString(
                                R.string.metadata_status_offline))
	                  			+ r + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)
		                        + r + getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners)
		                        + r + getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners)
		                        + r + getString(R.string.metadata_bitrate
                            , info.bitrate);
			        }
			        else
			        {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
			        }

             		// Stream items have no tag data, so these sections are emptied and hidden by
             		// onPrepareDialog.
             		trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
				}
	        });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by whichButton; dismissing the dialog
     * by other means goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener yesNoListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, yesNoListener)
	        .setNegativeButton(android.R.string.cancel, yesNoListener)
	        .setOnCancelListener(cancelListener)
	        .create()
	        .show();
    }

    /**
    * Updates the play/pause buttons based on if music is playing
    **/
    private void updatePlayPauseButtons(boolean playing)
    {
    	if(playing && isPlayingThisPlaylist())
        {
	    	if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
	        if(playButton != null) playButton.setVisibility(View.GONE);
	
	        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
	        if(pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
	        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
	        if(playButton != null) playButton.setVisibility(View.VISIBLE);
	
	        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
	        if(pauseButton != null) pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Before the options menu exists only the flag is set, and onCreateOptionsMenu calls this
     * again once the refresh item is found.
     */
    private void showRefreshAction()
    {
    	if(refreshMenuItem != null)
    	{
        	MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    		startProgressWhenReady = false;
    	}
    	else
    	{
        	startProgressWhenReady = true;
    	}
    }
    
    /**
     * Removes the spinner view and clears the pending flag, so a later menu creation does not
     * restart it.
     */
    private void hideRefreshAction()
    {
    	if(refreshMenuItem != null)
    	{
        	MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    	}
    	startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the audio
     * service is playing, reading the activity's fields from the background thread. The activity
     * field must be set before execute. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio27350 activity;

        @Override
    	protected final Object doInBackground(Object[] params)
    	{
            boolean cacheChanged = false;
            if(activity.playlist != null && activity.cacheService != null)
            {
	            // Both cache settings are read once per run.
	            boolean saveEnabled = CacheSettings.isCacheEnabled();
	            boolean autoQueueEnabled = CacheSettings.autoDownload();
                if(activity.audioService != null)
                {
                    boolean matchesPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	            	// When the service plays another playlist, AudioItem.empty() is the comparison
	            	// item.
	            	AudioItem serviceItem = matchesPlaylist
	            			? activity.audioService.getCurrentItem()
	            			: AudioItem.empty();
	            	int playlistSize = activity.playlist.size();
	            	for(int i = 0; i < playlistSize && !isCancelled(); ++i)
	            	{
	            		AudioItem item = activity.playlist.getItem(i);
		                if(item != null)
		                {
		                    String filePath = item.uri;
		                    boolean isServiceItem = item.isSameAs(serviceItem);

                            // A completed record counts as incomplete when caching is off or its
                            // file is missing. A queued record is downloaded when auto-download is
                            // on and the item is downloadable and not live. A playing or streaming
                            // record that is not the service's current item is set to STOPPED.
                            if(activity.cacheService.contains(filePath))
                            {
                                CacheItem cacheItem
                                        = activity.cacheService.getItem(filePath);

                                // if item is cached and complete, but is not on disk,
                                // then mark as incomplete
                                if(cacheItem.completed
                                    && !(saveEnabled
                                        && activity.cacheService != null
                                        && filePath != null && filePath.length() > 0
                                        && new File(activity.cacheService.getPath(filePath)).exists()))
                                {
		                        	activity.cacheService.setCompleted(filePath, false);
		                        	cacheChanged = true;
                                }

            		        	CacheItem.CacheState state = cacheItem.state;
		                        if(autoQueueEnabled && state == CacheItem.CacheState.QUEUED)
		                        {
		                        	if(item.isDownloadable() && !item.type.isLive())
		                        	{
		                                activity.cacheService.download(item.uri, false, false);
		                        	}
		                        }
		                        else if(state == CacheItem.CacheState.PLAYING
		                        		|| state == CacheItem.CacheState.STREAMING)
		                        {
		                        	// if it's not the item or the list we have playing, then it's stopped
		                            if(!matchesPlaylist || !isServiceItem)
		                            {
		        			            activity.cacheService.setState(filePath, CacheItem.CacheState.STOPPED);
		        			            cacheChanged = true;
		                            }
		                        }
                            }

                            // now check for an item we're playing
                            if(matchesPlaylist && isServiceItem)
                            {
                            	if(activity.audioService.isPlaying())
                            	{
                            		if(activity.audioService.isStreaming())
                            		{
		                    			activity.cacheService.setState(filePath, CacheItem.CacheState.STREAMING);
		                    			cacheChanged = true;
                            		}
                            		else
                            		{
		                    			activity.cacheService.setState(filePath, CacheItem.CacheState.PLAYING);
		                    			cacheChanged = true;
                            		}
                            	}
                            	else if(activity.audioService.isPaused())
                            	{
	                    			activity.cacheService.setState(filePath, CacheItem.CacheState.PAUSED);
	                    			cacheChanged = true;
                            	}
                            }
		                }
	            	}
                }
            	else // can't save state without audio service
                {
                	// make sure all completed items exist, or are marked incomplete
                	int playlistSize = activity.playlist.size();
	            	// Without an audio service only the completed-but-missing check runs.
	            	for(int i = 0; i < playlistSize && !isCancelled(); ++i)
	            	{
	            		AudioItem item = activity.playlist.getItem(i);
		                if(item != null)
		                {
		                    String filePath = item.uri;

                            if(activity.cacheService.contains(filePath)
                                && activity.cacheService.getItem(filePath).completed
                                && !(saveEnabled
                                    && activity.cacheService != null
                                    && filePath != null && filePath.length() > 0
                                    && new File(activity.cacheService.getPath(filePath)).exists()))
                            {
                                activity.cacheService.setCompleted(filePath, false);
                                cacheChanged = true;
                            }
		                }
	            	}
                }
            }

            // The boolean is boxed to an Object and unboxed again in onPostExecute.
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean cacheChanged = (Boolean) result;
	        // Rows are redrawn only when a record changed, the task was not cancelled and the list
	        // still exists.
	        if(!isCancelled() && cacheChanged && activity.trackList != null)
	        {
				RecyclerView.Adapter adapter
				    = activity.trackList.getAdapter();
		        if(adapter != null) adapter.notifyDataSetChanged();
	        }
        }

        @Override
		protected final void onCancelled()
		{
		}
    }
}
