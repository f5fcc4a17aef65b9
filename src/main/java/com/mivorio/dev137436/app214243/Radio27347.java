/*
 * Shows a radio station list and drives its playback through a bound AudioService, sending each
 * transport command as a start-service intent. onCreate either builds the Playlist from resource
 * arrays or asks Radio27347_PlaylistManager to load or expand it. onStart binds the service and
 * registers three broadcast receivers; onStop saves an expandable list, unbinds and unregisters
 * them. The playlist field is shared with the service: when the service already holds a list with
 * the same identity, the activity takes over the service's instance, so both see one current index
 * and one set of modes. Context-menu actions send track work to AudioService, AudioCacheService or
 * SetRingtoneService. The track-info dialog fetches metadata on a background task whose result
 * comes back through showTrackInfo or onTrackInfo.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.mivorio.dev137436.app214243.AudioListAdapter.OnTrackClickListener;
import com.mivorio.dev137436.app214243.AudioListAdapter.OnTrackMenuListener;
import com.mivorio.dev137436.app214243.AudioService.PlaybackState;
import com.mivorio.dev137436.app214243.CacheItem.CacheState;
import com.mivorio.dev137436.app214243.Playlist.AdvanceReason;
import com.mivorio.dev137436.app214243.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app214243.Playlist.PlaylistSource;
import com.mivorio.dev137436.app214243.Playlist.RepeatMode;
import com.mivorio.dev137436.app214243.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Also acts as the click listener for the transport buttons and as the row-click and row-menu
 * listener handed to AudioListAdapter, so onClick, onTrackClick and onCreateTrackMenu all work on
 * the same playlist field.
 */
public class Radio27347
		extends MivorioActivity
		implements View.OnClickListener,
		OnTrackClickListener,
		OnTrackMenuListener {

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean firstRun = true;

	/**
	 * Stays 0 until onToolbarSwatchReady receives a swatch other than -1; that swatch is then
	 * painted behind the music_controls layout.
	 */
	private int toolbarColor = 0;

	/**
	 * -1 means not yet fetched; onCreate replaces it with AppInfo.getAccentColor, and it is passed
	 * to AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;

	/**
	 * Created in onCreate. onClick, playTrack and the receivers call recyclerView.getAdapter()
	 * directly, so they rely on onCreate having already run.
	 */
	protected RecyclerView recyclerView = null;
	protected LinearLayoutManager layoutManager = null;

	/**
	 * True when the resource arrays describe a list that Radio27347_PlaylistManager must expand.
	 * It gates the refresh action, the save in onStop and the reload in onRestart, and it is kept
	 * across recreation through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by onServiceConnected and refreshPlaylistView; each of them clears the flag once it
	 * has been handled.
	 */
	private boolean playFirstTrackPending = false;

	/**
	 * Mirror of the text last put in the title view. It is saved in instance state so the title
	 * survives recreation, and it is compared with R.string.no_track to decide whether the title
	 * should be blanked on stop.
	 */
	private String statusText;

	/**
	 * Each of these four flags gates two things together: adding the matching entry in
	 * onCreateTrackMenu and acting on it in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;

	/**
	 * When false, onCreateOptionsMenu removes the toolbar share item instead of pinning it to the
	 * action bar.
	 */
	private boolean shareActionVisible = false;

	/**
	 * Handshake for the refresh spinner. startRefreshAnimation can run before the options menu
	 * exists; it then sets startProgressWhenReady, and onCreateOptionsMenu starts the spinner once
	 * refreshMenuItem has been found.
	 */
	private boolean needRefreshAction = false;
	private MenuItem refreshMenuItem = null;
	private boolean startProgressWhenReady = false;

	/**
	 * Carry a ringtone request (request code 1 to 3 and row position) across the permission dialog
	 * and the system settings screen; -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Both are overwritten by applyThemeColors before the controls are tinted.
	 */
	private int primaryColor = -0x20000001;
	private int secondaryColor = -0x20000001;

	/**
	 * Either built in onCreate or replaced by the manager's loaded or expanded list. It can also
	 * become the very instance held by AudioService, so mode and index changes made here can reach
	 * the service.
	 */
	private Playlist playlist = null;

	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	private ImageButton stopButton = null;

	private TextView timeCurrentView = null;
	private SeekBar seekBar = null;
	private TextView trackTitleView = null;

	/**
	 * serviceBindStarted stops onStart from calling bindService a second time while a bind is
	 * still waiting for onServiceConnected; onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindStarted = false;
	private AudioService audioService = null;
	private AudioServiceReceiver audioServiceReceiver = null;

	private boolean cacheServiceBound = false;
	private AudioCacheService audioCacheService = null;
	private CacheListenerHolder cacheManager = null;
	private CacheUpdateTask cacheUpdateTask = null;

	private SetRingtoneReceiver setRingtoneReceiver = null;
	private PlaylistManagerReceiver playlistManagerReceiver = null;

	/**
	 * Flips the current-time view between visible and invisible on each tick, so a paused track
	 * blinks; it is started on Paused and stopped on Preparing, Playing and Stopped.
	 */
	private boolean blinkVisible = false;
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				// The flag is toggled after use, so the first tick shows the view and the next one
				// hides it.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity, so runnables posted from background task callbacks run on the
	 * main thread, where dialogs may be removed and shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private Toast toast = null;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Receives the AudioService instance through the binder's serviceRef. Once connected it
	 * redraws the controls and reconciles the service's playlist with this activity's list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() may return null, which is why each later use of audioService is
			// guarded.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// If the service is paused on this station list, the time display resumes blinking
			// straight away.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist plist = audioService.getPlaylist();

				// A service that holds no list, or an empty one, is given this list without
				// auto-play, so connecting alone never starts sound.
				if (plist == null || plist.size() == 0) {
					// Service was not playing an existing playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else {
					// With the same identity, the local field and the adapter switch to the
					// service's instance, so the row highlight follows the service's current
					// index. When the service plays a different list, nothing here is replaced.
					if (playlist.isSamePlaylist(plist)) {
						// Service was playing the same playlist - use a reference to the one being used by the service
						playlist = plist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(plist);
						}
					}
				}

				if (playFirstTrackPending) {
					playTrack(0);
					playFirstTrackPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Binding connection for AudioCacheService; on connect it keeps the service reference and
	 * queues this activity's cache data file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder cacheServiceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Radio27347_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The cache manager is dropped together with the binding.
			cacheManager = null;
		}
	};

	/**
	 * Hands the activity's list to the service and starts the current track through a play-action
	 * intent. For example, with the list at index 2, TRACK_INDEX is 2; with no list, index 0 is
	 * sent. Nothing happens before the service is connected.
	 */
	private void handlePlay() {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent svcIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			int idx = playlist !=null ? playlist.getCurrentIndex() : 0;
			svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", idx);
			svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
			startService(svcIntent);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the lower-cased event key, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Sent as an intent rather than a direct call, so the service handles pause through the same
	 * action path as its other commands; ignored before the service connects.
	 */
	private void handlePause() {
		if (audioService != null) {
			Intent svcIntent = new Intent(audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
			startService(svcIntent);
		}
	}

	/**
	 * Same intent route as handlePause; ignored before the service connects.
	 */
	private void handleStop() {
		if (audioService != null) {
			Intent svcIntent = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
			startService(svcIntent);
		}
	}

	/**
	 * Routes each transport view by id; a null view is ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				handlePlay();
			}
			else if (id == R.id.pause) {
				handlePause();
			}
			else if (id == R.id.stop) {
				handleStop();
			}
			else if (id == R.id.prev) {
				// When the service holds this list, it rewinds by itself. Otherwise only the local
				// current index moves back, and the list is redrawn to show the new selection.
				if (isPlayingCurrentPlaylist()) {
					Intent svcIntent = new Intent(audioService.getRewindAction(),
							null,
							this,
							audioService.getClass());
					startService(svcIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				// Same split as for previous: the service skips if it holds this list; otherwise
				// the local index advances with reason MANUAL.
				if (isPlayingCurrentPlaylist()) {
					Intent svcIntent = new Intent(audioService.getSkipAction(),
							null,
							this,
							audioService.getClass());
					startService(svcIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, taking the current one from
				// getPlaylistMode.
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a list the
				// mode counts as OFF, so the first press selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : RepeatMode.OFF) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Applies the mode to the service and to the local list, then stores its enum name under
	 * "REPEAT_MODE" in the shared "AudioActivity" preferences file. commit() writes synchronously
	 * before the toast appears. A null or empty toast text shows nothing.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode both on the local list and on the list the service holds, which may be the
	 * same object, and stores the enum name under "PLAYLIST_MODE".
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist plist = null;
		if (audioService != null) {
			plist = audioService.getPlaylist();
		}
		if (plist != null) {
			plist.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// The item id carries the track position and the group id carries the action (see
		// onCreateTrackMenu). An id of -1 is passed to the superclass.
		int idx = item.getItemId();
		if (idx != -1) {
			switch (item.getGroupId()) {
				// If the app may already change system settings, go straight to the
				// storage-permission step; otherwise ask for settings access first. The item
				// counts as handled even when the feature flag is off.
				case TRACK_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(PLAYLIST_REQUEST_RINGTONE, idx);
						}
						else {
							requestWriteSettingsPermission(PLAYLIST_REQUEST_RINGTONE, idx);
						}
					}
					result = true;
					break;
				case TRACK_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(PLAYLIST_REQUEST_NOTIFICATION_SOUND, idx);
						}
						else {
							requestWriteSettingsPermission(PLAYLIST_REQUEST_NOTIFICATION_SOUND, idx);
						}
					}
					result = true;
					break;
				case TRACK_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkPermissionAndSetRingtone(PLAYLIST_REQUEST_ALARM_SOUND, idx);
						}
						else {
							requestWriteSettingsPermission(PLAYLIST_REQUEST_ALARM_SOUND, idx);
						}
					}
					result = true;
					break;
				// Shares the row's formatted text as plain text; it falls back to the app-name
				// text when the formatted text is empty.
				case TRACK_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(idx);
							if (audioItem != null) {
								String playingText = buildNowPlayingText(audioItem);
								if (playingText.length() == 0) {
									String appName = AppInfo.getAppName(this, accentColor);
									playingText = getString(R.string.listening_to, appName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					result = true;
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog then starts
				// the metadata lookup for pendingTrackInfoItem.
				case TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null) {
							audioItem.type.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					result = true;
					break;
				// Downloads and auto-plays. It calls the bound cache service directly, or starts
				// AudioCacheService with a DOWNLOAD intent when it is not bound. Live streams and
				// items that are not downloadable are skipped.
				case TRACK_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
								startService(svcIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					result = true;
					break;
				// Same as TRACK_DOWNLOAD, but with auto-play false on both routes.
				case TRACK_DOWNLOAD_ONLY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
								startService(svcIntent);
							}
						}
					}
					result = true;
					break;
				// Unlike download and delete, this case has no intent fallback, so it only acts
				// while the cache service is bound.
				case TRACK_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					result = true;
					break;
				// Deletes the cached copy, either directly or through a DELETE intent to
				// AudioCacheService.
				case TRACK_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(idx);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
								startService(svcIntent);
							}
						}
					}
					result = true;
					break;
				case TRACK_PLAY_NOW:
					playTrack(idx);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				case TRACK_PLAY_SELECTED:
					playTrack(idx);
					getEventName();
					getActivityTitleForAnalytics();
					result = true;
					break;
				// Pause applies only when the row is the current index of a list with the same
				// identity as the service's list; a pause chosen on any other row is consumed
				// without effect.
				case TRACK_PAUSE:
					if (audioService != null
							&& playlist != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& (playlist.isCurrentIndex(idx)))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent svcIntent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(svcIntent);
					}
					result = true;
					break;
				case TRACK_STOP:
					if (audioService != null
							&& playlist != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist())
							&& (playlist.isCurrentIndex(idx)))) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent svcIntent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(svcIntent);
					}
					result = true;
					break;
				// For the service's current track, the player is reset and its saved progress set
				// to 0. For any other row only the saved progress is cleared, and that needs the
				// cache service. The list is redrawn only when something changed.
				case TRACK_RESET:
					if (audioService != null && playlist != null) {
						boolean needListRefresh = false;
						if ((playlist.isSamePlaylist(audioService.getPlaylist()))
								&& (playlist.isCurrentIndex(idx))) {
							needListRefresh = true;

							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(idx), 0);
							}
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(idx), 0);
							needListRefresh = true;
						}

						if (needListRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are present; a remote item also
	 * gets its URI appended. For example, title "Morning", artist "A", no album and year "1999"
	 * give "Morning (A, 1999)". Without a title the URI alone is used. The result is always
	 * wrapped in R.string.listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					text = text + " (";
					if (haveArtist) {
						text = text + artist;
						if (haveAlbum) {
							text = text + ", " + album;
						}
						if (haveYear) {
							text = text + ", " + year;
						}
					}
					else if (haveAlbum) {
						text = text + album;
						if (haveYear) {
							text = text + ", " + year;
						}
					}
					else if (haveYear) {
						text = text + year;
					}
					text = text + ")";
				}

				if (item.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = uri;
				}
			}
		}
		String listening = getString(R.string.listening_to, text);
		return listening;
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";

		switch (type) {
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
	 * Requires mounted external storage and a valid, non-live row. A phone ringtone also needs
	 * telephony, while notification and alarm sounds do not. The item, the playlist folder and the
	 * type go to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneForTrack(int idx, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(idx)) {
					audioItem = playlist.getItem(idx);
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						String setText = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, setText, Toast.LENGTH_LONG).show();
					}
					else {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent svcIntent = new Intent(this, SetRingtoneService.class);
							svcIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", audioItem);
							svcIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							svcIntent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", type);
							startService(svcIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			String setText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, setText, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The request type (1 to 3) doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set. The index is stored first so it
	 * survives the asynchronous permission prompt.
	 */
	private void checkPermissionAndSetRingtone(int type, int idx) {
		pendingRequestCode = type;
		pendingTrackIndex = idx;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the explanation dialog runs first, and the
			// real request is made only from its OK button.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio27347.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Refusing or dismissing the dialog drops the pending
										// request, so a later permission result cannot act on a
										// stale row.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permission already granted: act at once. pendingTrackIndex equals idx here because
			// it was set at the top of the method.
			switch (type) {
				case PLAYLIST_REQUEST_RINGTONE:
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PLAYLIST_REQUEST_NOTIFICATION_SOUND:
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PLAYLIST_REQUEST_ALARM_SOUND:
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Opens the system screen that grants this package permission to change system settings;
	 * onActivityResult picks up the answer under PLAYLIST_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int type, int idx) {
		pendingRequestCode = type;
		pendingTrackIndex = idx;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
								startActivityForResult(intent, PLAYLIST_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * An empty grantResults, as when the prompt is interrupted, counts as a denial. The pending
	 * request is cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PLAYLIST_REQUEST_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PLAYLIST_REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PLAYLIST_REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After the settings screen closes, canWriteSettings is checked again; if access was granted
	 * and a request is still pending, it goes on to the storage-permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PLAYLIST_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Below API 23 there is no runtime settings permission, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			boolean canWrite = Settings.System.canWrite(this);
			return canWrite;
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Asks the playlist manager to load the saved JSON list, passing the given age limit in
	 * milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(long times) {
		Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.action.LOAD",
				null,
				this,
				Radio27347_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27347_playlist.json");
		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", times);
		startService(svcIntent);
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, so the RecyclerView
	 * keeps its adapter. It then scrolls back to the row saved by savePreferences, with 0 as the
	 * default.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio27347));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			int savedIdx = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				savedIdx = prefs.getInt(SAVED_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedIdx);
				}
			}

			// A pending first-track start runs only if the service is stopped, or is paused on
			// another playlist. The flag is cleared in every case.
			if (playFirstTrackPending && playlist != null && audioService != null) {
				boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| ((audioService.isPaused()) && !playingCurrent)) {
					playTrack(0);
				}
				playFirstTrackPending = false;
			}
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// The controls stub is inflated from radio_controls. With View.NO_ID as the inflated id,
		// the inflated root keeps the id from its own layout.
		setToolbarTitle(R.string.Radio27347_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and wired to onClick; a missing button is skipped.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Fetched once, because accentColor stays -1 only until this assignment.
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean scanningTrackInfo = false;
		// Restores the track-info dialog fields, the title text and the refresh-spinner flags, so
		// a rotation in the middle of a lookup or while the info dialog is open resumes where it
		// was.
		if (state != null) {
			showingTrackInfo = state.getBoolean(SAVED_DIALOG_TRACK_INFO_RUNNING);
			lastBadHtml = state.getString(SAVED_LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) state.getParcelable(SAVED_DIALOG_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				scanningTrackInfo = true;
			}
			trackInfoTitle = state.getString(SAVED_DIALOG_TRACK_INFO_TITLE);
			trackInfoAlbum = state.getString(SAVED_DIALOG_TRACK_INFO_ALBUM);
			trackInfoArtist = state.getString(SAVED_DIALOG_TRACK_INFO_ARTIST);
			trackInfoYear = state.getString(SAVED_DIALOG_TRACK_INFO_YEAR);
			trackInfoShoutcast = state.getString(SAVED_DIALOG_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = state.getString(SAVED_DIALOG_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = state.getInt(SAVED_DIALOG_TRACK_INFO_SCROLL_Y, 0);
			statusText = state.getString(SAVED_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = state.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
			needRefreshAction = state.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = state.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
		}

		playFirstTrackPending = false;

		// If the manager is already loading or expanding the list, no new request is sent; its
		// pending broadcast will deliver the list.
		boolean expanding = Radio27347_PlaylistManager.isLoadingOrExpanding(this);

		if (!expanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio27347_track_types,
					R.array.Radio27347_track_files);
			// An expandable list is requested from the manager. The age limit is 0 while a
			// track-info dialog is being restored, so that load is not limited by age; otherwise
			// it is one day.
			if (playlistExpandable) {
				needRefreshAction = true;
				long times = (showingTrackInfo || scanningTrackInfo) ? 0: DateUtils.DAY_IN_MILLIS;
				loadPlaylist(times);
			}
			else {
				// A plain list is built directly from the four resource arrays, with repeat off
				// and the shuffle mode from getPlaylistMode, and shown at once.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.name = "Radio27347/radio_playlist_214243_137436_27347";
				builder = builder.withResources(this,
						R.array.Radio27347_track_files,
						R.array.Radio27347_track_titles,
						R.array.Radio27347_track_descriptions,
						R.array.Radio27347_track_types);
				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = RepeatMode.OFF;
				builder.className = this.getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start while the manager is busy, expandability is recomputed from
			// resources because there is no saved state to restore it from.
			if (state == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio27347_track_types,
						R.array.Radio27347_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio27347_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			displayRotation = d.getRotation();
		}
		// -1 means no swatch yet, so the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Called from background task callbacks, so it clears the task and the pending item at once
	 * and posts the dialog work to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem pi, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;

		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);

					String lineSeparator = System.getProperty("line.separator");
					// empty() is compared by reference, so only that shared instance means "no
					// Shoutcast data".
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						if (shoutcastInfo.getSongTitle().length() > 0) {
							// A non-empty song title is appended under the station title after a
							// blank line.
							Radio27347.this.trackInfoTitle = pi.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
						}
						else {
							Radio27347.this.trackInfoTitle = pi.title;
						}
						// Online status, current and unique listeners, peak, max and bitrate each
						// go on their own line, using the platform line separator.
						Radio27347.this.trackInfoShoutcast = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ lineSeparator +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
								+
								lineSeparator +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
								+
								lineSeparator +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
								+
								lineSeparator +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						Radio27347.this.trackInfoTitle = pi.title;
						Radio27347.this.trackInfoShoutcast = "";
					}
					// The stream-status path has no artist, album or year, so those sections are
					// cleared and onPrepareDialog hides them.
					Radio27347.this.trackInfoArtist = "";
					Radio27347.this.trackInfoAlbum = "";
					Radio27347.this.trackInfoYear = "";
					Radio27347.this.trackInfoDescription = pi.description;
					Radio27347.this.trackInfoScrollY = 0;

					Radio27347.this.showingTrackInfo = true;
					showDialog(DIALOG_SHOUTCAST_TRACK_INFO);
					isNewBadHtml(pi.uri);
				}
			});
		}
	}

	/**
	 * Order of preference: the local list's mode, then the service's mode, then SEQUENTIAL when
	 * neither exists.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * List position and playback state are saved on every pause, so they are stored even if the
	 * activity is later killed without onStop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * Stored in this activity's private preferences, not in the shared "AudioActivity" file used
	 * for the modes. NO_POSITION, returned when no row is fully visible, is stored as 0.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int firstVisibleIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleIdx == RecyclerView.NO_POSITION) {
				firstVisibleIdx = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_LIST_INDEX, firstVisibleIdx);
					if (playlist != null) {
						editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(SAVED_PLAYLIST_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance = false;

	/**
	 * Track-info dialog state. These fields are written into the instance-state bundle, so an open
	 * dialog or a running lookup is rebuilt after recreation.
	 */
	int trackInfoScrollY = 0;
	AudioItem pendingTrackInfoItem = null;
	Cancelable trackInfoTask = null;
	boolean showingTrackInfo = false;
	private View trackInfoView = null;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * volatile, so a value written on one thread is seen by the next read on another. isNewBadHtml
	 * compares stream URLs against it.
	 */
	volatile String lastBadHtml = null;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; renaming one means a bundle saved
	 * under the old name is no longer restored.
	 */
	private static final String SAVED_DIALOG_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";

	private static final String SAVED_DIALOG_TRACK_INFO_RUNNING = "ShowingTrackInfo";
	private static final String SAVED_DIALOG_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_DIALOG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_DIALOG_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_DIALOG_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_DIALOG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_DIALOG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_DIALOG_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_LIST_INDEX = "listIndex";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_PLAYER_STATE = "playerState";
	private static final String SAVED_PLAYLIST_INDEX = "currentTrack";

	/**
	 * A null URL returns false; any other URL returns true unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Request codes 1 to 3 serve both as permission request codes and as pending request types, so
	 * they must differ from each other and from PLAYLIST_REQUEST_WRITE_SETTINGS.
	 */
	private static final int PLAYLIST_REQUEST_RINGTONE = 1;
	private static final int PLAYLIST_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PLAYLIST_REQUEST_ALARM_SOUND = 3;
	private static final int PLAYLIST_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context-menu group ids. Each menu item carries its action in the group id and the row
	 * position in the item id.
	 */
	private static final int TRACK_RINGTONE = 1;
	private static final int TRACK_NOTIFICATION_SOUND = 2;
	private static final int TRACK_ALARM_SOUND = 3;
	private static final int TRACK_SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int TRACK_DOWNLOAD = 11;
	private static final int TRACK_DOWNLOAD_ONLY = 12;
	private static final int TRACK_CANCEL_DOWNLOAD = 13;
	private static final int TRACK_PLAY_NOW = 14;
	private static final int TRACK_PLAY_SELECTED = 15;
	private static final int TRACK_PAUSE = 16;
	private static final int TRACK_STOP = 17;
	private static final int TRACK_RESET = 18;
	private static final int TRACK_DELETE = 19;

	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int DIALOG_SHOUTCAST_TRACK_INFO = 2;

	/**
	 * Refreshes the seek bar and the time text, then posts itself again one second later for as
	 * long as the service reports playing; once playback stops the chain ends. A position of -1 is
	 * shown as "0:00".
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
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

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only expandable lists are checked again on return. If the manager reports EXPANDED the list
	 * is expanded anew; if it reports SAVED the saved copy is loaded with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Radio27347_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Gives the manager an empty list shell carrying the name, source and modes through
	 * setCurrentPlaylist, then asks it to fill the shell from the resource arrays and save it to
	 * the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio27347_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.name = "Radio27347/radio_playlist_214243_137436_27347";
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.className = this.getClass().getName();

		Radio27347_PlaylistManager.setCurrentPlaylist(builder.build());

		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27347_track_files);
		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27347_track_titles);
		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27347_track_descriptions);
		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27347_track_types);
		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27347_playlist.json");
		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(svcIntent);

		startRefreshAnimation();
	}

	/**
	 * The list travels through the manager's static setter rather than the intent, so
	 * setCurrentPlaylist must be called before startService.
	 */
	private void savePlaylist() {
		Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.action.SAVE",
				null,
				this,
				Radio27347_PlaylistManager.class);
		svcIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27347_playlist.json");
		Radio27347_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svcIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// When enabled, the share item is pinned to the action bar with its icon; otherwise it is
		// removed from the menu.
		if (shareActionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the list can be refreshed. A spinner requested before
		// the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Shows the indeterminate progress view on the refresh item. With no item yet, it only records
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the progress view and any deferred start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.share:
				// Prefers the service's now-playing text unless it is the no_track placeholder; a
				// remote item adds its URI. Without a track in the service, the local current item
				// is formatted instead, and an empty result falls back to the app name.
				String playingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, title);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (playingText.length() > 0)
							playingText += " ";
						playingText += item1.uri;
					}
				}
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						playingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (playingText.length() == 0) {
					String appName = AppInfo.getAppName(this, accentColor);
					playingText = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);

				startActivity(shareIntent);

				result = true;
				break;
			case R.id.stop:
				handleStop();
				result = true;
				break;
			case R.id.refresh:
				// The list position is saved before the list is replaced, so refreshPlaylistView
				// can scroll back to it after the expansion.
				savePreferences();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(Radio27347.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			default:
				break;
		}
		// Items not handled here go on to the superclass.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry stores the row position as its item id, which onContextItemSelected reads back.
	 * The ringtone entry also requires telephony, matching the check in setRingtoneForTrack.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(TRACK_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(TRACK_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(TRACK_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(TRACK_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Cancels any metadata lookup and the blink timer and drops the service reference; unbinding
	 * itself is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		audioService = null;
	}

	/**
	 * Managed dialogs are created once and reused; removeDialog discards one so the next
	 * showDialog builds it again. onPrepareDialog runs before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS:
				ProgressDialog progDlg = new ProgressDialog(this);
				dialog = progDlg;
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the lookup and clears the pending
				// item, so no info dialog opens later.
				progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			case DIALOG_SHOUTCAST_TRACK_INFO:
				final LayoutInflater lflater = LayoutInflater.from(Radio27347.this);
				// Kept in a field so that onPrepareDialog can fill it in and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = lflater.inflate(R.layout.audio_track_info, null);

				final Dialog alert = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				dialog = alert;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Reuses one Toast, so a quick series of mode changes replaces the text instead of queuing
	 * several toasts.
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_PROGRESS: {
				// The lookup starts each time the progress dialog is prepared. Its result comes
				// back through showTrackInfo or onTrackInfo, which remove this dialog and
				// open the info dialog.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLive()) {
						// Live streams are queried for Shoutcast status unless the last query for this URL failed
						if (isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;
							ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
								@Override
								public void onResult(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String html, int code) {
									// A failed query is shown as stream info without extra data,
									// through the same showTrackInfo path.
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							};
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						// Non-live items are read for title, artist, album and year. Fields the
						// lookup returns null for, or all of them when info is null, fall back to
						// the item's own values.
						TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_PROGRESS);

								trackInfoTitle = info != null ? info.title : item.title;
								trackInfoArtist = info != null ? info.artist : item.artist;
								trackInfoAlbum = info != null ? info.album : item.album;
								trackInfoYear = info != null ? info.year : item.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(DIALOG_SHOUTCAST_TRACK_INFO);
							}
						};
						// Asset paths are prefixed with the playlist folder when one is set; for
						// example, folder "radio" and URI "a.mp3" give "radio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
							trackInfoTask = assetTask;
							try {
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e) {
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
							// Any other item is looked up by its URI on a background task.
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null) {
					// With nothing pending, as when the dialog is restored without a lookup, the
					// progress dialog is removed on the next main-loop pass.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
				break;
			}
			case DIALOG_SHOUTCAST_TRACK_INFO:
				// The info view is filled only while showingTrackInfo is true. Each section's
				// heading, divider and text are shown or hidden together, depending on whether its
				// field is empty.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						{
							TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
							if (tv != null) {
								// An empty title shows the track_has_no_title text instead of a
								// blank line.
								if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
									tv.setText(trackInfoTitle);
								}
								else {
									tv.setText(getString(R.string.track_has_no_title));
								}
							}
						}
						{
							View heading = trackInfoView.findViewById(R.id.artist_heading);
							View divider = trackInfoView.findViewById(R.id.artist_line);
							TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
							if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (divider != null) {
									divider.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(trackInfoArtist);
									tv.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (divider != null) {
									divider.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}
						{
							View heading = trackInfoView.findViewById(R.id.album_heading);
							View divider = trackInfoView.findViewById(R.id.album_line);
							TextView tv = (TextView)trackInfoView.findViewById(R.id.album_text);
							if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (divider != null) {
									divider.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(trackInfoAlbum);
									tv.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (divider != null) {
									divider.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}
						{
							View heading = trackInfoView.findViewById(R.id.year_heading);
							View divider = trackInfoView.findViewById(R.id.year_line);
							TextView tv = (TextView)trackInfoView.findViewById(R.id.year_text);
							if (trackInfoYear != null && trackInfoYear.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (divider != null) {
									divider.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(trackInfoYear);
									tv.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (divider != null) {
									divider.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}
						{
							View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
							View divider = trackInfoView.findViewById(R.id.shoutcast_line);
							TextView tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
							if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (divider != null) {
									divider.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(trackInfoShoutcast);
									tv.setVisibility(View.VISIBLE);
								}
							}
							else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (divider != null) {
									divider.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}
						{
							View heading = trackInfoView.findViewById(R.id.description_heading);
							View divider = trackInfoView.findViewById(R.id.description_line);
							TextView tv = (TextView)trackInfoView.findViewById(R.id.description_text);
							if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

								if (heading != null) {
									heading.setVisibility(View.VISIBLE);
								}
								if (divider != null) {
									divider.setVisibility(View.VISIBLE);
								}
								if (tv != null) {
									tv.setText(trackInfoDescription);
									tv.setVisibility(View.VISIBLE);

									// The scroll is posted so it runs after layout; before layout
									// the content has no height and the saved offset could not be
									// applied.
									final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
									if (scrollview != null) {
										scrollview.post(new Runnable() {
											@Override
											public void run() {
												scrollview.scrollTo(0, trackInfoScrollY);
											}
										});
									}
								}
							}
							else {
								if (heading != null) {
									heading.setVisibility(View.GONE);
								}
								if (divider != null) {
									divider.setVisibility(View.GONE);
								}
								if (tv != null) {
									tv.setVisibility(View.GONE);
								}
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Saves the track-info fields, the refresh flags and the title. The scroll offset is read from
	 * the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(SAVED_DIALOG_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);

		outState.putBoolean(SAVED_DIALOG_TRACK_INFO_RUNNING, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(SAVED_DIALOG_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_DIALOG_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_DIALOG_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_DIALOG_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_DIALOG_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_DIALOG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_DIALOG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels the cache reconciliation task, if any, and forgets it.
	 */
	private void cancelUpdateTask() {
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu m) {
		return super.onPrepareOptionsMenu(m);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String titleStr = getString(R.string.Radio27347_activity_title);
		return titleStr;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Registers one receiver for the manager's five broadcasts the first time it is needed.
	 * CATEGORY_DEFAULT lets intents that carry that category still match the filter.
	 */
	private PlaylistManagerReceiver getPlaylistManagerReceiver() {
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		return playlistManagerReceiver;
	}

	/**
	 * Registers the receiver for the ringtone service's success and error broadcasts on first use.
	 */
	private SetRingtoneReceiver getSetRingtoneReceiver() {
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		return setRingtoneReceiver;
	}

	/**
	 * Registers the receiver for the audio service's state, position, text, track and error
	 * broadcasts on first use.
	 */
	private AudioServiceReceiver getAudioServiceReceiver() {
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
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
		return audioServiceReceiver;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the service if it is not running; the START intent
		// also carries a player-type extra of 3.
		if (!serviceBound && !serviceBindStarted) {
			serviceBindStarted = true;
			Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.audio.action.START",
					null,
					this,
					AudioService.class);
			svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);

			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered in onStart and unregistered in onStop, so broadcasts are
		// handled only while the activity is visible.
		if (audioServiceReceiver == null) {
			audioServiceReceiver = getAudioServiceReceiver();
		}
		if (setRingtoneReceiver == null) {
			setRingtoneReceiver = getSetRingtoneReceiver();
		}
		if (playlistManagerReceiver == null) {
			playlistManagerReceiver = getPlaylistManagerReceiver();
		}

		updatePlaybackUi();
	}

	/**
	 * -1 means no toolbar swatch; the primary swatch is still passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int primarySwatch) {
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primarySwatch);
	}

	/**
	 * The primary color comes from the given swatch, or from the toolbar theme's text color when
	 * the swatch is -1. The secondary color is derived as the theme accent from that primary. The
	 * buttons are tinted with SRC_IN and the two texts are recolored.
	 */
	private void applyThemeColors(int primarySwatch) {
		if (primarySwatch == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else {
			primaryColor = primarySwatch;
		}
		secondaryColor = primaryColor;

		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
		}

		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		img = (ImageView)findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	private void setTimeText(String value) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(value);
		}
	}

	/**
	 * Compares list identity only, so it returns true whenever the service holds this list,
	 * whatever the playback state.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist plist = audioService.getPlaylist();
			playing = playlist.isSamePlaylist(plist);
		}
		return playing;
	}

	/**
	 * Redraws the controls only when the service holds this list. The title is rewritten only
	 * after trackTitleView was cleared by playTrack or onStop. A playing track starts the
	 * one-second progress updates.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingCurrentPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();
					if (playing) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Pause is shown only when the argument is true and the service holds this list; in every
	 * other case the play button is shown.
	 */
	private void updatePlayPauseButtons(boolean updatePlay) {
		boolean showPause;
		if (updatePlay) {
			showPause = isPlayingCurrentPlaylist();
		}
		else {
			showPause = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the local index first and looks the item up through the adapter, so a position without
	 * an adapter row starts nothing. The service gets the list and a play intent for that
	 * position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent svcIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", position);
				startService(svcIntent);

				// Clearing the cached view makes the next updatePlaybackUi write the new track's
				// title.
				trackTitleView = null;

				// Not bound yet: bind with the same intent, and onServiceConnected will update the
				// controls; already bound: update them now.
				if (!serviceBound) {
					serviceBindStarted = true;
					bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio27347_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		cancelUpdateTask();

		// Unbinding and unregistering here pairs with the bind and registration in onStart, so a
		// later onStart registers again from null fields.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindStarted = false;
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Brings the cache service's per-item states in line with the playlist and the service's
	 * current track. The activity field must be set before execute. A true result means some cache
	 * entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Radio27347 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepCached = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.autoDownload();
				if (activity.audioService != null) {
					boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() serves as a value
					// that no playlist item is expected to match.
					AudioItem audioItem = playingCurrent
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int len = activity.playlist.size();
					for (int idx = 0; idx < len && !isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null) {
							String uri = item.uri;

							boolean isCurrentTrack = item.isSameAs(audioItem);

							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isCompleted = cacheItem.completed;

								// A completed entry stays only while files are kept and the cached file still exists
								if (isCompleted) {
									boolean deleteCompleted = true;
									if (keepCached
											&& activity.audioCacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(activity.audioCacheService.getPath(uri)).exists()) {
										deleteCompleted = false;
									}
									if (deleteCompleted) {
										activity.audioCacheService.setCompleted(uri, false);
										result = true;
									}
								}

								// A queued entry is downloaded when auto-download is on. A playing
								// or streaming entry that is no longer the service's current track
								// is set to STOPPED.
								CacheState state = cacheItem.state;
								if (autoDownload && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
									if (!playingCurrent || !isCurrentTrack) {
										activity.audioCacheService.setState(uri, CacheState.STOPPED);
										result = true;
									}
								}
							}

							// The service's current track gets the cache state that matches the
							// player: STREAMING or PLAYING while playing, PAUSED while paused.
							if (playingCurrent && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheState.STREAMING);
										result = true;
									}
									else {
										activity.audioCacheService.setState(uri, CacheState.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the completed flags are checked against the cache
					// setting and the files on disk.
					int len = activity.playlist.size();
					for (int idx = 0; idx < len && !isCancelled(); idx++) {
						AudioItem item = activity.playlist.getItem(idx);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean isCompleted = cacheItem.completed;
								if (isCompleted) {
									boolean deleteCompleted = true;
									if (keepCached
											&& activity.audioCacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(activity.audioCacheService.getPath(uri)).exists()) {
										deleteCompleted = false;
									}
									if (deleteCompleted) {
										activity.audioCacheService.setCompleted(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			// AsyncTask is used here without type parameters, so the flag is returned boxed and
			// cast back in onPostExecute.
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object res) {
			// A cancelled task never triggers a redraw, even if it changed entries before it
			// stopped.
			boolean result = ((Boolean)res).booleanValue();
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the list is replaced: true when the service holds no list or
				// one with the same identity as the old local list.
				boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The repeat and shuffle modes chosen on the old list are carried over to the
				// loaded list.
				final RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio27347_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if (audioService != null && playlist != null) {
						boolean keepServicePlaylist = false;
						Playlist plist = audioService.getPlaylist();
						if (plist != null) {
							Playlist.prepare();
							// isEqualTo() and isSamePlaylist() are different tests. If the service's
							// list matches the loaded one, the service keeps its state. If it
							// shares only its identity, the service's current track is looked up
							// in the new list. If it is a different playlist, the service is left
							// alone (keepServicePlaylist).
							boolean samePlaylistAsService = plist.isEqualTo(playlist);
							if (!samePlaylistAsService) {
								boolean samePlaylistAsCache = plist.isSamePlaylist(playlist);

								if (samePlaylistAsCache) {
									int idx = plist.getCurrentIndex();
									// If the service's own index does not point at its current
									// item, that item is looked up in the new list, first as an
									// object and then by URI. For example, a track at index 4 in
									// the old list and index 6 in the new one becomes current
									// index 6.
									if (idx == -1 || !AudioItem.areSame(plist.getItem(idx), audioService.getCurrentItem())) {
										final AudioItem item = audioService.getCurrentItem();
										idx = -1;

										if (item != null) {
											idx = playlist.indexOf(item);
											if (idx == -1) {
												idx = playlist.indexOf(item.uri);
											}
										}
									}

									if (playlist.isValidIndex(idx)) {
										playlist.setCurrentIndex(idx);
									}
								}
								else {
									keepServicePlaylist = true;
								}
							}
							if (!keepServicePlaylist) {
								// Copies the service's playback state onto the new list, so the
								// rows show the right state.
								playlist.playbackState = audioService.getState();
							}
						}

						if (!keepServicePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}

					refreshPlaylistView();
					// The loaded list is written back to the JSON file through the manager.
					savePlaylist();

					// Uses the flag computed before the swap, so a service that held no list or
					// the old list gets the new one.
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// Restarts the blink if the service is paused on the new list.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same reconciliation as PLAYLIST_LOADED, without the save, because the expand
				// request already asked the manager to save; the spinner stops afterwards.
				boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				final RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				final ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio27347_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					if (audioService != null && playlist != null) {
						boolean keepServicePlaylist = false;
						Playlist plist = audioService.getPlaylist();
						if (plist != null) {
							Playlist.prepare();
							boolean samePlaylistAsService = plist.isEqualTo(playlist);
							if (!samePlaylistAsService) {
								boolean samePlaylistAsCache = plist.isSamePlaylist(playlist);

								if (samePlaylistAsCache) {
									int idx = plist.getCurrentIndex();
									if (idx == -1 || !AudioItem.areSame(plist.getItem(idx), audioService.getCurrentItem())) {
										final AudioItem item = audioService.getCurrentItem();
										idx = -1;

										if (item != null) {
											idx = playlist.indexOf(item);
											if (idx == -1) {
												idx = playlist.indexOf(item.uri);
											}
										}
									}

									if (playlist.isValidIndex(idx)) {
										playlist.setCurrentIndex(idx);
									}
								}
								else {
									keepServicePlaylist = true;
								}
							}
							if (!keepServicePlaylist) {
								playlist.playbackState = audioService.getState();
							}
						}

						if (!keepServicePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}

					refreshPlaylistView();

					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app214243.Radio27347.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status that is not a
					// PlaylistStatus name. Only ERROR_EXPANDING is acted on, by stopping the
					// spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's list, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or not a PlaybackState name.
					PlaybackState playbackState = PlaybackState.valueOf(state);

					switch (playbackState) {
						// A new track is starting: the title is taken from the service, pause is
						// shown, blinking stops and the time resets to 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);

							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)Radio27347.this.findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);

							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							// On stop a real title is blanked, but the no_track placeholder is
							// left showing.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlaybackUi();

							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Pause keeps the last position on screen and makes it blink.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after each state change so the row indicators follow
					// playback.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when missing, so such a broadcast shows
						// 0:00.
						int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track placeholder. A real title that arrives
					// while the service is stopped is blanked, unless the title line currently
					// shows the placeholder.
					String text = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if (audioService != null) {
						if (audioService.getState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
					// The error text replaces the title line; a missing message leaves it
					// unchanged.
					String errMsg = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
					if (errMsg != null) {
						setTrackTitle(errMsg);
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

}
