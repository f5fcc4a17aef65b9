/*
 * Shows a station's track list in a RecyclerView and controls playback through a bound
 * AudioService, with a separate playlist manager service that loads, expands and saves the
 * playlist in the background and reports back by broadcast. onCreate builds the playlist straight
 * from string-array resources or asks the manager for it. onStart binds the player and registers
 * three receivers, and onStop unregisters them again. Playlist broadcasts replace the playlist
 * field and hand it to the service, while player broadcasts drive the title, time text and
 * play/pause buttons. Context menu items start track info, sound setting behind permission checks,
 * sharing and cache actions.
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
 * The adapter built in refreshTrackList is given this activity as both its track click listener
 * and its track menu listener, and the control buttons wired in onCreate report to onClick.
 */
public class Radio27341 extends MivorioActivity  implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

    // ********************************************************************
    // App constants
    // ********************************************************************
	
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for the managed showDialog flow. The progress dialog starts the info fetch in
	 * onPrepareDialog, and the info dialog shows the fields that fetch filled in.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
     * dialog, status text and refresh state survive a restart of the activity.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Preferences file, opened by name, that holds the shuffle and repeat mode names. The list
     * index and playback state go to getPreferences instead, which is private to this activity.
     */
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev137436.app214243.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYBACK_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Name set on both the playlist built from resources in onCreate and the template handed to
     * the manager in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio27341/radio_playlist_214243_137436_27341";
    private static final String PLAYLIST_FILE_NAME = "Radio27341_playlist.json";
    /**
     * File name queued with the cache service as soon as cacheConnection is connected.
     */
    private static final String CACHE_FILE_NAME = "Radio27341_cache.dat";

    /**
     * Actions and extras exchanged with AudioService. The five broadcast actions below are the
     * ones the filter built in onStart listens for.
     */
    private static final String ACTION_START_AUDIO = "com.mivorio.dev137436.app214243.audio.action.START";
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.mivorio.dev137436.app214243.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app214243.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app214243.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.mivorio.dev137436.app214243.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev137436.app214243.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE";

    /**
     * Cache service actions, sent as intents only when cacheService is null. When it is set, its
     * methods are called directly.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev137436.app214243.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app214243.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app214243.extra.AUTOPLAY";

    /**
     * Broadcasts from SetRingtoneService and the extras setItemAsSound packs into its start
     * intent.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev137436.app214243.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Commands sent to Radio27341_PlaylistManager and the broadcasts it answers with, which
     * PlaylistManagerReceiver handles. The playlist itself travels through the manager's static
     * setCurrentPlaylist and getCurrentPlaylist, not through these extras.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev137436.app214243.Radio27341.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS";

    /**
     * Written into audioService.playerType each time this activity hands the service a playlist,
     * and sent as EXTRA_PLAYER_TYPE when binding and playing.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3 below.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes, one per kind of sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes serve as both the runtime permission request code and pendingPermissionType.
     * requestSoundWithPermission and onRequestPermissionsResult map each one to a sound type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Sound types differ from the request codes (alarm is 4, its request code is 3), so they are
     * always mapped through a switch and never passed through as is.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // Context menu groups
    private static final int MENU_SET_SOUND_RINGTONE = 1;
    /**
     * Context menu group ids. The menu item id carries the list index. onCreateTrackMenu adds only
     * the groups for track info, ringtone, notification, alarm and share, while
     * onContextItemSelected dispatches every group listed here.
     */
    private static final int MENU_SET_SOUND_NOTIFICATION = 2;
    private static final int MENU_SET_SOUND_ALARM = 3;
    private static final int MENU_SHARE_TRACK = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_RESUME = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESTART = 18;
    private static final int MENU_DELETE = 19;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is passed as the max age when loading the
     * saved playlist file.
     */
    private static final long EXPANDED_PLAYLIST_AGE = 24L * 60L * 60L * 1000L; // in milliseconds

    // ********************************************************************
    // App management
    // ********************************************************************

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Starts at -1. onCreate fills it from AppInfo.getAccentColor when it is still -1, and it is
     * passed to AppInfo.getAppName for the fallback share text.
     */
    int stationId = -1;
    /**
     * A pending sound request held across the rationale dialog, the permission prompt and the
     * settings screen, with -1 meaning none. Every outcome path resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private CacheListenerHolder loadingState;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Created on first use in showToast and then reused, so a new message replaces the text of the
     * one already showing.
     */
    private Toast toast = null;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    // ********************************************************************
    // Analytics
    // ********************************************************************

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Radio27341_activity_title);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
    	return "Radio".toLowerCase() + "_event";
    }

    // ********************************************************************
    // Views
    // ********************************************************************

    private int textColor = 0xDFFFFFFF;
    /**
     * Defaults until applyThemeColors replaces them. textColor tints the control icons and the
     * title and time text.
     */
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private TextView titleText;
    private TextView timeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone. A missing manager
     * counts as phone-capable. The result hides the ringtone menu item and makes setItemAsSound
     * refuse ringtones.
     */
    private boolean isPhoneCapable() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	
    	if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    		return false;
    	
    	// If we can't tell what kind of phone it is, assume it can play ringtones.
    	return true;
    }

    /**
     * A themeAccentColor of -1 means the caller has no accent. textColor is then taken from the
     * toolbar theme when that attribute resolves to a resource, and otherwise keeps its current
     * value.
     */
    private void applyThemeColors(int themeAccentColor) {
    	if (themeAccentColor == -1) {
    		int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    		
    		if (themeResourceId != 0) {
    	        textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
    		}
    	}
    	else {
    		textColor = themeAccentColor;
    	}

    	// accentColor starts equal to textColor and stays so unless the toolbar theme resolves. In
    	// that case ThemeUtils.getAccentColor gets textColor as its second argument.
    	accentColor = textColor;

    	int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

    	if (themeResourceId != 0) {
    		accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), textColor);
    	}
    	
    	// The control views come from the radio_controls layout inflated in onCreate and may be
    	// absent, so each one is tinted or coloured only when found. SRC_IN replaces the icon
    	// colour while keeping its shape.
    	ImageView play = (ImageView)findViewById(R.id.play);
    	
    	if (play != null)
    		play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	
    	ImageView pause = (ImageView)findViewById(R.id.pause);
    	
    	if (pause != null)
    		pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    	
    	TextView title = (TextView)findViewById(R.id.track_title);
    	
    	if (title != null)
    		title.setTextColor(textColor);
    	
    	TextView time = (TextView)findViewById(R.id.time_current);
    	
    	if (time != null)
    		time.setTextColor(textColor);
    	
    	ImageView stop = (ImageView)findViewById(R.id.stop);
    	
    	if (stop != null)
    		stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    // ********************************************************************
    // Services
    // ********************************************************************

    private boolean cacheBound;
    /**
     * serviceBinding marks a bindService call still waiting for onServiceConnected, so onStart
     * does not bind twice. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;

    // bindings
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef supplies the service instance, and audioService is checked
            // for null below before it is used.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons from the service as soon as it is connected,
            // before the playlist is reconciled below.
            updatePlaybackUi();
            
            if (audioService != null) {
            	// When the service is paused on this playlist, the time text starts blinking, just
            	// as a Paused broadcast would make it.
            	if (Radio27341.this.isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    	if (blinkTimer != null)
                    		blinkTimer.start();
                    }
            	}
            }
            
            if (playlist != null && audioService != null) {

            	// Reconciles the two playlists. A service without one, or with an empty one, gets
            	// ours without auto play. A service already on the same playlist keeps its own
            	// instance, which becomes ours and feeds the adapter. A different playlist in the
            	// service is left untouched.
            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {
            		// If there is no playlist in the service, use the one we have.
              		audioService.setPlaylist(playlist);
            		audioService.playerType = PLAYER_TYPE_RADIO;
            		audioService.setAutoPlay(false);
            	}
            	else {
            		// If the service has the same playlist, use the one in the service
            		// and update the adapter to use it.
                	if (playlist.isSamePlaylist(servicePlaylist)) {
                		// Taking the service's instance makes the adapter show the current index
                		// and state the service is actually using.
                		playlist = servicePlaylist;
                		audioService.playerType = PLAYER_TYPE_RADIO;
                		audioService.setAutoPlay(false);
		    
                		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
    			
                		if (adapter != null)
                			adapter.setPlaylist(servicePlaylist);
        			}
            	}

            	// If we were auto-playing, start playing.
            	if (pendingAutoPlay) {
            		// Clears the flag after starting track 0, so the play happens once even if the
            		// service connects again.
            		playTrackAt(0);
            		pendingAutoPlay = false;
            	}
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Queues CACHE_FILE_NAME with the cache service as soon as the connection comes up.
            cacheService.queueFile(CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
         	// Clears loadingState together with the bound flag when the cache service goes away.
         	loadingState = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean blinkOn = false;
    
    /**
     * Each run of the RepeatingTask flips the time text between visible and invisible, which makes
     * it blink. The Preparing, Stopped and Playing states stop the task and leave the text
     * visible, and Paused starts it again.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {	
    	@Override
    	public void run() {
			if (timeText != null) {
	    	    if (blinkOn)
	    	    	timeText.setVisibility(View.VISIBLE);
	    	    else
	    	    	timeText.setVisibility(View.INVISIBLE);
	    	    
	    	    // The flip happens after setting visibility, so the run after a hidden one shows
	    	    // the text.
	    	    blinkOn = !blinkOn;
			}
    	}
    });
    
    private SeekBar seekBar;

    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     * Task callbacks use it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the player position and shows it. A position of -1 means none and shows "0:00". While
     * the service reports playing, the runnable posts itself again after 1000 ms, so the chain
     * stops on its own once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        	if (audioService != null) {

	            if (seekBar != null) {
		            // update seek progress
		            int position = audioService.getPosition();
		            
		            // When no position is known, progress is set to the raw -1 and the label to
		            // "0:00".
		            if (position != -1) {
			            seekBar.setProgress(position);
			            setTimeText(TimeFormatter.format(position));
		            }
		            else {
			            seekBar.setProgress(position);
			            setTimeText("0:00");
		            }
		
	            	// if player is playing, update seek progress every second
		            if (audioService.isPlaying()) {
		                // Reposts on the seek bar when there is one, and otherwise on timeText in
		                // the branch below.
		                seekBar.postDelayed(progressUpdater, 1000);
		            }
	            }
	            else {
		            int position = audioService.getPosition();
		            
		            if (position != -1) {
		            	setTimeText(TimeFormatter.format(position));
		            }
		            else {
			            setTimeText("0:00");
		            }
		
	            	// if player is playing, update seek progress every second
		            if (audioService.isPlaying()) {
		                timeText.postDelayed(progressUpdater, 1000);
		            }
	            }
        	}
        }
    };

    /**
     * Looks up the time view lazily because it lives in the stub layout inflated in onCreate.
     */
    private void setTimeText(String text) {
    	if (timeText == null)
    		timeText = (TextView)findViewById(R.id.time_current);
    	
    	if (timeText != null)
        	timeText.setText(text);
    }

    /**
     * The text last passed to setTitleText. It is saved in the bundle, and the receiver compares
     * it against the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Records statusText even when the view cannot be found, so the text is restored once the view
     * exists.
     */
    private void setTitleText(String text) {
    	statusText = text;
    	
    	// A null titleText also works as a signal. updatePlaybackUi sets the title only while
    	// titleText is null, and playTrackAt nulls it to force a fresh title from the service.
    	if (titleText == null)
    		titleText = (TextView)findViewById(R.id.track_title);
    	
    	if (titleText != null)
        	titleText.setText(text);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
    	if (message != null && message.length() > 0) {
    		if (toast == null)
    			toast = Toast.makeText(Radio27341.this, "", Toast.LENGTH_SHORT);
    		
        	if (toast != null) {
        		toast.setText(message);
            	toast.show();
        	}
    	}
    }

    // ********************************************************************
    // Dialogs
    // ********************************************************************
    private View trackInfoView;
    /**
     * Values shown by the info dialog. setTrackInfo fills them, onPrepareDialog reads them, and
     * the bundle carries them across recreation so the dialog can be rebuilt. Empty or null
     * strings hide their section.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    // The tags read for the item whose info is being fetched; null when none were read.
    TrackInfo trackInfoTags;
    
	/**
	 * pendingTrackInfoItem is non-null while info for that item is being fetched, and it is saved
	 * as a parcelable so onCreate can tell a fetch was under way. trackInfoTask is the running
	 * fetch that cancel and onDestroy stop.
	 */
	AudioItem pendingTrackInfoItem;
	Cancelable trackInfoTask;
	/**
	 * Volatile, so a write on one thread is seen by reads on others. hasNewBadHtml compares a uri
	 * against it, and it is saved and restored through the bundle.
	 */
	volatile String lastBadHtml;

    @Override
    protected void onRestoreInstanceState(Bundle state) {
    	// All saved state is read in onCreate, so nothing beyond the default restore happens here.
    	super.onRestoreInstanceState(state);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;

    	switch (id) {
    		case DIALOG_TRACK_INFO:
    			// A new trackInfoView is inflated whenever the info dialog is created, which
    			// happens again after removeDialog or recreation. onPrepareDialog and
    			// onSaveInstanceState read this view.
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			dialog = new android.support.v7.app.AlertDialog.Builder(this)
    				.setTitle(R.string.track_info_dialog_title)
    				.setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialogInterface, int which) {
    						// OK and cancel both clear showingTrackInfo, so a closed dialog is not
    						// saved and reopened after recreation.
    						showingTrackInfo = false;
    					}
    				})
    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface dialogInterface) {
    						showingTrackInfo = false;
    					}
    				})
    				.create();
    			break;
    		case DIALOG_GETTING_TRACK_INFO: {
    			// Indeterminate progress dialog. Cancelling it stops the running fetch.
    			ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialogInterface) {
    					// Removing the dialog after cancelling means the next showDialog creates
    					// it anew, and onPrepareDialog then starts a fresh fetch. With no running
    					// task, cancel leaves the state as it is.
    					if (trackInfoTask != null) {
    						trackInfoTask.cancel(true);
    						trackInfoTask = null;
    						pendingTrackInfoItem = null;
    						removeDialog(DIALOG_GETTING_TRACK_INFO);
    					}
    				}
    			});
    			break;
    		}
    		default:
    			dialog = super.onCreateDialog(id);
    			break;
    	}

    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	// Runs on every showDialog. Each optional section (artist, album, year, station details,
    	// description) has a heading, a divider line and a text view, shown together when its
    	// value is non-empty and set to GONE together otherwise so the layout closes up.
    	if (id == DIALOG_TRACK_INFO) {
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

    			if (title != null) {
    				// A missing or empty title falls back to the track_has_no_title string.
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
    					title.setText(trackInfoTitle);
    				else
    					title.setText(getString(R.string.track_has_no_title));
    			}

    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null)
    					artistHeading.setVisibility(View.VISIBLE);
    				if (artistLine != null)
    					artistLine.setVisibility(View.VISIBLE);
    				if (artistText != null) {
    					artistText.setText(trackInfoArtist);
    					artistText.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (artistHeading != null)
    					artistHeading.setVisibility(View.GONE);
    				if (artistLine != null)
    					artistLine.setVisibility(View.GONE);
    				if (artistText != null)
    					artistText.setVisibility(View.GONE);
    			}

    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null)
    					albumHeading.setVisibility(View.VISIBLE);
    				if (albumLine != null)
    					albumLine.setVisibility(View.VISIBLE);
    				if (albumText != null) {
    					albumText.setText(trackInfoAlbum);
    					albumText.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (albumHeading != null)
    					albumHeading.setVisibility(View.GONE);
    				if (albumLine != null)
    					albumLine.setVisibility(View.GONE);
    				if (albumText != null)
    					albumText.setVisibility(View.GONE);
    			}

    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null)
    					yearHeading.setVisibility(View.VISIBLE);
    				if (yearLine != null)
    					yearLine.setVisibility(View.VISIBLE);
    				if (yearText != null) {
    					yearText.setText(trackInfoYear);
    					yearText.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (yearHeading != null)
    					yearHeading.setVisibility(View.GONE);
    				if (yearLine != null)
    					yearLine.setVisibility(View.GONE);
    				if (yearText != null)
    					yearText.setVisibility(View.GONE);
    			}

    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null)
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				if (shoutcastLine != null)
    					shoutcastLine.setVisibility(View.VISIBLE);
    				if (shoutcastText != null) {
    					shoutcastText.setText(trackInfoShoutcast);
    					shoutcastText.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (shoutcastHeading != null)
    					shoutcastHeading.setVisibility(View.GONE);
    				if (shoutcastLine != null)
    					shoutcastLine.setVisibility(View.GONE);
    				if (shoutcastText != null)
    					shoutcastText.setVisibility(View.GONE);
    			}

    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null)
    					descriptionHeading.setVisibility(View.VISIBLE);
    				if (descriptionLine != null)
    					descriptionLine.setVisibility(View.VISIBLE);
    				if (descriptionText != null) {
    					descriptionText.setText(trackInfoDescription);
    					descriptionText.setVisibility(View.VISIBLE);

    					// The saved scroll offset is applied in a posted runnable so it runs after
    					// the description has been laid out. Scrolling before layout would be
    					// clamped to the old content height.
    					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

    					if (scrollView != null) {
    						// Restore the scroll position once the text is laid out.
    						scrollView.post(new Runnable() {
    							@Override
    							public void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    				}
    			}
    			else {
    				if (descriptionHeading != null)
    					descriptionHeading.setVisibility(View.GONE);
    				if (descriptionLine != null)
    					descriptionLine.setVisibility(View.GONE);
    				if (descriptionText != null)
    					descriptionText.setVisibility(View.GONE);
    			}
    		}
    	}
    	else if (id == DIALOG_GETTING_TRACK_INFO) {
    		// Starting the fetch here means a progress dialog recreated after rotation starts
    		// fetching again for the pendingTrackInfoItem restored in onCreate.
    		final AudioItem item = pendingTrackInfoItem;

    		if (item != null) {
    			// Live items get station details from a ShoutcastInfoTask, but only when
    			// hasNewBadHtml is true for their uri. Otherwise, as with a null uri, the empty
    			// info is shown at once.
    			if (item.type.isLive()) {
    				if (hasNewBadHtml(item.uri)) {
    					pendingTrackInfoItem = item;
    					ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
    						@Override
    						public void onResult(ShoutcastInfo info) {
    							showTrackInfo(item, info);
    						}

    						@Override
    						public void onError(String html, int code) {
    							// A failed request is treated like a null result, which makes
    							// setTrackInfo show only the title and description.
    							onResult(null);
    						}
    					};
    					ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
    					trackInfoTask = task;
    					task.execute(new String[]{item.uri});
    				}
    				else {
    					showTrackInfo(item, ShoutcastInfo.empty());
    				}
    			}
    			else {
    				// Non-live items get tag info. The callback stores the tags in trackInfoTags
    				// before showTrackInfo, so setTrackInfo can fill artist, album and year from
    				// them.
    				pendingTrackInfoItem = item;
    				TrackInfoCallback listener = new TrackInfoCallback() {
    					@Override
    					public void onTrackInfo(TrackInfo info) {
    						trackInfoTags = info;
    						showTrackInfo(item, ShoutcastInfo.empty());
    					}
    				};

    				// Asset items are read through an AssetFileDescriptor, and other items are
    				// read from their uri by RemoteTrackInfoTask.
    				if (item.isAsset()) {
    					AssetInfoTask task = new AssetInfoTask(listener);
    					trackInfoTask = task;

    					try {
    						String uri = item.uri;
    						String folder = playlist != null ? playlist.folder : null;
    						// Asset path built from the playlist folder: folder "sounds" and uri
    						// "a.mp3" give "sounds/a.mp3". A null or empty folder leaves the uri
    						// alone.
    						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
    					} catch (IOException e) {
    						e.printStackTrace();
    						trackInfoTask = null;
    						pendingTrackInfoItem = null;

    						if (handler != null) {
    							handler.post(new Runnable() {
    								@Override
    								public void run() {
    									showTrackInfo(item, ShoutcastInfo.empty());
    								}
    							});
    						}
    					}
    				}
    				else {
    					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
    					trackInfoTask = task;
    					task.execute(new String[]{item.uri});
    				}
    			}
    		}
    		else if (handler != null) {
    			// With no item to fetch for, the progress dialog is removed in a posted runnable,
    			// which runs after showDialog has returned.
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    					removeDialog(DIALOG_GETTING_TRACK_INFO);
    				}
    			});
    		}
    	}
    }

    // ********************************************************************
    // Settings management
    // ********************************************************************

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeAccentColor) {
    	// A swatchColor of -1 means no swatch, and the controls keep their background. Theme
    	// colours are applied in either case.
    	if (swatchColor != -1) {
            toolbarColor = swatchColor;
        	
        	LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
        	
        	if (musicControls != null) {
        		musicControls.setBackgroundColor(toolbarColor);
        	}
    	}
    	
    	applyThemeColors(themeAccentColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
    	// Parent activity class names come from a string-array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    // ********************************************************************
    // Track management and playlist display
    // ********************************************************************

    private void loadPlaylist(long maxAge) {
    	// Asks the manager to load the saved playlist file, with the max age in ms (one day, or 0
    	// when restoring track info). The answer comes as PLAYLIST_LOADED, or as
    	// PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio27341_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    	startService(intent);
    }

    private void expandPlaylist() {
    	// Uses the application context for the intent, unlike loadPlaylist and savePlaylistFile.
    	Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio27341_PlaylistManager.class);

    	// The template playlist carries name, source, shuffle, repeat OFF and class name. It is
    	// stored as the manager's current playlist before the service starts, and the manager
    	// fills it from the four resource arrays named in the extras.
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.name = PLAYLIST_ID;
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.className = getClass().getName();
    	Radio27341_PlaylistManager.setCurrentPlaylist(builder.build());

    	intent.putExtra(EXTRA_FILES_RES_ID, R.array.Radio27341_track_files);
    	intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Radio27341_track_titles);
    	intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio27341_track_descriptions);
    	intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio27341_track_types);
    	intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
    	// The manager is asked to save after expanding, which is why the EXPANDED branch of the
    	// receiver does not call savePlaylistFile itself.
    	intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    	startService(intent);

    	// The refresh spinner runs until an EXPANDED or ERROR_EXPANDING broadcast reaches
    	// stopRefreshAnimation, and onStop also stops it.
    	startRefreshAnimation();
    }

    private void savePlaylistFile() {
    	// Only the file name travels in the intent. The playlist to save is handed over through
    	// the static setCurrentPlaylist, which has to happen before startService.
    	Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio27341_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
    	Radio27341_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }

    private void refreshTrackList() {
    	// The adapter is created once and afterwards only gets the new playlist, so the list keeps
    	// its adapter across reloads and expansions.
    	if (trackList != null) {
            if (trackList.getAdapter() == null) {
            	// No adapter, create a new one
            	trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27341));
            }
            else {
            	// Hook the new playlist up to the existing adapter
            	AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            	
            	if (adapter != null)
            		adapter.setPlaylist(playlist);
            }

            // Show the last position saved
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null) {
	            // Scrolls to the first fully visible row stored by savePlaybackPosition, or to row
	            // 0 when nothing was stored.
	            int itemPosition = prefs.getInt(LIST_INDEX_KEY, 0);
				
	            if (layoutManager != null)
					layoutManager.scrollToPosition(itemPosition);
            }
            
            // If we were auto-playing, start playing.
        	if (pendingAutoPlay && playlist != null && audioService != null) {
        		// Auto play starts track 0 when the service is stopped, or paused on another
        		// playlist. A service paused on this same playlist is left paused.
        		boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        		if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Play the first track.
        			playTrackAt(0);
        		}
        		
        		pendingAutoPlay = false;
        	}
    	}
	}

    // Brings the given playlist in line with the one the service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
    	// Nothing happens without a service or a new playlist. When the service has no playlist,
    	// the new one is handed over directly.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();

    		if (servicePlaylist != null) {
    			Playlist.prepare();

    			// If the service plays another playlist altogether, it keeps it and returns
    			// without receiving the new one. For the same playlist under a different instance
    			// or content, the new playlist's current index is moved to the track the service
    			// is on.
    			if (!servicePlaylist.isEqualTo(playlist)) {
    				if (!servicePlaylist.isSamePlaylist(newPlaylist))
    					return;

    				// The service playlist's own index is trusted only when the item at that index
    				// is the service's current item. Otherwise the current item is looked up in
    				// the new playlist, first as an item and then by uri.
    				int serviceTrackIndex = servicePlaylist.getCurrentIndex();

    				// Check to see if the two tracks match, not just the playlist.
    				if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
    					AudioItem serviceTrack = audioService.getCurrentItem();

    					if (serviceTrack != null) {
    						serviceTrackIndex = newPlaylist.indexOf(serviceTrack);

    						if (serviceTrackIndex == -1)
    							serviceTrackIndex = newPlaylist.indexOf(serviceTrack.uri);
    					}
    					else
    						serviceTrackIndex = -1;
    				}

    				// An index that the lookup could not find (-1), or that is out of range,
    				// leaves the new playlist's current index unchanged.
    				if (newPlaylist.isValidIndex(serviceTrackIndex))
    					newPlaylist.setCurrentIndex(serviceTrackIndex);
    			}

    			// Copies the service's playback state so the list shows the same playing or paused
    			// state.
    			newPlaylist.playbackState = audioService.getState();
    		}

    		audioService.setPlaylist(newPlaylist);
    		audioService.playerType = PLAYER_TYPE_RADIO;
    	}
    }

	// ********************************************************************
    // Playback control
    // ********************************************************************

    private boolean pendingAutoPlay;

    /**
     * The playlist index is set before anything else, so even without a service the list marks the
     * chosen track. The item is taken from the adapter, and without an item nothing more happens.
     */
    private void playTrackAt(int trackIndex) {
    	if (playlist != null)
    		playlist.setCurrentIndex(trackIndex);
    	
    	AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
    	AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    	
    	if (item != null) {
    		// Without a connected service the play request is dropped and only the index change
    		// remains.
    		if (audioService == null)
    			return;
    		
            // Tell the service what to play
    		audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
    		audioService.setAutoPlay(false);
    		
        	// Ask the service to play it
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio27341.this, audioService.getClass());
            // The service receives the index both through its playlist and through the intent
            // extra.
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);

            // Force the code to look up the new item from the service.
	        titleText = null;
    
	        // If the service is not bound yet, it is bound with the same play intent. Otherwise
	        // the UI is refreshed from the service straight away.
	        if (!serviceBound) {
            	serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
	        else {
		        updatePlaybackUi();
	        }
    	}
    }

    private boolean isPlayingCurrentPlaylist() {
    	// Checks that both the service and a playlist exist and that the service's playlist is the
    	// same one. Receivers and buttons use this check to ignore activity for other players.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode() {
    	// Takes the mode from this playlist, then from the service, and falls back to SEQUENTIAL.
    	Playlist.ShuffleMode shuffleMode = null;
    	
        if (shuffleMode == null) {
		    if (playlist != null)
		    	shuffleMode = playlist.shuffleMode;
		    else if (audioService != null) 
		    	shuffleMode = audioService.getShuffleMode();
		    else
		    	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		
        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		// The repeat mode goes to the service, to this playlist and to preferences by enum name.
		// commit writes synchronously.
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		
		if (playlist != null)
			playlist.repeatMode = newMode;

		// Stored in the shared AUDIO_PREFS_NAME file rather than in the activity's own
		// preferences.
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
            	editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
		}
		
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
    }

    private void setPlaybackMode(Playlist.ShuffleMode newMode, String message) {
		// The service's playlist is updated as well as ours, since it may be a separate instance.
		if (playlist != null)
			playlist.shuffleMode = newMode;
		
		Playlist servicePlaylist = null;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = newMode;

        // Set preferences
		SharedPreferences prefs = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
            	editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                editor.commit();
            }
		}
		
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
    }

    // ********************************************************************
    // Menu management
    // ********************************************************************

    private boolean playlistExpandable;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * playlistExpandable decides whether onStop saves and onRestart reloads the playlist. Both are
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    private boolean shareActionEnabled = false;

    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it
     * once refreshMenuItem is known, and it is also saved in the bundle.
     */
    private boolean refreshAnimationPending;

    /**
     * Replaces the refresh icon with an indeterminate progress action view when the menu item
     * exists, and otherwise marks the request as pending.
     */
    private void startRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
    	    refreshAnimationPending = false;
    	}
    	else {
	    	refreshAnimationPending = true;
    	}
    }

    /**
     * Restores the plain refresh icon and drops any pending request.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    	    android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    	}
    	
	    refreshAnimationPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

    	// The share item stays in the menu only when shareActionEnabled is set, and is then always
    	// shown with its own icon.
    	if (shareActionEnabled) {
    		MenuItem share = menu.findItem(R.id.share);

    		if (share != null) {
    			share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    			if (share != null) {
    				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    				share.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
    	}
    	else {
    		menu.removeItem(R.id.share);
    	}

    	// Keeps a reference to the refresh item so the spinner can be swapped in later. Without a
    	// refresh action the item is removed and the reference cleared.
    	if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);

    		if (refreshAnimationPending)
    			startRefreshAnimation();
    	}
    	else {
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			case R.id.share:
			{
				String shareText = "";
				
				// Share text comes first from the service's now-playing text, unless that is the
				// no_track string, with the current item's uri appended after a space when the
				// item is remote. For example, "Song" with a remote item gives
				// listening_to("Song") followed by " " and the uri.
				if (audioService != null && audioService.hasTrack()) {
		    		String currentNowPlayingText = audioService.getNowPlayingText();
	
		    		if (currentNowPlayingText != null && currentNowPlayingText.length() > 0 && !currentNowPlayingText.equals(getString(R.string.no_track))) {
		    			shareText = getString(R.string.listening_to, currentNowPlayingText);
		    		}
	
		    		AudioItem currentItem = audioService.getCurrentItem();
	
		    		if (currentItem != null && currentItem.isRemote()) {
		    			if (shareText.length() > 0)
		    				shareText += " ";
		    			
						shareText += currentItem.uri;
		    		}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the playlist's current item is described by
					// buildNowPlayingText.
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
					
				// When both sources give nothing, the app name for stationId is shared instead.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
    			}
    
		    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			    startActivity(shareIntent);
    
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio27341.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
			{
            	// Saves the list position first so refreshTrackList scrolls back to it after the
            	// expanded playlist arrives.
            	savePlaybackPosition();
            	expandPlaylist();
		    	String eventName = getEventName();
		    	String eventLabel = getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				// The shuffle items leave handled false, so super.onOptionsItemSelected also sees
				// them.
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(Radio27341.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
				break;
			default:
				break;
		}
		
		// Must call super or Up navigation stops working.
		return handled || super.onOptionsItemSelected(item);
    }

    // ********************************************************************
    // Permission handling
    // ********************************************************************

    private boolean canWriteSettings() {
    	// Settings.System.canWrite exists from API 23 (M). Older releases count as allowed.
    	boolean canWriteSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    	
    	return canWriteSettings;
    }

    private void requestSoundWithPermission(int requestCode, int trackIndex) {
    	// The request is stored first so the dialogs, the permission result and onActivityResult
    	// can finish it later.
    	pendingPermissionType = requestCode;
    	pendingTrackIndex = trackIndex;
    	
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has already declined once, a rationale is shown first and the
            // permission request follows only on OK. Otherwise the system prompt appears directly.
            // Either way the result arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	
                showRationaleDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
					       	public void onClick(DialogInterface dialog, int which) {
					    		switch (which) {
					    			case Dialog.BUTTON_POSITIVE:
					    				// Uses the stored pendingPermissionType as the request
					    				// code, so onRequestPermissionsResult knows which sound
					    				// type to set.
					    				ActivityCompat.requestPermissions(Radio27341.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
					    				break;
					    			case Dialog.BUTTON_NEGATIVE:
					    				pendingPermissionType = -1;
					    				pendingTrackIndex = -1;
					    				break;
					    			default:
					    				pendingPermissionType = -1;
					    				pendingTrackIndex = -1;
					    				break;
					    		}
					    	}
					    },
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
				    			pendingPermissionType = -1;
				    			pendingTrackIndex = -1;
							}
						});
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
        	// With storage permission already granted, the sound is set right away and the pending
        	// request is cleared.
        	switch (requestCode) {
        		case REQUEST_SET_RINGTONE:
        			setItemAsSound(trackIndex, SOUND_TYPE_RINGTONE);
        			break;
        		case REQUEST_SET_NOTIFICATION:
        			setItemAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
        			break;
        		case REQUEST_SET_ALARM:
        			setItemAsSound(trackIndex, SOUND_TYPE_ALARM);
        			break;
        		default:
        			break;
        	}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
        }
    }

    private void requestSettingsPermission(int requestCode, int trackIndex) {
    	// Write-settings permission cannot be requested with a prompt. The user is sent to the
    	// system screen after a rationale, and onActivityResult picks up the stored request on
    	// return.
    	pendingPermissionType = requestCode;
    	pendingTrackIndex = trackIndex;
    	
        showRationaleDialog(getString(R.string.write_settings_permission_request), 
        		new DialogInterface.OnClickListener() {
        			@Override
    				public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: uri opens the settings entry for this app.
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
							
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							
							break;
						case Dialog.BUTTON_NEGATIVE:
			    			pendingPermissionType = -1;
			    			pendingTrackIndex = -1;
							break;
						default:
			    			pendingPermissionType = -1;
			    			pendingTrackIndex = -1;
							break;
						}
		    	     	}
		    	    }, 
		    	    new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
			    			pendingPermissionType = -1;
			    			pendingTrackIndex = -1;
						}
					});
    }

    private void showRationaleDialog(String firstParagraph, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    	// Both buttons share one listener, which tells them apart by the which argument.
    	// Cancelling the dialog goes to cancelListener instead.
    	new android.support.v7.app.AlertDialog.Builder(this)
	    	.setMessage(firstParagraph)
    	     .setPositiveButton(android.R.string.ok, listener)
    	     .setNegativeButton(android.R.string.cancel, listener)
    	     .setOnCancelListener(cancelListener)
    	     .create().show();
    }

    private void setItemAsSound(int trackIndex, int soundType) {
    	// Checks in order: external storage mounted, a playlist present, a valid index, not a live
    	// stream, and for ringtones a phone-capable device. Each failure shows a long toast naming
    	// the problem.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
    			AudioItem item;

    			if (playlist.isValidIndex(trackIndex))
    				item = playlist.getItem(trackIndex);
    			else
    				item = null;

    			if (item != null) {
    				if (item.type.isLive()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    				}
    				else if (!isPhoneCapable() && soundType == SOUND_TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    				}
    				else {
    					// The service gets the item, the playlist folder and the sound type, and
    					// it reports by RINGTONE_SET or ERROR broadcast.
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra(EXTRA_AUDIO_ITEM, item);
    					intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
    					intent.putExtra(EXTRA_RINGTONE_TYPE, soundType);
    					startService(intent);
    				}
    			}
    			else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    	}
    }

    private String getSoundTypeName(int soundType) {
    	String name;

    	switch (soundType) {
    		case SOUND_TYPE_RINGTONE:
    			name = getString(R.string.ringtone);
    			break;
    		case SOUND_TYPE_NOTIFICATION:
    			name = getString(R.string.notification_sound);
    			break;
    		case SOUND_TYPE_ALARM:
    			name = getString(R.string.alarm_sound);
    			break;
    		default:
    			// Any value other than the three sound types throws IllegalArgumentException.
    			throw new IllegalArgumentException("Invalid type: " + soundType);
    	}

    	return name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// An empty grantResults array, as when the prompt is dismissed, counts as denied. Other
    	// request codes go to super.
    	switch (requestCode) {
    		case REQUEST_SET_RINGTONE:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setItemAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
    			break;
    		case REQUEST_SET_NOTIFICATION:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setItemAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
    			break;
    		case REQUEST_SET_ALARM:
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    				setItemAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
    			break;
    		default:
    			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    			break;
    	}

    	// Pending state is cleared whatever the result, so a later settings return cannot replay
    	// it.
    	pendingPermissionType = -1;
    	pendingTrackIndex = -1;
    }

    // ********************************************************************
    // Player buttons and other UI updates
    // ********************************************************************

	private void updatePlayButtons(boolean isPlaying) {
        // Play and pause buttons swap. Pause shows only when the caller says playing and the
        // service is on this playlist, and play shows in every other case.
        boolean isPlayingRadio27341 = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
       		playButton = (ImageButton)findViewById(R.id.play);

       	if (playButton != null) {
            if (isPlayingRadio27341)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
       	}

       	if (pauseButton == null)
       		pauseButton = (ImageButton)findViewById(R.id.pause);
       		
       	if (pauseButton != null) {
	        if (isPlayingRadio27341)
	            pauseButton.setVisibility(View.VISIBLE);
	        else
	        	pauseButton.setVisibility(View.GONE);
       	}
    }

    private void updatePlaybackUi() {
        if (audioService != null) {
            // Does nothing unless the service plays this playlist, so another player's state never
            // shows here.
            if (isPlayingCurrentPlaylist()) {
                // Update UI from service
            	if (audioService.hasTrack()) {
		            // The title is refreshed only when titleText is null, which happens after
		            // playTrackAt or onStop.
		            if (titleText == null) {
		            	setTitleText(audioService.getNowPlayingText());
		            }

			        // Update time
		            int position = audioService.getPosition();
		            
		            if (position != -1) {
			            setTimeText(TimeFormatter.format(position));
		            }
		            else {
			            setTimeText("0:00");
		            }

		            // While playing, progressUpdater is started to keep the time text moving every
		            // second.
		            boolean playing = audioService.isPlaying();
        	        if (playing && timeText != null) {
		            	// if player is playing, update seek progress every second
	                    timeText.postDelayed(progressUpdater, 1000);
	                }
            	}
            	else {
		            setTimeText("0:00");
            	}
            	
	            updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds the share text for an item. For example, title "Song", artist "Band" and year "1999"
     * give "Song (Band, 1999)". The artist, album and year each appear only when not empty and are
     * separated by ", ". The uri is added after a space when isRemote. An item without a title
     * falls back to its uri, or an empty string, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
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

    			// Only album and year give "Song (Live, 2001)". Only a year gives "Song (2001)".
    			// No details leaves "Song" without brackets.
    			if (hasArtist || hasAlbum || hasYear) {
    				String details = text + " (";

    				if (hasArtist) {
    					details = details + artist;

    					if (hasAlbum)
    						details = details + ", " + album;

    					if (hasYear)
    						details = details + ", " + year;
    				}
    				else if (hasAlbum) {
    					details = details + album;

    					if (hasYear)
    						details = details + ", " + year;
    				}
    				else if (hasYear) {
    					details = details + year;
    				}

    				text = details + ")";
    			}

    			if (item.isRemote()) {
    				if (text.length() > 0)
    					text = text + " ";

    				text = text + item.uri;
    			}
    		}
    		else {
    			// Without a title the uri stands in, remote or not, and nothing is added after it.
    			String uri = item.uri;

    			if (uri != null && uri.length() > 0)
    				text = item.uri;
    			else
    				text = "";
    		}
    	}
    	else {
    		text = "";
    	}

    	return getString(R.string.listening_to, text);
    }

    // ********************************************************************
    // Start and stop and resume
    // ********************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Runs after super.onCreate, which calls setContentView.
    	setToolbarTitle(R.string.Radio27341_activity_title);

	    // The music_controls stub is filled with the radio_controls layout. NO_ID lets the
	    // inflated root keep the id its layout declares. If inflating yields nothing, the stub is
	    // hidden.
	    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	
	    if (stub != null) {
	    	stub.setLayoutResource(R.layout.radio_controls);
	    	stub.setInflatedId(View.NO_ID);
	
		    if (stub.inflate() == null)
		    	stub.setVisibility(View.GONE);
	    }
	
	    // Set up control buttons
	    
	    if (playButton == null)
	   		playButton = (ImageButton)findViewById(R.id.play);
	    
		if (playButton != null) {
		    playButton.setOnClickListener(this);
		}

	    if (pauseButton == null)
	   		pauseButton = (ImageButton)findViewById(R.id.pause);
	    
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

	    if (stopButton == null)
	   		stopButton = (ImageButton)findViewById(R.id.stop);
	    
		if (stopButton != null) {
		    stopButton.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when the adapter contents change.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Filled only on the first pass, while still -1.
		if (stationId == -1)
			stationId = AppInfo.getAccentColor(this);

		boolean restoringTrackInfo;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// Track info counts as being restored when either a fetch was pending or the info
			// dialog was open.
			restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			// The restored status text goes back into the title view.
			if (statusText != null)
				setTitleText(statusText);

			// The refresh flags come back so the menu built later shows the spinner and the
			// refresh item as before.
			refreshAnimationPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		else {
			restoringTrackInfo = false;
		}

		// Auto play is off for this activity.
		pendingAutoPlay = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no new request is made.
		if (!Radio27341_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded from the saved file, with a max age of one day, or
			// 0 while track info is being restored. A fixed playlist is built right away from the
			// four resource arrays and shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio27341_track_types, R.array.Radio27341_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? EXPANDED_PLAYLIST_AGE : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_ID;
				// The builder returned by withResources, not the first one, receives the remaining
				// settings and builds the playlist.
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio27341_track_files,
						R.array.Radio27341_track_titles, R.array.Radio27341_track_descriptions,
						R.array.Radio27341_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		}
		else {
			// After recreation the flags were already restored from the bundle, so they are
			// computed only on a fresh start.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio27341_track_types, R.array.Radio27341_track_files);

			// A running expansion gets its spinner back, and the EXPANDED broadcast will stop it.
			if (Radio27341_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The WindowManager service is assumed to exist, and only its display may be null.
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
			displayRotation = defaultDisplay.getRotation();

		// -1 makes applyThemeColors take the text colour from the toolbar theme.
		applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, so a change made elsewhere takes effect on return.
        playbackSource = PodcastPreferences.getPlayMode(this);
        
        // bind audio service if it isn't already
        if (!serviceBound && !serviceBinding) {
        	// Binding starts the service with the start action and radio player type.
        	// onServiceConnected then reconciles the playlists.
        	serviceBinding = true;
            Intent playIntent = new Intent(ACTION_START_AUDIO, null, Radio27341.this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive player state changes
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets the field back to null, so register and unregister stay paired.
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Register to receive ringtone changes
        if (ringtoneReceiver == null) {
            // Ringtone results from SetRingtoneService.
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register to receive playlist changes
        if (playlistReceiver == null) {
            // Playlist results from the manager, covering the loaded, not-loaded, saved, expanded
            // and error broadcasts.
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Covers the case where the service is still bound from before and no new
        // onServiceConnected will come.
        updatePlaybackUi();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected boolean isParentReachable() {
    	return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	// Only expandable playlists are revisited. A status of EXPANDED triggers a fresh
    	// expansion, and SAVED reloads the file with a one-day max age. Other statuses do nothing.
    	if (playlistExpandable) {
    		AdManager.refresh();
    		
        	PlaylistStatus status = Radio27341_PlaylistManager.readStatus(this);
    	    
    	    if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
            	loadPlaylist(EXPANDED_PLAYLIST_AGE);
            }
    	}
    }

    // ********************************************************************
    // Shutdown
    // ********************************************************************

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaybackPosition() {
	    // Save the last position
	    if (layoutManager != null) {
	    	// Stores the first fully visible row. -1, meaning no row is fully visible, becomes 0.
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == -1)
	    		listIndex = 0;
	    	
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        
	        if (prefs != null) {
	            SharedPreferences.Editor editor = prefs.edit();
	            if (editor != null) {
	            		editor.putInt(LIST_INDEX_KEY, listIndex);
	            		
	            		// Playback state and current index are written only when a playlist
	            		// exists, with the state stored by enum name.
	            		if (playlist != null) {
		                    editor.putString(PLAYBACK_STATE_KEY, playlist.playbackState.name());
		                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
	            		}
	            		
		                editor.commit();
	            }
	        }
	    }
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Saving on pause keeps the list position even if the process is later killed.
        savePlaybackPosition();

        // configChanging is true only between onRetainCustomNonConfigurationInstance and the next
        // onPause.
        configChanging = false;
    }
    
    private boolean configChanging;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// The framework calls this while tearing down for a configuration change.
    	configChanging = true;
    	
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// An expandable playlist is saved on stop, but not while the manager is still saving or
    	// expanding it.
    	if (playlistExpandable) {
        	if (!Radio27341_PlaylistManager.isSavingOrExpanding(Radio27341.this)) {
                // Don't save the playlist while the playlist manager is still working on it.
        		savePlaylistFile();
        	}
    	}

    	// Cancelling lets the sync loop stop at its next isCancelled check and skips the list
    	// refresh in onPostExecute.
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

    	// Don't leave these views hanging around.
    	titleText = null;
    	seekBar = null;

    	// Also clears any pending spinner request.
    	stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled so its callback does not post dialog work for a destroyed
        // activity.
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

    	// The blink timer is stopped and the service reference dropped.
    	if (blinkTimer != null) blinkTimer.stop();
    	audioService = null;
    }

    // ********************************************************************
    // Handle playlist clicks
    // ********************************************************************

    @Override
    public void onTrackClick(int itemPosition) {
        // Negative positions are ignored.
        if (itemPosition >= 0) {
            playTrackAt(itemPosition);
	    	String eventName = getEventName();
	    	String eventLabel = getActivityTitleForAnalytics();   
		}
    }

    // ********************************************************************
    // Handle playlist context menu
    // ********************************************************************

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int listIndex) {
    	// Invalid indices get no menu at all. Each item uses the action as its group id and the
    	// list index as its item id, which onContextItemSelected reads back.
    	if (playlist != null && playlist.isValidIndex(listIndex)) {
    		AudioItem item = playlist.getItem(listIndex);
    	
	        if (item != null) {
	            menu.setHeaderTitle(item.title);
	            // Track info is offered whenever the item exists, whatever the flags below.
	            menu.add(MENU_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			}
	        else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        // The ringtone entry also needs a phone-capable device.
	        if (ringtoneMenuEnabled && isPhoneCapable()) {
	            menu.add(MENU_SET_SOUND_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
	        
			if (notificationMenuEnabled) {
	            menu.add(MENU_SET_SOUND_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
	            menu.add(MENU_SET_SOUND_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
	            menu.add(MENU_SHARE_TRACK, listIndex, 0, R.string.audio_context_menu_share);
			}
    	}
    }

    /**
     * All four start false, which leaves only track info in the track menu.
     */
    boolean ringtoneMenuEnabled = false;
    boolean notificationMenuEnabled = false;
    boolean alarmMenuEnabled = false;
    boolean shareMenuEnabled = false;

    /**
     * The menu item id carries the list index and the group id carries the action, as set up in
     * onCreateTrackMenu. An item with id -1, or a group not handled here, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the list index set in onCreateTrackMenu.
        int listIndex = item.getItemId();

        if (listIndex != -1) {
	        AudioItem audioItem;
	        
	        switch (item.getGroupId()) {
	            case MENU_SET_SOUND_RINGTONE: {
	        		if (ringtoneMenuEnabled) {
	        			// Write-settings permission is obtained first. onActivityResult then sends
	        			// the request on to requestSoundWithPermission for the storage permission.
	        			if (canWriteSettings())
	            			requestSoundWithPermission(REQUEST_SET_RINGTONE, listIndex);
	        			else
	            			requestSettingsPermission(REQUEST_SET_RINGTONE, listIndex);
	        		}

	                break;
	            }

	            case MENU_SET_SOUND_NOTIFICATION: {
	        		if (notificationMenuEnabled) {
	        			if (canWriteSettings())
	            			requestSoundWithPermission(REQUEST_SET_NOTIFICATION, listIndex);
	        			else
			        		requestSettingsPermission(REQUEST_SET_NOTIFICATION, listIndex);
	        		}

	        		break;
	            }

	            case MENU_SET_SOUND_ALARM: {
	        		if (alarmMenuEnabled) {
	        			if (canWriteSettings())
	            			requestSoundWithPermission(REQUEST_SET_ALARM, listIndex);
	        			else
			        		requestSettingsPermission(REQUEST_SET_ALARM, listIndex);
	        		}

	        		break;
	            }

	            case MENU_SHARE_TRACK: {
	        		if (shareMenuEnabled) {
	        			// A missing item or playlist shows an error toast, and no share intent is
	        			// started.
	        			Intent share = null;
	        			
	        			if (playlist != null) {
	    	                AudioItem item2 = playlist.getItem(listIndex);
	    	                
	            			if (item2 != null) {
	            				String shareText = buildNowPlayingText(item2);
	    	    				
	    	    				if (shareText.length() == 0) {
	    	    	    			shareText = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
	    	    	    		}
	    	    
	    	    		    	share = new Intent(Intent.ACTION_SEND);
	    	    	            share.setType("text/plain");
	    	    	            share.putExtra(Intent.EXTRA_TEXT, shareText);
	            			}
	            			else {
	            				Toast.makeText(Radio27341.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            			}
	        			}
	    			    else
		            		Toast.makeText(Radio27341.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			    
	    			    if (share != null)
	    			    	startActivity(share);
	        		}

	        		break;
	            }

	            case MENU_TRACK_INFO: {
	                if (playlist != null) {
	                    AudioItem audioItem2 = playlist.getItem(listIndex);

		                if (audioItem2 != null) {
	                		// The item is stored before showDialog, because onPrepareDialog reads
	                		// it to start the fetch.
	                		pendingTrackInfoItem = audioItem2;
	                		showDialog(DIALOG_GETTING_TRACK_INFO);
		                }
	                }
	                
	                break;
	            }

	            case MENU_DOWNLOAD_AND_PLAY: {
	                if (playlist != null) {
	                    audioItem = playlist.getItem(listIndex);

	                    // Only downloadable, non-live items are downloaded, either through the
	                    // bound cache service (autoplay argument true) or with an intent whose
	                    // AUTOPLAY extra is true.
	                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
	                    	if (cacheService != null) {
	                    		// The two boolean arguments differ from MENU_DOWNLOAD only in the
	                    		// last one, true here and false there.
	                    		cacheService.download(audioItem.uri, false, true);
	                    	}
	                    	else {
	            	    		// The application context starts the cache service when it is not
	            	    		// bound.
	            	    		Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
	            	    		intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
	            	    		intent.putExtra(EXTRA_AUTOPLAY, true);
	            	    		startService(intent);
	                    	}
	            	    	String eventName = getEventName();
	            	    	String eventLabel = getActivityTitleForAnalytics();
	                    }
	                }
	
	                break;
	            }

	            case MENU_DOWNLOAD: {
	                if (playlist != null) {
	                    audioItem = playlist.getItem(listIndex);

	                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
	                    	if (cacheService != null) {
	                    		cacheService.download(audioItem.uri, false, false);
	    					}
	                    	else {
	            	    		Intent intent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
	            	    		intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
	            	    		intent.putExtra(EXTRA_AUTOPLAY, false);
	            	    		startService(intent);
	                    	}
	                    }
	                }

	                break;
	            }

	            case MENU_CANCEL: {
	                // Cancelling needs a bound cache service, and unlike download there is no
	                // intent fallback.
	                if (playlist != null && cacheService != null) {
	                    audioItem = playlist.getItem(listIndex);
	                    
	                    if (audioItem != null)
	                    	cacheService.cancelDownload(audioItem.uri);
	                }
	
	                break;
	            }

	            // Play and resume both go through playTrackAt with the chosen index.
	            case MENU_PLAY:
	            case MENU_RESUME: {
	            	playTrackAt(listIndex);
	            	
	    	    	String eventName = getEventName();
	    	    	String eventLabel = getActivityTitleForAnalytics();
	            
	                break;
	            }
	
	            case MENU_PAUSE: {
	            	if (audioService != null && playlist != null) {
	            		// Pause and stop act only when the chosen row is the current track of the
	            		// playlist the service is playing.
	            		boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
	            			
	                    if (isPlayingTrack) {
	                    	audioService.playerType = PLAYER_TYPE_RADIO;
	                    	audioService.setAutoPlay(false);
	                    	
	                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio27341.this, audioService.getClass());
	                        startService(intent);
	                    }
	            	}
	            	
	                break;
	            }

	            case MENU_STOP: {
	            	if (audioService != null && playlist != null) {
	            		boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);

	                    if (isPlayingTrack) {
	                    	audioService.playerType = PLAYER_TYPE_RADIO;
	                    	audioService.setAutoPlay(false);
	                    	
	                        Intent intent = new Intent(audioService.getStopAction(), null, Radio27341.this, audioService.getClass());
	                        startService(intent);
	                    }
	            	}
	            	
	                break;
	            }

	            case MENU_RESTART: {
	            	if (audioService != null && playlist != null) {
	            		boolean changed;
	            		// Restarting the playing track resets the player and zeroes its cached
	            		// progress. Any other track only has its cached progress zeroed, which
	            		// needs the cache service.
	            		boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
	            			
	                    if (isPlayingTrack) {
	                    	audioService.playerType = PLAYER_TYPE_RADIO;
	                    	audioService.setAutoPlay(false);
	                    	
	                    	audioService.reset();
	                    	if (cacheService != null)
	            				cacheService.setProgress(playlist.getUri(listIndex), 0);
	            			changed = true;
	                    }
	                    else if (cacheService != null) {
	            			cacheService.setProgress(playlist.getUri(listIndex), 0);
	            			changed = true;
	                    }
	                    else {
	                    	changed = false;
	                    }

	            		// Rows are redrawn only when something changed.
	            		if (changed) {
	                    	RecyclerView.Adapter adapter = trackList.getAdapter();
	                    	
	                    	if (adapter != null)
	                    		adapter.notifyDataSetChanged();
	            		}
	            	}
	            	
	                break;
	            }

	            case MENU_DELETE: {
	                if (playlist != null) {
	                    audioItem = playlist.getItem(listIndex);

	                    if (audioItem != null) {
		                	// Deletes the cached file through the bound service, or through a
		                	// DELETE intent when it is not bound.
		                	if (cacheService != null) {
		                		cacheService.deleteCachedFile(audioItem.uri);
		                	}
		                	else {
		        	    		Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
		        	    		intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
		        	    		startService(intent);
		                	}                  
	                    }
	                }
	
	                break;
	            }

	        	default:
	        		return super.onContextItemSelected(item);
	        }
        }
        else {
        	handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// If we just got permission to write settings, and we are trying	
    	// to set some sound, then try to execute the command.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
        	// Rechecks the permission itself, since the result code from the settings screen is
        	// not used.
        	if (canWriteSettings()) {
        		// Both pending values must be set. The stored request then goes on to the storage
        		// permission step.
        		if (pendingPermissionType != -1 && pendingTrackIndex != -1)
        			requestSoundWithPermission(pendingPermissionType, pendingTrackIndex);
            }
        	else {
    			pendingPermissionType = -1;
    			pendingTrackIndex = -1;
        	}
        }

    	// Runs for every request code, including REQUEST_WRITE_SETTINGS.
    	super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

        // Saved only during a fetch, so onCreate can tell a restore from a fresh start.
        if (pendingTrackInfoItem != null)
        	outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        
    	outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

    	// The scroll offset is read from the live view only while the dialog is open. Otherwise
    	// nothing is stored and onCreate falls back to 0.
    	if (showingTrackInfo && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
		    
		    if (scrollView != null) {
		    	trackInfoScrollY = scrollView.getScrollY();
		    	outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
		    }
    	}
    	
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimationPending);
    	outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
    	outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
    	outState.putString(STATUS_TEXT_KEY, statusText);
    }

    // handle button clicks
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                	// Tell the service what to play
            		audioService.setPlaylist(playlist);
                    // Play hands the whole playlist to the service and asks for its current index.
                    // A missing playlist sends index 0.
                    audioService.playerType = PLAYER_TYPE_RADIO;
            		
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio27341.this, audioService.getClass());
                    
                    int trackIndex = 0;
                    
                    if (playlist != null)
                    	trackIndex = playlist.getCurrentIndex();
                    
                    playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    startService(playIntent);
    		    	String eventName = getEventName();
    		    	String eventLabel = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio27341.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio27341.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                	Intent previousIntent = new Intent(audioService.getRewindAction(), null, Radio27341.this, audioService.getClass());
                	startService(previousIntent);
                } else if (playlist != null) {
	            	playlist.previous();
	            	
	            	RecyclerView.Adapter adapter = trackList.getAdapter();
	            	
	            	if (adapter != null)
	            		adapter.notifyDataSetChanged();
                }
                else {
                	Toast.makeText(Radio27341.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                	Intent nextIntent = new Intent(audioService.getSkipAction(), null, Radio27341.this, audioService.getClass());
                	startService(nextIntent);
	            } else if (playlist != null) {
	            	playlist.advance(Playlist.AdvanceReason.MANUAL);
	            	
	            	RecyclerView.Adapter adapter = trackList.getAdapter();
	            	
	            	if (adapter != null)
	            		adapter.notifyDataSetChanged();
	            }
	            else {
	            	Toast.makeText(Radio27341.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
	            // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
	            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	            	setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            }
	            else {
	            	setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }
            }
            else if (id == R.id.indicator_repeat) {
            	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
            	// the cycle starts from OFF.
            	Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            	
            	switch (currentRepeatMode) {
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

	// ********************************************************************
    // Track info
	// ********************************************************************

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// With station details, the title becomes the item title, two line breaks and the
		// description, and the status lines are collected into trackInfoShoutcast. Artist, album
		// and year come from the tags read for this item; without tags those sections stay hidden.
		if (info != null && info != ShoutcastInfo.empty()) {
        	// For example, title "Morning Show" and song "Band - Tune" give "Morning Show", two
        	// line breaks, then "Band - Tune". An empty song title leaves the item title alone.
        	String newline = System.getProperty("line.separator");
        	
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
        	else
				trackInfoTitle = item.title;
            
    		// Five lines in order: online or offline (any non-zero online value counts as online),
    		// current and unique listeners, peak, maximum and bitrate. The last line has no
    		// trailing newline.
    		trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline;
    		trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
    		trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
    		trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
    		trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
    		trackInfoShoutcast = "";
		}
		
        // Without tags these become empty strings, which onPrepareDialog hides.
        trackInfoArtist = trackInfoTags != null ? trackInfoTags.artist : "";
        trackInfoAlbum = trackInfoTags != null ? trackInfoTags.album : "";
        trackInfoYear = trackInfoTags != null ? trackInfoTags.year : "";
        // Clearing the tags after use stops the next item from showing the previous item's artist,
        // album or year.
        trackInfoTags = null;
        // The description comes from the item itself in both branches.
        trackInfoDescription = item.description;
	}
    
	private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Cleared at once, before the posted work, so a save in between no longer records a
		// pending fetch.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		
		if (handler != null) {
			// The result may arrive from a task callback, so the dialog work is posted to the UI
			// thread. The progress dialog is removed before the info dialog is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(item, info);

	    			// New info starts at the top. Only a bundle restore brings back a saved
	    			// offset.
	    			trackInfoScrollY = 0;
	            	showingTrackInfo = true;
	            	showDialog(DIALOG_TRACK_INFO);
	            	
	        		hasNewBadHtml(item.uri);
				}
			});
    	}
    }

	private boolean hasNewBadHtml(String uri) {
		// True for any non-null uri different from lastBadHtml. A null uri gives false.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String uri) {
		// False without a bound cache service or with a null or empty uri. Otherwise the cache
		// service's path for the uri is checked on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}
	
    // ********************************************************************
    // Service broadcast receivers
    // ********************************************************************

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (ACTION_PLAYLIST_LOADED.equals(action)) {
	        	// Worked out before the playlist field is replaced, so it reflects whether the
	        	// service had no playlist or was playing the old one.
	        	boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
	        	
	    	    // The loaded playlist inherits the repeat mode of the one it replaces, or OFF when
	    	    // there was none.
	    	    Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	       		
	       		Playlist newPlaylist = Radio27341_PlaylistManager.getCurrentPlaylist();
	        	
	            if (newPlaylist != null) {
	        		playlist = newPlaylist;
	        		// A newly loaded playlist keeps the repeat mode of the one it replaces, and its
	        		// shuffle mode comes from getShuffleMode, whatever the loaded file holds.
	        		playlist.repeatMode = currentRepeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		// Order matters. The service is synced first, so the list, the saved file and
	        		// the UI all see the service's current index and state.
	        		syncWithServicePlaylist(playlist);
	        	
	    	        refreshTrackList();
	    	        // A loaded playlist is saved straight back, carrying the modes and index just
	    	        // applied.
	    	        savePlaylistFile();

	    	        // The service switches to the new instance only if it had no playlist or was
	    	        // on the old one.
	    	        if (updatePlayer) {
				        audioService.setPlaylist(playlist);	    				
	                    audioService.playerType = PLAYER_TYPE_RADIO;
	    	        }
	    	        
	    	        updatePlaybackUi();

	    	        if (audioService != null && isPlayingCurrentPlaylist()) {
		                if (audioService.getState() == AudioService.PlaybackState.Paused) {
		                	if (blinkTimer != null)
		                		blinkTimer.start();
		                }
	    	        }
	            }
	        } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
	    		// No usable saved file, so a fresh expansion starts.
	    		expandPlaylist();
	        } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
	        	// Same steps as the loaded case, except the file is not saved here, because the
	        	// manager was asked to save after expanding.
	        	boolean updatePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

	    	    Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	
	        	Playlist newPlaylist = Radio27341_PlaylistManager.getCurrentPlaylist();
	        	
	            if (newPlaylist != null) {
	        		playlist = newPlaylist;
	        		playlist.repeatMode = currentRepeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		
	        		syncWithServicePlaylist(playlist);

	    	        refreshTrackList();

		        	if (updatePlayer) {
				        audioService.setPlaylist(playlist);	    				
	                    audioService.playerType = PLAYER_TYPE_RADIO;
		        	}
	        	}
	        	
                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
	        } else if (!ACTION_PLAYLIST_SAVED.equals(action) && ACTION_PLAYLIST_ERROR.equals(action)) {
        		String err = intent.getStringExtra(EXTRA_STATUS);
        		
        		if (err != null) {
	        		// The status extra must name a PlaylistStatus constant exactly, or valueOf
	        		// throws. Only ERROR_EXPANDING has an effect, which is to stop the spinner.
	        		PlaylistStatus status = PlaylistStatus.valueOf(err);
	        		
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is read before the gate below.
            String action = intent.getAction();

            // Only update when this activity's playlist is the one being played.
            if (isPlayingCurrentPlaylist()) {
	            if (ACTION_STATE_CHANGED.equals(action)) {
	                String stateName = intent.getStringExtra(EXTRA_STATE);
	                // EXTRA_STATE must hold the exact name of a PlaybackState constant, or valueOf
	                // throws.
	                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	                switch (state) {
	                    case Preparing:
	                    	if (audioService != null)
	                    		setTitleText(audioService.getNowPlayingText());
	                    	
	                    	// While preparing, the pause button shows, blinking stops and the time
	                    	// resets to "0:00".
	                    	updatePlayButtons(true);
	
	                    	if (blinkTimer != null && timeText != null) {
	                    		blinkTimer.stop();
	                    		timeText.setVisibility(View.VISIBLE);
	                    	}
	                    	
	                    	if (seekBar != null)
		                    	seekBar.setProgress(0);
	
		                    setTimeText("0:00");
	
	                    	break;

	                    case Stopped:
			            	// The seek bar is looked up lazily because onStop set the field to
			            	// null.
			            	if (seekBar == null)
			            		seekBar = (SeekBar)findViewById(R.id.seekbar);

	                    	if (seekBar != null)
		                    	seekBar.setProgress(0);

	                    	setTimeText("0:00");
	                    	updatePlayButtons(false);

	                    	if (blinkTimer != null && timeText != null) {
	                    		blinkTimer.stop();
	                    		timeText.setVisibility(View.VISIBLE);
	                    	}

	                    	// The title is blanked after a stop unless it already shows the
	                    	// no_track text.
	                    	if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                    		setTitleText("");
	                    	}
	                    	
	                    	break;
	
	                	case Playing:
	                		// updatePlaybackUi restarts the progress updater and refreshes the
	                		// time.
	                		updatePlaybackUi();
	                		updatePlayButtons(true);
	                		
	                    	if (blinkTimer != null && timeText != null) {
	                    		blinkTimer.stop();
	                    		timeText.setVisibility(View.VISIBLE);
	                    	}
	                    	
	                    	break;
	
	                    // Paused shows the play button and starts the blinking time text.
	                    case Paused: {
		                    updatePlayButtons(false);
		                	
	                		if (blinkTimer != null)
	                			blinkTimer.start();
	                		
	                		break;
	                	}
	                    
	                    default:
	                        break;
	                }

                	// Update the play/pause toggle button in the list with the new state
		    		RecyclerView.Adapter adapter = trackList.getAdapter();
                	// Rows are redrawn after every state change so their play and pause toggles
                	// match.
                	if (adapter != null)
                		adapter.notifyDataSetChanged();
	            } else if (ACTION_POSITION_CHANGED.equals(action)) {
	                    if (seekBar != null) {
		                    // The position extra defaults to 0 when missing.
		                    int currentTime = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
		                    seekBar.setProgress(currentTime);
		                    setTimeText(TimeFormatter.format(currentTime));
	                    }
	                    else {
		                    int currentTime = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
		                    setTimeText(TimeFormatter.format(currentTime));
	                    }
	            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
	            	String nowPlayingText;
	            	
            		nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
            		
            		// An empty or missing text is shown as the no_track string.
            		if (nowPlayingText == null || nowPlayingText.length() == 0) {
            			nowPlayingText = getString(R.string.no_track);
            		}
                	else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    	// While stopped, new text blanks the title unless the title currently
                    	// reads no_track. For example, a status of "Song" becomes "".
                    	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    		nowPlayingText = "";
                	}
            		
        			setTitleText(nowPlayingText);
	            } else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action)) {
	            	String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
	            	
	            	if (error != null)
	    				setTitleText(error);
	            }
	        }
        }
    }
    
    /**
     * Reconciles the cache service's records with the playlist, the files on disk and the player
     * state off the UI thread. doInBackground reports whether anything changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
	    /**
	     * Must be set before execute, since doInBackground reads it without a null check.
	     */
	    Radio27341 activity;

	    @Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			
	    	// Without a playlist or a bound cache service the task reports no change.
	    	if (activity.playlist != null && activity.cacheService != null) {
	    		// The cache settings are read once at the start of the run.
	    		boolean keepFiles = CacheSettings.isCacheEnabled();
	    		boolean autoDownload = CacheSettings.autoDownload();

				if (activity.audioService != null) {
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item for the matching below.
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			    	AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

	    			int count = activity.playlist.size();
	    			changed = false;

	    			// The loop checks isCancelled on each pass, so a cancel from onStop ends it
	    			// early.
	    			for (int position = 0; position < count && !isCancelled(); position++) {
	    				AudioItem item = activity.playlist.getItem(position);
	        
	    				if (item != null) {
	    					String uri = item.uri;
		    				boolean isCurrentItem = item.isSameAs(currentItem);
		    				
	    					// Change the state of the cache item if necessary.
	    					if (activity.cacheService.contains(uri)) {
		    					// Entries are updated only for uris the cache service already
		    					// holds.
		    					CacheItem cacheItem = activity.cacheService.getItem(uri);

		    					// A completed entry loses its completed mark when caching is off,
		    					// or when its file is gone. With caching off, every completed
		    					// entry is reset even if its file exists.
		    					if (cacheItem.completed && !(keepFiles && activity.isCachedFilePresent(uri))) {
		    						activity.cacheService.setCompleted(uri, false);
		    						changed = true;
		    					}
		    					
						       	CacheItem.CacheState state = cacheItem.state;
            
				    	    	// Queue a previous download if it was not completed.
				    	    	if (autoDownload && state == CacheItem.CacheState.QUEUED) {
				    		    	// With auto download on, a queued entry is downloaded again,
				    		    	// but only for downloadable, non-live items.
				    		    	if (item.isDownloadable() && !item.type.isLive()) {
				    		    		activity.cacheService.download(item.uri, false, false);
					                }
				    	    	}
						       	else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
			                		// A PLAYING or STREAMING mark on anything other than the
			                		// service's current item of this playlist is set back to
			                		// STOPPED.
			                		activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
			                		changed = true;
							    }
					        }
	    					
	    					// The service's current item gets STREAMING or PLAYING while playing,
	    					// or PAUSED while paused. A stopped service leaves its mark alone.
	    					if (isSamePlaylist && isCurrentItem) {
	        	            	if (activity.audioService.isPlaying()) {
	        	            		if (activity.audioService.isStreaming()) {
			                    		activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
			                    		changed = true;
	        	            		}
	        	            		else {
			    					    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
			    					    changed = true;
	        	            		}
	        	            	}
	        	            	else if (activity.audioService.isPaused()) {
	                				activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
	                				changed = true;
	        	            	}
	    					}
	    				}
	    			}
	    		}
	    		else {
	    			// Without a player only the completed marks are checked.
	    			int count = activity.playlist.size();
	    			changed = false;

	    			for (int position = 0; position < count && !isCancelled(); position++) {
		    			AudioItem item = activity.playlist.getItem(position);
	        
	    				if (item != null) {
	    					String uri = item.uri;
	    					
	    					// Same completed check as in the branch above, for every item.
	    					if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).completed
	    							&& !(keepFiles && activity.isCachedFilePresent(uri))) {
		    					activity.cacheService.setCompleted(uri, false);
		    					changed = true;
	    					}
	    				}
	    			}
	    		}
	    	}
	    	else {
	    		changed = false;
	    	}
			
	    	// Boxed so onPostExecute can unbox it.
	    	return new Boolean(changed);
		}

	    @Override
		protected final void onCancelled() {
	    }

	    @Override
		protected final void onPostExecute(Object p) {
	    	Boolean result = (Boolean)p;
	    	
	    	// The redraw is skipped when the task was cancelled, nothing changed, or the list view
	    	// is gone.
	    	if (!isCancelled() && result && activity.trackList != null) {
        	    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            	
        	    if (adapter != null)
        	    	adapter.notifyDataSetChanged();
    		}
    	}
    }
}
