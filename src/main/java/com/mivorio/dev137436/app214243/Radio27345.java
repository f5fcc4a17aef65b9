/*
 * Runs a radio playlist screen: a list of tracks with play, pause and stop controls that drive a
 * bound AudioService through intents. onCreate either builds the playlist straight from resource
 * arrays or asks Radio27345_PlaylistManager to load or expand it, and the results come back
 * through PlaylistManagerReceiver broadcasts. onStart binds the audio service and registers three
 * broadcast receivers, and onStop undoes both. When the service connects, the activity either
 * adopts the service's matching playlist or hands its own over. Service broadcasts then update the
 * title, elapsed time and buttons, but only while the service plays this screen's playlist.
 * Context-menu actions lead to ringtone setting, sharing, track-info dialogs and cache work;
 * ringtone setting passes through a write-settings check and a storage-permission check before
 * SetRingtoneService is started.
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
 * Serves as the click listener for the control buttons and as both AudioListAdapter callbacks;
 * refreshPlaylistView passes this same instance to the adapter for each role.
 */
public class Radio27345 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

	/**
	 * Each of these four flags gates both adding its entry in onCreateTrackMenu and acting on it
	 * in onContextItemSelected, so a disabled action can't run even if its menu id arrives.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; otherwise
	 * the share item is removed from the menu.
	 */
	private boolean shareVisible;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAccentColor; it is later passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int appIconId = -1;
	/**
	 * Flipped on every blinker run, so the elapsed-time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkOn;
	/**
	 * Filled in onCreate from the default display's rotation; -1 means no display was available.
	 */
	private int displayRotation = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Starts as STREAM and is replaced in every onStart by the value from
	 * PodcastPreferences.getPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until audioServiceConnection connects, and reset to null in onDestroy; every caller
	 * checks it before use.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService and cleared only on unbind in onStop, so a second onStart while a
	 * bind is still pending doesn't bind again.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Filled by cacheServiceConnection; the cache-related menu actions use it when present and
	 * otherwise fall back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers it, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the resource arrays describe a playlist that must be expanded through the playlist
	 * manager; such playlists are saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
	 * it; onCreate sets it false.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;
	/**
	 * Records that the refresh spinner was wanted before the refresh menu item existed;
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; it is saved across recreation under
	 * "NeedRefreshAction".
	 */
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	/**
	 * The activity's view of the tracks; on service connection or playlist broadcasts it may be
	 * replaced by the service's or the manager's instance.
	 */
	private Playlist playlist;
	private CacheListenerHolder playlistLoader;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask metadataTask;

	/**
	 * Holds the ringtone request type (1 ringtone, 2 notification, 3 alarm) and the list index
	 * while permission dialogs or the system settings screen are open; -1 in both means nothing
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * One Toast is created lazily and reused, so each showToast call replaces the text of the same
	 * toast.
	 */
	private Toast toast = null;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * True from the moment showTrackInfo opens the info dialog until the user presses OK or
	 * cancels it; onCreate uses it to decide how fresh the loaded playlist must be.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after recreation.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the dialog's rows; an empty or null value hides that row, and all
	 * of them are saved to and restored from the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	// The tags read for the item whose info is being fetched; null when none were read.
	TrackInfo trackInfoTags;
	/**
	 * Listener counts, peak, maximum and bitrate for live items joined by line separators; empty
	 * for other items.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog is working and
	 * saved as a parcelable so a recreated activity can resume.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	Cancelable trackInfoTask;
	/**
	 * A live item's info is fetched only when its uri differs from this value, as checked by
	 * isNewErrorHtml; it is saved across recreation.
	 */
	volatile String lastErrorHtml;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored.
	 */
	private String statusText;

	/**
	 * The tint applied to control icons and texts by applyToolbarTheme; the initial value stays
	 * only when neither a ripple color nor a toolbar theme is available.
	 */
	private int toolbarColorValue = -536870913;
	/**
	 * Background color of the control bar, taken from the toolbar swatch.
	 */
	private int toolbarColor;
	/**
	 * Starts equal to toolbarColorValue and becomes a blend with the toolbar theme color when the
	 * theme provides one.
	 */
	private int accentColor = -536870913;

	/**
	 * Binding callbacks for AudioService; onStart and playTrack bind with this connection and
	 * onStop unbinds it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries the service through serviceRef.get(), which can yield null. Every
			// use below checks audioService again.
			Radio27345.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Radio27345.this.serviceBound = true;
			// Runs before the playlist reconciliation below, so the controls first reflect whether
			// the service already plays this screen's list.
			updatePlaybackUi();
			if (Radio27345.this.audioService != null) {
				if (Radio27345.this.isPlayingThisPlaylist()) {
					// A service that is paused on this list makes the elapsed time start blinking
					// right after connection.
					if (Radio27345.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio27345.this.blinker != null) Radio27345.this.blinker.start();
					}
				}
			}
			// If the service already plays a non-empty list that isSamePlaylist as ours, the activity
			// adopts the service's instance, so the list shows the service's current index and
			// state. If the service's list is empty or missing, ours is handed over. A different,
			// non-empty service list is left alone.
			if (Radio27345.this.playlist != null && Radio27345.this.audioService != null) {
				final Playlist servicePlaylist = Radio27345.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Radio27345.this.playlist.isSamePlaylist(servicePlaylist)) {
						Radio27345.this.playlist = servicePlaylist;
						// Both adoption and hand-over set player type 3 and disable autoplay, so
						// the connection itself never starts playback.
						Radio27345.this.audioService.playerType = 3;
						Radio27345.this.audioService.setAutoPlay(false);
						final AudioListAdapter adapter = (AudioListAdapter)Radio27345.this.playlistView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				} else {
					Radio27345.this.audioService.setPlaylist(Radio27345.this.playlist);
					Radio27345.this.audioService.playerType = 3;
					Radio27345.this.audioService.setAutoPlay(false);
				}
				// A pending refresh starts the first track once the service and playlist are both
				// in place, then is cleared so it runs a single time.
				if (Radio27345.this.needsRefresh) {
					playTrack(0);
					Radio27345.this.needsRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy nulls it,
			// so later calls still reach the old instance.
			Radio27345.this.serviceBound = false;
		}
	};
	/**
	 * Binding callbacks for AudioCacheService; on connection the service gets the cache data file
	 * name, and on disconnection the playlist loader is dropped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Radio27345.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Radio27345.this.cacheServiceBound = true;
			Radio27345.this.audioCacheService.queueFile("Radio27345_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Radio27345.this.cacheServiceBound = false;
			Radio27345.this.playlistLoader = null;
		}
	};

	/**
	 * Builds share text from an item: the title, then album, artist and year in parentheses joined
	 * by commas, skipping empty parts, then the uri for remote items. For title "Song", no album,
	 * artist "Band", year "1999" the text is "Song (Band, 1999)". An item without a title uses its
	 * uri alone; a null item gives an empty string. The result is always wrapped in the
	 * listening_to string resource.
	 */
	private String getShareText(final AudioItem audioItem) {
		String statusText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				statusText = audioItem.title;
				if (hasAlbum || hasArtist || hasYear) {
					statusText += " (";
					if (hasAlbum) {
						statusText += album;
						if (hasArtist) statusText += ", " + artist;
						if (hasYear) statusText += ", " + year;
					} else if (hasArtist) {
						statusText += artist;
						if (hasYear) statusText += ", " + year;
					} else if (hasYear) {
						statusText += year;
					}
					statusText += ")";
				}
				// Remote items also get their address, separated from the title by one space.
				if (audioItem.isRemote()) {
					if (statusText.length() > 0) statusText += " ";
					statusText += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) statusText = audioItem.uri;
			}
		}
		return this.getString(R.string.listening_to, statusText);
	}

	/**
	 * Second step of the ringtone chain, after the write-settings check. The type and index are
	 * stored first so the permission callback, which only gets the request code, can find the
	 * track. If storage access is already granted, setMediaAs runs at once and the pending values
	 * are cleared; otherwise a permission request is made, with a rationale dialog first when the
	 * platform asks for one.
	 */
	private void checkStoragePermission(final int requestType, final int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*. After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request type doubles as the permission request code, so
									// onRequestPermissionsResult's cases 1 to 3 map back to
									// ringtone, notification and alarm.
									ActivityCompat.requestPermissions(Radio27345.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Radio27345.this.pendingRequestType);
									break;
								default:
									// Declining the rationale drops the pending request, so a
									// later settings result can't resume it.
									Radio27345.this.pendingRequestType = -1;
									Radio27345.this.pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								Radio27345.this.pendingRequestType = -1;
								Radio27345.this.pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Maps the request type to the RingtoneManager type: 1 ringtone, 2 notification, 3
			// alarm; any other value does nothing but still clears the pending fields.
			switch (requestType) {
				case 1:
					setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting it only up to
	 * the given age; callers pass 0 or 86400000 ms (one day). The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand
	 * the playlist instead.
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
	    final Intent serviceIntent = new Intent("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.action.LOAD", null, this, Radio27345_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27345_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		this.startService(serviceIntent);
	}

	/**
	 * Final step of an info fetch. It clears the task and pending item at once, so a
	 * progress-dialog cancel or a state save no longer sees work in flight. The dialog update is
	 * posted to the handler so it runs on the thread that created the activity, whichever thread
	 * the fetch callback used.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio27345.this.removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG_ID);
					// ShoutcastInfo.empty() is compared by identity, so callers that pass that
					// shared instance get the title-only layout.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						final String body = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// With a song title the dialog title has two lines of spacing, for
							// example "Station", a blank line, then "Tune".
							Radio27345.this.trackInfoTitle = audioItem.title + body + body + shoutcastInfo.getSongTitle();
						} else {
							Radio27345.this.trackInfoTitle = audioItem.title;
						}
						// Any non-zero online value counts as online.
						final String status = (shoutcastInfo.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						final String currentListeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						final String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						final String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						final String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
						// Five lines joined with the platform line separator: status, current and
						// unique listeners, peak, maximum and bitrate.
						Radio27345.this.trackInfoShoutcast =
								status + body +
								currentListeners + body +
								peakListeners + body +
								maxListeners + body +
								bitrate;
					} else {
						Radio27345.this.trackInfoTitle = audioItem.title;
						Radio27345.this.trackInfoShoutcast = "";
					}
					// Artist, album and year come from the tags read for this item; without tags
					// they are cleared, so those rows stay hidden in the dialog.
					Radio27345.this.trackInfoArtist = trackInfoTags != null ? trackInfoTags.artist : "";
					Radio27345.this.trackInfoAlbum = trackInfoTags != null ? trackInfoTags.album : "";
					Radio27345.this.trackInfoYear = trackInfoTags != null ? trackInfoTags.year : "";
					Radio27345.this.trackInfoTags = null;
					Radio27345.this.trackInfoDescription = audioItem.description;
					// Each new info dialog opens scrolled to the top; only a recreated activity
					// restores a saved offset.
					Radio27345.this.trackInfoScrollY = 0;
					Radio27345.this.showingTrackInfo = true;
					Radio27345.this.showDialog(Radio27345.AUDIO_TRACK_INFO_DIALOG_ID);
					Radio27345.this.isNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the activity's and the service's playlists and writes it under
	 * PLAYLIST_MODE in the shared AudioActivity preferences file. getPlaylistMode reads the live
	 * playlist rather than this preference. A null or empty message shows no toast, which is how
	 * the options-menu entries change the mode silently.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String toastMessage) {
		if (playlist != null) playlist.shuffleMode = playlistMode;
		if (audioService != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) servicePlaylist.shuffleMode = playlistMode;
		}
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat mode: the service is told through setRepeatMode,
	 * the activity's list is updated, the value is stored under REPEAT_MODE, and only a non-empty
	 * message shows a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons use the same listener, so each handler tells OK and Cancel apart by the button
	 * constant; dismissing by back or outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background color of -1 keeps the existing bar color; the ripple color is always passed on,
	 * and applyToolbarTheme treats -1 as a request to derive a contrast color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int rippleColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout linearLayout = (LinearLayout) this.findViewById(com.mivorio.dev137436.app214243.R.id.music_controls);
			if (linearLayout != null) linearLayout.setBackgroundColor(this.toolbarColor);
		}
		this.applyToolbarTheme(rippleColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Shows pause and hides play only when the flag is set and the service plays this screen's
	 * playlist; in every other case play is shown and pause hidden. Button views are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(final boolean flag) {
		if (flag && this.isPlayingThisPlaylist()) {
			if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(com.mivorio.dev137436.app214243.R.id.play);
			if (this.playButton != null) {
				this.playButton.setVisibility(View.GONE);
			}
			if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev137436.app214243.R.id.pause);
			if (this.pauseButton != null) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(com.mivorio.dev137436.app214243.R.id.play);
			if (this.playButton != null) {
				this.playButton.setVisibility(View.VISIBLE);
			}
			if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev137436.app214243.R.id.pause);
			if (this.pauseButton != null) {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is connected, the uri is non-empty and the file at the
	 * service's path for that uri exists on disk.
	 */
	private boolean cachedFileExists(final String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * A null uri is never new; any other uri is new unless it equals lastErrorHtml.
	 */
	private boolean isNewErrorHtml(final String s) {
		return s != null && !s.equals(this.lastErrorHtml);
	}

	/**
	 * First step of the ringtone chain on devices that need the write-settings grant. After a
	 * confirming dialog it opens the system screen for this package with request code 50;
	 * onActivityResult then moves on to checkStoragePermission. Declining or cancelling clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		this.pendingRequestType = type;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
								startActivityForResult(intent, 50);
								break;
							default:
								Radio27345.this.pendingRequestType = -1;
								Radio27345.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Radio27345.this.pendingRequestType = -1;
						Radio27345.this.pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Brings the given playlist in line with the service's playlist and hands it to the service.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service has no playlist, the new one is handed over as is. If the service's list
		// differs from the activity's list and is a different playlist from the new one, nothing
		// is handed over. Otherwise the current index is carried into the new list: the service's
		// index is kept when it still points at the service's current item, else that item is
		// searched for by item and then by uri. For example, a station playing at index 4 in the
		// old list and found at index 6 in the new list makes 6 current.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int newTrackIndex = servicePlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), this.audioService.getCurrentItem())) {
						final AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							newTrackIndex = newPlaylist.indexOf(current);
							if (newTrackIndex == -1) newTrackIndex = newPlaylist.indexOf(current.uri);
						} else {
							newTrackIndex = -1;
						}
					}
					// An index that stays -1 or falls outside the new list leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(newTrackIndex)) newPlaylist.setCurrentIndex(newTrackIndex);
				}
				// Copying the service state lets the list rows show playing or paused correctly
				// right after the swap.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio27345_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Request code 50 returns from the write-settings screen. If the grant now holds and a request
	 * is pending, the chain continues to the storage-permission step; otherwise the pending
	 * request is dropped. The superclass is called for every request code.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
						this.checkStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
					}
				} else {
					this.pendingRequestType = -1;
					this.pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The body is empty and the superclass is not called, so leaving the screen by the home button
	 * triggers no extra work here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Picks the control tint: with rippleColor -1 it takes the contrast color of the toolbar theme
	 * color, keeping the previous tint if the theme attribute is missing; otherwise the ripple
	 * color itself. accentColor starts as that tint and is blended with the theme color when one
	 * exists. The tint is applied to the play, pause and stop icons with SRC_IN and to the title
	 * and time texts.
	 */
	private void applyToolbarTheme(final int rippleColor) {
		if (rippleColor == -1) {
			final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				final int secondaryColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
				this.toolbarColorValue = ThemeUtils.getContrastColor(secondaryColor);
			}
		} else {
			this.toolbarColorValue = rippleColor;
		}
		this.accentColor = this.toolbarColorValue;
		final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			final int primaryColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
			this.accentColor = ThemeUtils.blendColor(primaryColor, this.toolbarColorValue);
		}
		final ImageView playButtonImage = (ImageView)this.findViewById(com.mivorio.dev137436.app214243.R.id.play);
		if (playButtonImage != null) playButtonImage.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
		final ImageView pauseButtonImage = (ImageView)this.findViewById(com.mivorio.dev137436.app214243.R.id.pause);
		if (pauseButtonImage != null) pauseButtonImage.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
		final TextView trackTitleText = (TextView)this.findViewById(com.mivorio.dev137436.app214243.R.id.track_title);
		if (trackTitleText != null) trackTitleText.setTextColor(this.toolbarColorValue);
		final TextView currentTimeText = (TextView)this.findViewById(com.mivorio.dev137436.app214243.R.id.time_current);
		if (currentTimeText != null) currentTimeText.setTextColor(this.toolbarColorValue);
		final ImageView stopButtonImage = (ImageView)this.findViewById(com.mivorio.dev137436.app214243.R.id.stop);
		if (stopButtonImage != null) stopButtonImage.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == com.mivorio.dev137436.app214243.R.id.play) {
				if (this.audioService != null) {
					// Play always hands the activity's playlist to the service first, so the
					// service plays this screen's list even if it had another one.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// The track index defaults to 0 only without a playlist; with one, the
					// playlist's current index is sent as is.
					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.mivorio.dev137436.app214243.R.id.pause) {
				if (this.audioService != null) {
					final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == com.mivorio.dev137436.app214243.R.id.stop) {
				if (this.audioService != null) {
					final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == com.mivorio.dev137436.app214243.R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					final Intent prevIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
					startService(prevIntent);
				} else if (this.playlist != null) {
					// Without a service on this list, prev and next only move the highlighted
					// track and refresh the rows; nothing starts playing.
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev137436.app214243.R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					final Intent nextIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
					startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.mivorio.dev137436.app214243.R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL, each with a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == com.mivorio.dev137436.app214243.R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
				final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(final int index) {
		// Negative indices are ignored; valid ones start playback through playTrack.
		if (index >= 0) {
			this.playTrack(index);
			this.getAnalyticsEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int index) {
		// Each entry uses the track index as its item id and the action as its group id. Invalid
		// indices or a missing playlist produce an empty menu. Track info is offered only when the
		// item exists, and the ringtone entry also needs telephony.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			final AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationSoundEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmSoundEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		// The item id holds the list index and the group id holds the action.
		// onCreateTrackMenu adds items as (group, index): 1 ringtone, 2 notification sound,
		// 3 alarm, 4 share, 6 track info.
		final int listIndex = item.getItemId();
		// An item id of -1 carries no track index, so the item goes to the superclass.
		if (listIndex != -1) {
			switch (item.getGroupId()) {
				// Cases 1 to 3 all go through the write-settings check first; once granted,
				// checkStoragePermission handles the storage permission and then sets the sound.
				case 1:
					if (this.ringtoneEnabled) {
						if (this.canWriteSettings()) {
							this.checkStoragePermission(1, listIndex);
						} else {
							this.requestWriteSettingsPermission(1, listIndex);
						}
					}
					break;
				case 2:
					if (this.notificationSoundEnabled) {
						if (this.canWriteSettings()) {
							this.checkStoragePermission(2, listIndex);
						} else {
							this.requestWriteSettingsPermission(2, listIndex);
						}
					}
					break;
				case 3:
					if (this.alarmSoundEnabled) {
						if (this.canWriteSettings()) {
							this.checkStoragePermission(3, listIndex);
						} else {
							this.requestWriteSettingsPermission(3, listIndex);
						}
					}
					break;
				case 4:
					// The share text is built from the chosen list item; a missing item or
					// playlist shows an error toast instead of starting the chooser.
					if (this.shareEnabled) {
						Intent shareIntent = null;
						if (this.playlist != null) {
							final AudioItem item2 = this.playlist.getItem(listIndex);
							if (item2 != null) {
								String statusText = this.getShareText(item2);
								if (statusText.length() == 0) statusText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIconId));
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) this.startActivity(shareIntent);
					}
					break;
				// Stores the item and opens the progress dialog; onPrepareDialog of that dialog
				// starts the actual fetch.
				case 6:
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(listIndex);
						if (trackItem != null) {
							trackItem.type.isLive();
							this.pendingTrackItem = trackItem;
							showDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
					break;

				// Cases 11 and 12 download a non-live, downloadable item, with autoplay on and
				// off; without a connected cache service the same request goes out as a DOWNLOAD
				// intent.
				case 11:
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(listIndex);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(trackItem.uri, false, true);
							} else {
								final Intent downloadIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
								this.startService(downloadIntent);
							}
							this.getAnalyticsEventName();
							this.getActivityTitleForAnalytics();
						}
					}
					break;

				case 12:
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(listIndex);
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLive()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(trackItem.uri, false, false);
							} else {
								final Intent downloadIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					break;

				// Cancelling a download needs the connected cache service; otherwise the action
				// does nothing.
				case 13:
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem trackItem = this.playlist.getItem(listIndex);
						if (trackItem != null) {
							this.audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;

				// Cases 14 and 15 both simply start playback of the chosen track.
				case 14:
					this.playTrack(listIndex);
					this.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;

				case 15:
					this.playTrack(listIndex);
					this.getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					break;

				// Pause and stop (16 and 17) act only when the chosen row is the current track of
				// the same playlist the service holds; other rows are ignored.
				case 16:
					if (this.audioService != null && this.playlist != null) {
						final Playlist servicePlaylist = this.audioService.getPlaylist();
						final boolean playThisTrack = this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(listIndex);
						if (playThisTrack) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							final Intent playIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							this.startService(playIntent);
						}
					}
					break;

				case 17:
					if (this.audioService != null && this.playlist != null) {
						final Playlist servicePlaylist = this.audioService.getPlaylist();
						final boolean stopThisTrack = this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(listIndex);
						if (stopThisTrack) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							this.startService(stopIntent);
						}
					}
					break;

				// Resets the stored progress of the chosen track to 0. For the service's current
				// track the service is reset as well. For other tracks only the cache progress is
				// cleared, and only if the cache service is connected. The rows are refreshed only
				// when something changed.
				case 18:
					if (this.audioService != null && this.playlist != null) {
						boolean listNeedsRefresh = false;
						final Playlist servicePlaylist = this.audioService.getPlaylist();
						final boolean stopThisTrack = this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(listIndex);
						if (stopThisTrack) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.reset();
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.getUri(listIndex), 0);
							}
							listNeedsRefresh = true;
						} else if (this.audioCacheService != null) {
							listNeedsRefresh = true;
							this.audioCacheService.setProgress(this.playlist.getUri(listIndex), 0);
						}
						if (listNeedsRefresh) {
							final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes the cached file directly when the cache service is connected, otherwise
				// by sending a DELETE intent with the track uri.
				case 19:
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(listIndex);
						if (trackItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCachedFile(trackItem.uri);
							} else {
								final Intent cancelIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cancelIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", trackItem.uri);
								this.startService(cancelIntent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Sets up the control bar and list, restores dialog and refresh state from the bundle, then
	 * obtains the playlist. An expandable playlist not already being handled by the manager is
	 * loaded through the manager; a plain one is built here from the resource arrays and shown at
	 * once. If the manager is already loading, only the flags are set and the spinner shown while
	 * it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio27345_activity_title);
		final int volume = 3;
		// The controls layout is inflated into the music_controls stub; NO_ID keeps the inflated
		// root's own id, which onToolbarSwatchReady later looks up as music_controls. A failed
		// inflate hides the stub.
		final ViewStub musicControls = (ViewStub) this.findViewById(com.mivorio.dev137436.app214243.R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(com.mivorio.dev137436.app214243.R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) musicControls.setVisibility(View.GONE);
		}
		if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(com.mivorio.dev137436.app214243.R.id.play);
		if (this.playButton != null) this.playButton.setOnClickListener(this);
		if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev137436.app214243.R.id.pause);
		if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
		if (this.stopButton == null) this.stopButton = (ImageButton) this.findViewById(com.mivorio.dev137436.app214243.R.id.stop);
		if (this.stopButton != null) this.stopButton.setOnClickListener(this);
		// The list view must exist here; later code reads its adapter without a null check.
		this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		if (this.appIconId == -1) this.appIconId = AppInfo.getAccentColor(this);
		boolean restartTrackInfoAfterRefresh = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored info dialog or a fetch still in progress counts as needing the info again
			// after the playlist loads.
			restartTrackInfoAfterRefresh = this.showingTrackInfo || this.pendingTrackItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) setTrackTitle(this.statusText);
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.needsRefresh = false;
		if (!Radio27345_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app214243.R.array.Radio27345_track_types, com.mivorio.dev137436.app214243.R.array.Radio27345_track_files);
			if (this.playlistExpandable) {
				this.refreshPending = true;
				// While an info dialog is involved the playlist is loaded with a maximum age of 0;
				// otherwise a saved copy up to one day old is accepted.
				loadPlaylist(this.showingTrackInfo || restartTrackInfoAfterRefresh ? 0L : 86400000L);
			} else {
				// The built playlist always starts with repeat OFF; shuffle comes from
				// getPlaylistMode, which here can only use the service or the SEQUENTIAL default,
				// since no playlist exists yet.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Radio27345/radio_playlist_214243_137436_27345";
				playlistBuilder = playlistBuilder.withResources(this, com.mivorio.dev137436.app214243.R.array.Radio27345_track_files, com.mivorio.dev137436.app214243.R.array.Radio27345_track_titles, com.mivorio.dev137436.app214243.R.array.Radio27345_track_descriptions, com.mivorio.dev137436.app214243.R.array.Radio27345_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = this.getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.className = this.getClass().getName();
				this.playlist = playlistBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			// Only a fresh start computes the flags here; after recreation the values restored
			// from the bundle are kept.
			if (savedInstanceState == null) this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev137436.app214243.R.array.Radio27345_track_types, com.mivorio.dev137436.app214243.R.array.Radio27345_track_files);
			if (Radio27345_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		this.setVolumeControlStream(volume);
		final LinearLayout adContainer = (LinearLayout) this.findViewById(com.mivorio.dev137436.app214243.R.id.contentAdLayout);
		AdManager.attach(this, adContainer);
		final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		this.applyToolbarTheme(-1);
	}

	/**
	 * The first call creates the adapter with this activity as context and as both callbacks;
	 * later calls just swap in the current playlist. The scroll position saved by
	 * savePlaylistState is restored. A pending refresh starts track 0 when the service is stopped,
	 * or paused on a different list, and is then cleared.
	 */
	private void refreshPlaylistView() {
		if (this.playlistView != null) {
			if (this.playlistView.getAdapter() == null) {
				final AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, this.playlist, com.mivorio.dev137436.app214243.R.layout.audio_list_row_radio27345);
				this.playlistView.setAdapter(audioListAdapter);
			} else {
				final AudioListAdapter audioListAdapter = (AudioListAdapter)this.playlistView.getAdapter();
				if (audioListAdapter != null) {
					audioListAdapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
			}
			if (this.needsRefresh && this.playlist != null && this.audioService != null) {
				final boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame)) {
					this.playTrack(0);
				}
				this.needsRefresh = false;
			}

		}
	}

	/**
	 * Takes the mode from the activity's playlist, else from the service, else SEQUENTIAL; the
	 * stored PLAYLIST_MODE preference is not read here.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Saves the first fully visible row (0 if none) together with the playlist's playback state
	 * and current index in the activity's private preferences; refreshPlaylistView reads the row
	 * back to restore the scroll position.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						prefsEditor.putString("playerState", this.playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh entry is kept only while refreshPending holds; keeping its MenuItem lets
	 * showRefreshProgress put a spinner on it, and a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater md = this.getMenuInflater();
		md.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
		if (this.refreshPending) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) showRefreshProgress();
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(md, menu, false);
	}

	/**
	 * Items this method handles return true; the rest, including the shuffle entries after they
	 * apply their mode, go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int handled = 0;
		final int itemId = item.getItemId();
		if (itemId == R.id.share) {
			handled = 1;
			String statusText = "";
			// While the service has a track, the share text comes from its now-playing text unless
			// that text is the no_track placeholder, with the uri appended for remote items;
			// otherwise it comes from the activity playlist's current item.
			if (this.audioService != null && this.audioService.hasTrack()) {
				final String nowPlayingText = this.audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) statusText = this.getString(R.string.listening_to, nowPlayingText);
				final AudioItem audioItem = this.audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (statusText.length() > 0) statusText += " ";
					statusText += audioItem.uri;
				}
			} else {
				final Playlist pl = this.playlist;
				if (pl != null && pl.getCurrentIndex() != -1) {
					statusText = this.getShareText(pl.getCurrentItem());
				}
			}
			// With nothing else to share, the text falls back to the listening_to string with the
			// app name.
			if (statusText.length() == 0) statusText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appIconId));
			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
			startActivity(shareIntent);
		} else if (itemId == R.id.stop) {
			handled = 1;
			if (this.audioService != null) {
				final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(stopIntent);
			}
		} else if (itemId == R.id.refresh) {
			handled = 1;
			// The scroll position and state are saved before expanding, so the rebuilt list can
			// return to the same row.
			savePlaylistState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (itemId == R.id.shuffle_mode_on) {
			handled = 0;
			this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			handled = 0;
			this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			// Repeat entries count as handled only with a playlist; without one they fall through
			// to the superclass.
			if (this.playlist != null) {
				handled = 1;
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (this.playlist != null) {
				handled = 1;
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (this.playlist != null) {
				handled = 1;
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (itemId == R.id.goto_current_track) {
			handled = 1;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		return (handled != 0) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean isParentReachable() {
		return Radio27345.sNavigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker sNavigationHelper = new MivorioActivity.ParentChecker();
	private static boolean sInitialized = true;

	/**
	 * The request code is the pending type from checkStoragePermission, and the track index comes
	 * from the field because the callback carries none. A denied or empty result does nothing. The
	 * pending request is cleared afterwards for every request code, including ones passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Requires mounted external storage and a valid index. Live streams are refused, and so is the
	 * ringtone type on devices without telephony; each refusal shows a toast naming the sound
	 * type. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * RingtoneManager type, and reports back through the broadcasts SetRingtoneReceiver listens
	 * for.
	 */
	private void setMediaAs(final int trackIndex, final int type) {
		final String sdCardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		String typeName = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Each registration is guarded by its null field, so repeated onStart calls never register a
	 * receiver twice, and the bind happens only when neither bound nor pending.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayMode(this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if it isn't running; the intent also tells it
			// to start with player type 3.
			final Intent bindIntent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
			this.bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) registerReceiver(this.audioServiceReceiver, filter);
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) registerReceiver(this.ringtoneReceiver, ringtoneFilter);
		}
		if (this.playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) registerReceiver(this.playlistReceiver, playlistFilter);
		}
		updatePlaybackUi();
	}

	/**
	 * Updates the controls only when the service plays this playlist. The title is written only
	 * after the title view has been dropped, as onStop and playTrack do. A position of -1 shows
	 * "0:00", and while playing, progressUpdater is scheduled for one second later to keep the
	 * time moving.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null && isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int seconds = this.audioService.getPosition();
				if (seconds != -1) {
					setCurrentTimeText(TimeFormatter.format(seconds));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			this.updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Persists an expandable playlist unless the manager is already saving it, cancels the cache
	 * task, unbinds and unregisters everything registered in onStart, and drops the cached title
	 * and seek bar views so the next updatePlaybackUi looks them up and rewrites the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio27345_PlaylistManager.isSaving(this)) this.savePlaylist();
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * The playlist travels to the manager through the static setCurrentPlaylist, not inside the
	 * intent; only the file name goes as an extra.
	 */
	private void savePlaylist() {
		final Intent serviceIntent = new Intent("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.action.SAVE", null, this, Radio27345_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27345_playlist.json");
		Radio27345_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(serviceIntent);
	}

	/**
	 * Removes the spinner from the refresh item if one exists, and cancels any deferred request so
	 * onCreateOptionsMenu won't show it again.
	 */
	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Both ringtone-service outcomes are received but cause no change on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service currently plays this screen's playlist, so
	 * another list playing in the background leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (Radio27345.this.isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws when the state extra is missing or names no
					// PlaybackState, so the service must always send a valid state name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Preparing shows the pause button and a steady "0:00" with the seek bar
						// at the start.
						case Preparing:
							if (Radio27345.this.audioService != null) Radio27345.this.setTrackTitle(Radio27345.this.audioService.getNowPlayingText());
							Radio27345.this.updatePlayPauseButtons(true);
							if (Radio27345.this.blinker != null && Radio27345.this.currentTimeView != null) {
								Radio27345.this.blinker.stop();
								Radio27345.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							if (Radio27345.this.seekBar != null) Radio27345.this.seekBar.setProgress(0);
							Radio27345.this.setCurrentTimeText("0:00");
							break;

						case Stopped:
							if (Radio27345.this.seekBar == null) Radio27345.this.seekBar = (SeekBar) Radio27345.this.findViewById(com.mivorio.dev137436.app214243.R.id.seekbar);
							if (Radio27345.this.seekBar != null) Radio27345.this.seekBar.setProgress(0);
							Radio27345.this.setCurrentTimeText("0:00");
							Radio27345.this.updatePlayPauseButtons(false);
							if (Radio27345.this.blinker != null && Radio27345.this.currentTimeView != null) {
								Radio27345.this.blinker.stop();
								Radio27345.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop the title is cleared unless it already shows the no_track
							// placeholder.
							if (Radio27345.this.statusText != null && !Radio27345.this.statusText.equals(Radio27345.this.getString(R.string.no_track))) Radio27345.this.setTrackTitle("");
							break;

						case Playing:
							Radio27345.this.updatePlaybackUi();
							Radio27345.this.updatePlayPauseButtons(true);
							if (Radio27345.this.blinker != null && Radio27345.this.currentTimeView != null) {
								Radio27345.this.blinker.stop();
								Radio27345.this.currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						// Pause shows the play button and starts the blinking elapsed time; every
						// other state stops the blinker and leaves the time visible.
						case Paused:
							Radio27345.this.updatePlayPauseButtons(false);
							if (Radio27345.this.blinker != null) Radio27345.this.blinker.start();
							break;
					}
					// The list rows are redrawn after every state change so the playing row
					// reflects the new state.
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio27345.this.seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						Radio27345.this.seekBar.setProgress(seekPosition);
						Radio27345.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						Radio27345.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows the no_track placeholder; a text arriving while the
					// service is stopped blanks the title unless the placeholder is already
					// showing.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Radio27345.this.getString(R.string.no_track);
					} else if (Radio27345.this.audioService != null &&
							Radio27345.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
							Radio27345.this.statusText != null &&
							!Radio27345.this.statusText.equals(Radio27345.this.getString(R.string.no_track))
						) {
						nowPlayingText = "";
					}
					Radio27345.this.setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
					// Error messages replace the title; an error without a message leaves the
					// title as it was.
					String message = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
					if (message != null) {
						Radio27345.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED both replace the activity's
	 * playlist with the manager's, carrying over the previous repeat and shuffle modes, sync it
	 * with the service, and redisplay it. NOT_LOADED falls back to expansion. Only the
	 * ERROR_EXPANDING status acts on errors, by hiding the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service counts as playing the same
				// list when it has none or its list matches the old one, and only then is the new
				// list handed over below.
				boolean isSamePlaylist = Radio27345.this.audioService != null && (Radio27345.this.audioService.getPlaylist() == null || Radio27345.this.audioService.getPlaylist().isSamePlaylist(Radio27345.this.playlist));
				final Playlist.RepeatMode repeatMode = Radio27345.this.playlist != null ? Radio27345.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playlistMode = Radio27345.this.getPlaylistMode();
				final Playlist newPlaylist = Radio27345_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio27345.this.playlist = newPlaylist;
					Radio27345.this.playlist.repeatMode = repeatMode;
					Radio27345.this.playlist.shuffleMode = playlistMode;
					Radio27345.this.syncServicePlaylist(Radio27345.this.playlist);
					Radio27345.this.refreshPlaylistView();
					// A freshly loaded list is saved back right away; expansion doesn't need this
					// because its request asks the manager to save after expanding.
					Radio27345.this.savePlaylist();
					if (isSamePlaylist) {
						Radio27345.this.audioService.setPlaylist(Radio27345.this.playlist);
						Radio27345.this.audioService.playerType = 3;
					}
					Radio27345.this.updatePlaybackUi();
					if (Radio27345.this.audioService != null) {
						if (Radio27345.this.isPlayingThisPlaylist()) {
							if (Radio27345.this.audioService.getState() == AudioService.PlaybackState.Paused) {
								if (Radio27345.this.blinker != null) Radio27345.this.blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Radio27345.this.expandPlaylist();
			} else if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = Radio27345.this.audioService != null && (Radio27345.this.audioService.getPlaylist() == null || Radio27345.this.audioService.getPlaylist().isSamePlaylist(Radio27345.this.playlist));
				final Playlist.RepeatMode repeatMode = Radio27345.this.playlist != null ? Radio27345.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode playlistMode = Radio27345.this.getPlaylistMode();
				final Playlist newPlaylist = Radio27345_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio27345.this.playlist = newPlaylist;
					Radio27345.this.playlist.repeatMode = repeatMode;
					Radio27345.this.playlist.shuffleMode = playlistMode;
					Radio27345.this.syncServicePlaylist(Radio27345.this.playlist);
					Radio27345.this.refreshPlaylistView();
					if (isSamePlaylist) {
						Radio27345.this.audioService.setPlaylist(Radio27345.this.playlist);
						Radio27345.this.audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				Radio27345.this.hideRefreshProgress();
			} else if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			} else if ("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws if the status extra names no PlaylistStatus.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							Radio27345.this.hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * The time view is looked up lazily and cached; if the layout lacks it the text is dropped.
	 */
	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(com.mivorio.dev137436.app214243.R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the text is still saved and can be
	 * shown later.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(com.mivorio.dev137436.app214243.R.id.track_title);
		}
		if (this.trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Marks the index current in the activity's list, then sends the service a play intent with
	 * that index, handing it this playlist first. Nothing is sent when the adapter has no item at
	 * the index or the service isn't connected. The title view is dropped so updatePlaybackUi
	 * rewrites the title; without a binding, the play intent is also used to bind.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final AudioListAdapter adapter = (AudioListAdapter)this.playlistView.getAdapter();
		final AudioItem trackItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (trackItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updatePlaybackUi();
			}
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(com.mivorio.dev137436.app214243.R.layout.audio_main);
	}

	/**
	 * The activity field must be set before execute. In the background it reconciles each track's
	 * cache entry with disk and with the service, and reports whether any entry changed.
	 * onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio27345 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needsRefresh = false;
			if (this.activity.playlist != null && this.activity.audioCacheService != null) {
				final boolean cacheAvailable = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.autoDownload();
				boolean current;
				AudioItem currentTrack;
				if (this.activity.audioService != null) {
					// current is true when the service plays this playlist; otherwise currentTrack
					// is AudioItem.empty(), so no row matches it.
					current = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					currentTrack = current ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = this.activity.playlist.size();
					for (int index = 0; index < trackCount; index++) {
						if (this.isCancelled()) break;
						final AudioItem trackItem = this.activity.playlist.getItem(index);
						if (trackItem != null) {
							final String trackUri = trackItem.uri;
							final boolean isCurrentTrack = trackItem.isSameAs(currentTrack);
							if (this.activity.audioCacheService.contains(trackUri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(trackUri);
								// A downloaded item whose file can't be confirmed is no longer downloaded.
								if (cacheItem.completed && !(cacheAvailable && this.activity.cachedFileExists(trackUri))) {
									this.activity.audioCacheService.setCompleted(trackUri, false);
									needsRefresh = true;
								}

								final CacheItem.CacheState previousState = cacheItem.state;
								// Queued entries start downloading when auto-download is on, but
								// only for downloadable, non-live items.
								if (autoDownload && previousState == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLive()) {
										this.activity.audioCacheService.download(trackItem.uri, false, false);
									}
								} else if (previousState == CacheItem.CacheState.PLAYING || previousState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on any row that isn't the
									// service's current track is reset to STOPPED.
									if (!current || !isCurrentTrack) {
										this.activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
										needsRefresh = true;
									}
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing, PAUSED when paused, and left alone otherwise.
							if (current && isCurrentTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
										needsRefresh = true;
									} else {
										this.activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
										needsRefresh = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a service connection only the completed-file check runs.
					final int trackCount = this.activity.playlist.size();
					for (int index = 0; index < trackCount; index++) {
						if (this.isCancelled()) break;
						final AudioItem trackItem = this.activity.playlist.getItem(index);
						if (trackItem != null) {
							final String trackUri = trackItem.uri;
							if (this.activity.audioCacheService.contains(trackUri)
									&& this.activity.audioCacheService.getItem(trackUri).completed
									&& !(cacheAvailable && this.activity.cachedFileExists(trackUri))) {
								this.activity.audioCacheService.setCompleted(trackUri, false);
								needsRefresh = true;
							}
						}
					}
				}
			}
			// The flag is boxed because this raw AsyncTask passes results as Object; onPostExecute
			// unboxes it.
			return new Boolean(needsRefresh);
		}
		@Override
		protected final void onPostExecute(Object result) {
			final boolean needsRefresh = (Boolean)result;
			if (!this.isCancelled()) {
				if (needsRefresh && this.activity.playlistView != null) {
					final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist that carries the name, source, class name and the
	 * current shuffle mode with repeat OFF, then sends the resource array ids and file name to
	 * expand it and save the result. The spinner appears at once and is hidden when the EXPANDED
	 * or ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.mivorio.dev137436.app214243.Radio27345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27345_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Radio27345/radio_playlist_214243_137436_27345";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.className = this.getClass().getName();
		Radio27345_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev137436.app214243.R.array.Radio27345_track_files);
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev137436.app214243.R.array.Radio27345_track_titles);
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev137436.app214243.R.array.Radio27345_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev137436.app214243.R.array.Radio27345_track_types);
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27345_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(serviceIntent);
		showRefreshProgress();
	}

	/**
	 * Puts the spinner on the refresh item when it exists; otherwise remembers the request in
	 * progressWhenReady so onCreateOptionsMenu shows it once the item is created.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * False whenever either the service or the playlist is missing; otherwise isSamePlaylist
	 * decides.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		if (this.audioService != null && this.playlist != null) {
			if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) isPlayingThisPlaylist = true;
		}
		return isPlayingThisPlaylist;
	}

	/**
	 * Before Android M there is no runtime grant for system settings, so writing counts as
	 * allowed; from M on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		final int sdkVersion = android.os.Build.VERSION.SDK_INT;
		boolean canWriteSettings = true;
		if (sdkVersion >= Build.VERSION_CODES.M) {
			canWriteSettings = android.provider.Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Saves the list position and playback state on every pause, so refreshPlaylistView can
	 * restore the row later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * Marks that the activity is retained for a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only expandable playlists react: a status of EXPANDED re-runs expansion, SAVED reloads the
	 * saved file if it is at most one day old, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Radio27345_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate restores. The dialog's scroll offset is read from the live view
	 * only while the info dialog is showing; otherwise the previously stored offset is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.refreshPending);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

    /**
     * Managed dialog ids: 2 is the info dialog and 3 its progress dialog.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG_ID = 2;
    private static final int AUDIO_TRACK_INFO_PROGRESS_DIALOG_ID = AUDIO_TRACK_INFO_DIALOG_ID + 1;
	@Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Radio27345.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Radio27345.this.showingTrackInfo = false;
							}
						})
                        .create();
			case AUDIO_TRACK_INFO_PROGRESS_DIALOG_ID:
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (Radio27345.this.trackInfoTask != null) {
							Radio27345.this.trackInfoTask.cancel(true);
							Radio27345.this.trackInfoTask = null;
							Radio27345.this.pendingTrackItem = null;
							removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					}
				});
				return progress;
        }
        return super.onCreateDialog(id);
    }

	/**
	 * Cancels an unfinished info fetch, stops the blinker and drops the service reference so later
	 * callbacks find no service.
	 */
	@Override
	protected void onDestroy() {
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
	 * Runs on each showDialog, so both dialogs refresh here rather than in onCreateDialog. For the
	 * info dialog each row shows when its text is non-empty and hides its heading, divider and
	 * text otherwise. For the progress dialog this is where the info fetch starts, and every path
	 * ends in showTrackInfo or removes the dialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == AUDIO_TRACK_INFO_DIALOG_ID) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing title shows the track_has_no_title placeholder instead of a blank
					// row.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View label = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView field = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (field != null) {
						field.setText(this.trackInfoArtist);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (field != null) field.setVisibility(View.GONE);
				}
				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				field = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (field != null) {
						field.setText(this.trackInfoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (field != null) field.setVisibility(View.GONE);
				}
				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				field = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (field != null) {
						field.setText(this.trackInfoYear);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (field != null) field.setVisibility(View.GONE);
				}
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (field != null) {
						field.setText(this.trackInfoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (field != null) field.setVisibility(View.GONE);
				}
				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				field = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (label != null) label.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (field != null) {
						field.setText(this.trackInfoDescription);
						field.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would have no content to move.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio27345.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (label != null) label.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (field != null) field.setVisibility(View.GONE);
				}
			}
		} else if (id == AUDIO_TRACK_INFO_PROGRESS_DIALOG_ID) {
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLive()) {
					// A live item gets a listener-stats fetch only when its uri differs from
					// lastErrorHtml; otherwise the dialog opens at once with title-only info.
					if (this.isNewErrorHtml(trackItem.uri)) {
						this.pendingTrackItem = trackItem;
						final ShoutcastInfoTask.Listener shoutcastInfoListener = new ShoutcastInfoTask.Listener() {
							@Override
							public final void onResult(final ShoutcastInfo shoutcastInfo) {
								Radio27345.this.showTrackInfo(trackItem, shoutcastInfo);
							}
							// A failed stats fetch still opens the dialog, using the empty info
							// and so showing only the title.
							@Override
							public final void onError(final String html, final int code) {
								Radio27345.this.showTrackInfo(trackItem, ShoutcastInfo.empty());
							}
						};
						final ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastInfoListener);
						this.trackInfoTask = shoutcastInfoTask;
						shoutcastInfoTask.execute(new String[]{trackItem.uri});
					} else {
						this.showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				} else {
					this.pendingTrackItem = trackItem;
					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo trackInfo) {
							// The dialog shows the item's own title and description, with the tags'
							// artist, album and year.
							Radio27345.this.trackInfoTags = trackInfo;
							Radio27345.this.showTrackInfo(trackItem, ShoutcastInfo.empty());
						}
					};
					// Bundled assets are read from the playlist folder joined with the item uri;
					// other items are fetched remotely by uri.
					if (trackItem.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetInfoTask;
						try {
							String trackPath = trackItem.uri;
							final String audioFolder = this.playlist != null ? this.playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								trackPath = audioFolder + "/" + trackPath;
							}
							assetInfoTask.execute(getAssets().openFd(trackPath));
						} catch (IOException ex) {
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Radio27345.this.showTrackInfo(trackItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = remoteTrackInfoTask;
						remoteTrackInfoTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// With no pending item, for example after the fetch already finished, the progress
				// dialog is removed on the next handler turn.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Radio27345.this.removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * Created during construction, so it posts to the activity's main thread looper; showTrackInfo
	 * relies on this to update dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run toggles the elapsed-time view between visible and invisible; started while paused
	 * and stopped on the other playback states and in onDestroy.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (Radio27345.this.currentTimeView != null) {
				if (Radio27345.this.blinkOn) {
					Radio27345.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Radio27345.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Radio27345.this.blinkOn = !Radio27345.this.blinkOn;
			}
		}
	});
	/**
	 * Polls the service position once a second while it plays, rescheduling itself on the seek bar
	 * when one exists, otherwise on the time view. A position of -1 shows "0:00". It stops
	 * rescheduling as soon as the service is no longer playing, and updatePlaybackUi or the
	 * Playing broadcast starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio27345.this.audioService != null) {
				if (Radio27345.this.seekBar != null) {
					final int seekPosition = Radio27345.this.audioService.getPosition();
					if (seekPosition != -1) {
						Radio27345.this.seekBar.setProgress(seekPosition);
						Radio27345.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						Radio27345.this.seekBar.setProgress(seekPosition);
						Radio27345.this.setCurrentTimeText("0:00");
					}
					if (Radio27345.this.audioService.isPlaying()) {
						Radio27345.this.seekBar.postDelayed(Radio27345.this.progressUpdater, 1000L);
					}
				} else {
					final int seekPosition = Radio27345.this.audioService.getPosition();
					if (seekPosition != -1) {
						Radio27345.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						Radio27345.this.setCurrentTimeText("0:00");
					}
					if (Radio27345.this.audioService.isPlaying()) {
						Radio27345.this.currentTimeView.postDelayed(Radio27345.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
