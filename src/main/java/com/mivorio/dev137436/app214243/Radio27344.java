/*
 * Drives a radio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and lets the user play, pause, stop, skip, share, inspect tracks and set them as ringtone,
 * notification or alarm sounds. onCreate inflates the controls and either builds the playlist
 * straight from resource arrays or asks Radio27344_PlaylistManager to load or expand it, and the
 * answer comes back later as a broadcast. onStart binds AudioService and registers the broadcast
 * receivers; onStop saves, unbinds and unregisters them, so these calls must stay paired. The
 * activity and the service share one Playlist object where possible, and service broadcasts keep
 * the buttons, seek bar, time label and title in step with playback.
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
 * Listens for clicks on the transport buttons and the shuffle and repeat indicators, and receives
 * row taps and context-menu requests from AudioListAdapter, which is given this activity as both
 * listeners in refreshPlaylistAdapter.
 */
public class Radio27344 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAccentColor, and the share
	 * actions later pass it to AppInfo.getAppName for their fallback text.
	 */
	int appThemeIndex = -1;

	/**
	 * Last text passed to setTrackTitle, saved under "StatusText" and restored in onCreate; the
	 * Stopped handling compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	private int toolbarColor;

	private static boolean showHints = true;
	/**
	 * Static, so it is shared by every instance of this screen; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

	private AudioService audioService;
	private AudioCacheService cacheService;
	
	/**
	 * Set when the cache service connects and cleared on disconnect; the receiver fields below are
	 * non-null exactly while they are registered, since onStart registers only when null and
	 * onStop unregisters and nulls them.
	 */
	private boolean cacheBound;
	private CacheListenerHolder cacheMonitor;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Background pass that reconciles cache entries with the files on disk and with what
	 * AudioService is doing, returning true when any row changed so onPostExecute can redraw the
	 * list. The activity field is dereferenced without a null check, so it must be assigned before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio27344 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean updateView = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean allowCache = CacheSettings.isCacheEnabled();
				boolean allowDownload = CacheSettings.autoDownload();

				if (activity.audioService != null) {
					// Only when the service holds this same playlist can one of its rows be the
					// service's current track; otherwise AudioItem.empty() is used as the compare
					// target.
					boolean isAudioServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem serviceItem = (isAudioServicePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isServiceItem = item.isSameAs(serviceItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cibSync = activity.cacheService.getItem(uri);
								boolean completedSync = cibSync.completed;
								// A cached file counts as valid only if caching is on, the uri is
								// non-empty and a file exists at the cache service's path for it;
								// for example, a completed entry whose file was deleted gets its
								// completed flag cleared and forces a redraw.
								boolean validSync = allowCache && activity.cacheService != null && uri != null && uri.length() > 0 && (new File(activity.cacheService.getPath(uri)).exists());
								if (completedSync && !validSync) {
									// file was removed, or our setting has changed
									activity.cacheService.setCompleted(uri, false);
									updateView = true;
								}

								CacheItem.CacheState csSync = cibSync.state;
								// Queued entries start downloading only when auto-download is on
								// and the item is downloadable and not live, with the same flag
								// values the download-without-playing menu case uses.
								if (allowDownload && csSync == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(uri, false, false);
									}
								} else if (csSync == CacheItem.CacheState.PLAYING || csSync == CacheItem.CacheState.STREAMING) {
									if (!isAudioServicePlaylist || !isServiceItem) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										updateView = true;
									}
								}
							}

							// The service's current track takes its state from the service:
							// streaming or playing while it plays, paused while paused; in any
							// other service state the cache entry is left as it is.
							if (isAudioServicePlaylist && isServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										updateView = true;
									} else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										updateView = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updateView = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only file validity is checked; playback states
					// in the cache are not touched.
					for (int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem cib = activity.cacheService.getItem(uri);
								boolean completed = cib.completed;
								boolean valid = allowCache && activity.cacheService != null && uri != null && uri.length() > 0 && (new File(activity.cacheService.getPath(uri)).exists());
								if (completed && !valid) {
									// file was removed, or our setting has changed
									activity.cacheService.setCompleted(uri, false);
									updateView = true;
								}
							}
						}
					}
				}
			}
			// AsyncTask is used raw here, so the result travels as an Object and is cast back in
			// onPostExecute.
			return new Boolean(updateView);
		}

		@Override
		protected final void onPostExecute(final Object value) {
			Boolean updateView = (Boolean)value;
			// A cancelled task skips the redraw; notifyDataSetChanged rebinds every row because
			// the pass does not record which rows changed.
			if (!isCancelled() && updateView.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
			// nothing to do
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask statusTask;

	/**
	 * On connect it stores the service, refreshes the controls and restarts the blinking time
	 * label if this playlist is paused, then makes the activity and service agree on one playlist
	 * and finally honours a pending auto-play request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackState();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds a non-empty playlist that is the same list, the activity
				// adopts the service's instance so index and state changes are seen by both; a
				// different non-empty list in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// the service already holds this playlist, so share its copy
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// 3 is the same player type value every start intent from this activity
						// puts in the PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A null or empty service playlist is replaced by this activity's list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// The first track is started once and the flag cleared so later reconnects do not
				// play it again.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference, which later null
			// checks do not catch.
			serviceBound = false;
		}
	};

	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Track-info dialog content; the strings and scroll offset are saved in instance state so
	 * dialog 2 can be refilled after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; a non-null value restored in onCreate means a fetch was
	 * in progress and makes the load use a maximum age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch; onDestroy and cancelling the progress dialog cancel it.
	 */
	Cancelable trackInfoTask;
	/**
	 * Compared by isNewBadHtml with a stream uri to decide whether a Shoutcast query is made; read
	 * and written from instance state.
	 */
	volatile String lastBadHtml;

	private TextView timeCurrentView;
	/**
	 * Flipped by each blinkTimer run to alternate the time label's visibility.
	 */
	private boolean blinkOn;

	/**
	 * Reused by showToast so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast toast = null;

	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread; the info-task
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * ARGB 0xdfffffff is white at alpha 223 of 255; applyToolbarTheme replaces these when a theme
	 * colour is found.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * -1 means nothing pending; otherwise they hold the menu group (1 ringtone, 2 notification, 3
	 * alarm) and the track position across the permission dialog and settings round trips.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", and a remote item then gets a space and its uri appended; with no
	 * title the uri alone is used, and a null item yields an empty name. The result is always
	 * wrapped in the listening_to string.
	 */
	private String formatNowPlaying(final AudioItem audioItem) {
		String temp = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				temp = title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					temp += " (";
					if (hasArtist) {
						temp += artist;
						if (hasAlbum) {
							temp += ", " + album;
						}
						if (hasYear) {
							temp += ", " + year;
						}
					} else if (hasAlbum) {
						temp += album;
						if (hasYear) {
							temp += ", " + year;
						}
					} else if (hasYear) {
						temp += year;
					}
					temp += ")";
				}
				if (audioItem.isRemote()) {
					if (temp.length() > 0) {
						temp += " ";
					}
					temp += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					temp = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, temp);
	}

	/**
	 * The type argument carries the track position, not a ringtone type; requestId 1, 2 or 3
	 * selects ringtone, notification or alarm. When storage permission is missing it either
	 * explains first or asks directly, and the answer arrives in onRequestPermissionsResult under
	 * the same code; when already granted it acts at once.
	 */
	private void requestStoragePermissionForRingtone(final int requestId, final int type) {
		pendingRequestCode = requestId;
		pendingRingtoneType = type;
		
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialogInterface, final int button) {
							// OK asks the system with the stored code and keeps the pending values
							// for the result callback; any other button resets them to -1 so no
							// ringtone step is left waiting.
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									// the user accepted the explanation, so request the permission
									ActivityCompat.requestPermissions(Radio27344.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEUTRAL:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialogInterface) {
							// Dismissing the dialog by back or outside touch also clears the
							// pending request.
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(Radio27344.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
			}
		} else {
			// Permission has already been granted
			switch (requestId) {
				case 1:
					setRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Before API 23 write-settings access is granted at install, so only newer systems need the
	 * runtime check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Explains the need and, on OK, opens the system write-settings screen for this package with
	 * request code 50; onActivityResult then resumes with the storage step using the stored
	 * pending values, which must survive that round trip.
	 */
	private void requestWriteSettingsPermission(final int requestId, final int type) {
		pendingRequestCode = requestId;
		pendingRingtoneType = type;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEUTRAL:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button id it receives.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Code 50 returns from the write-settings screen; the code re-checks canWriteSettings rather
	 * than reading resultCode, and only continues to the storage step when both pending values are
	 * still set.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStoragePermissionForRingtone(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 match the requestIds used above; on grant the stored position is applied with
	 * the matching RingtoneManager type. Pending values are cleared afterwards for every code,
	 * including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; neither
	 * action triggers any change here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Reflects AudioService broadcasts into the controls, but only while the service holds this
	 * activity's playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingThisPlaylist()) {

				if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
					final String stateValue = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
					final int playerType = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant, since valueOf throws on
					// a null or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
					switch (state) {
						// A new track is loading: show its title, show the pause button, stop
						// blinking and reset the seek bar and time to zero.
						case Preparing: {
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
						}
						case Playing:
							updatePlaybackState();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// seekBar is nulled in onStop, so it is looked up again before resetting.
						// The title is blanked unless it already shows the no_track text.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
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
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// While paused the blink timer alternates the time label on and off; other
						// states stop it and force the label visible.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}

					// Every state change redraws all rows so each row's play state follows the
					// service; recyclerView is set in onCreate and assumed present.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						final int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do
				} else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
					final String error = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// nothing to do
		}
	}

	/**
	 * Handles replies from Radio27344_PlaylistManager. The manager hands playlists over through
	 * its static current-playlist slot, not intent extras, so each handler reads
	 * getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, against the old list; it is also true
				// when the service holds no playlist at all.
				boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// The user's repeat and shuffle choices live on the old playlist object, so they
				// are copied onto the loaded one before it is used.
				Playlist.RepeatMode repeatMode = Radio27344.this.playlist != null ? Radio27344.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio27344.this.getPlaylistMode();

				Playlist playlistTemp = Radio27344_PlaylistManager.getCurrentPlaylist();

				if (playlistTemp != null)
				{
					playlist = playlistTemp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service is synced first so the new list carries the
					// service's index and state, then the adapter shows it and it is saved.
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();

					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackState();
					if (Radio27344.this.audioService != null && Radio27344.this.isPlayingThisPlaylist() && Radio27344.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio27344.this.blinkTimer != null) {
							Radio27344.this.blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the list is rebuilt from resources; that request
				// answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as a load, without a save here because expandPlaylist asks the
				// manager to save after expanding, and the refresh spinner is hidden.
				boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Radio27344.this.playlist != null ? Radio27344.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio27344.this.getPlaylistMode();
				Playlist playlistTemp = Radio27344_PlaylistManager.getCurrentPlaylist();
				if (playlistTemp != null)
				{
					playlist = playlistTemp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING needs
				// handling, to stop the refresh spinner.
				String message = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
				if (message != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Shuffle mode comes from the activity's playlist first, then the service, and SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Each run flips the time label's visibility; Paused starts it, and other states and onDestroy
	 * stop it.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Builds "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The first call creates the adapter with this activity as context and both listeners; later
	 * calls only swap in the current playlist. It then scrolls to the "listIndex" saved by
	 * savePlaybackPreferences, and a pending auto-play starts track 0 only if the service is
	 * stopped, or paused on a different playlist.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) { return; }

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
				this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio27344
			);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (autoPlayPending && playlist != null && audioService != null) {
			boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Updates the seek bar and time label from the service position, showing "0:00" for -1, and
	 * reposts itself one second later only while the service is playing, so it stops on its own
	 * after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1 * 1000);
					}

				}else {

					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1 * 1000);
					}
				}
			}
		}
	};

	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as having no telephony; a missing
	 * TelephonyManager is treated as having it. The result hides the ringtone menu entry and
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony() {

		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedForConfig;
	private boolean serviceBound = false;
	/**
	 * True while a bind is in flight, so onStart does not bind twice before the connection
	 * arrives.
	 */
	private boolean serviceBinding = false;
	/**
	 * True when the playlist comes from the manager service rather than being built directly;
	 * restored from instance state and used by onRestart and onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private int displayRotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * These flags gate both the context-menu entries and the handlers for the matching groups.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareMenuVisible = false;

	/**
	 * The spinner can be requested before the options menu exists; progressOnActionReady remembers
	 * that so onCreateOptionsMenu can apply it once refreshMenuItem is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean progressOnActionReady;
    boolean showingTrackInfo;

	/**
	 * Publishes an empty playlist with the shared name through the manager's static slot, then
	 * asks the manager to fill it from the four resource arrays, save it under the JSON file name
	 * and broadcast PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio27344_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Radio27344/radio_playlist_214243_137436_27344";

		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.className = this.getClass().getName();

		Playlist creatingPlaylist = playlistBuilder.build();
		Radio27344_PlaylistManager.setCurrentPlaylist(creatingPlaylist);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID",  R.array.Radio27344_track_files);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID",  R.array.Radio27344_track_titles);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Radio27344_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Radio27344_track_types);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27344_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.action.SAVE", null, this, Radio27344_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27344_playlist.json");
		// The SAVE intent carries only the file name, so the playlist to save must be placed in
		// the manager's static slot first.
		Radio27344_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds; onCreate passes either 0 or one day, 24*60*60*1000 = 86,400,000.
	 * The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.action.LOAD", null, this, Radio27344_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27344_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Saves the first fully visible row, using 0 when none is, along with the playlist's state
	 * name and current index; commit writes synchronously. Nothing is saved before the layout
	 * manager exists.
	 */
	private void savePlaybackPreferences() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * On connect it stores the cache service and queues the cache data file for it; on disconnect
	 * the listener holder is dropped as well.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.queueFile("Radio27344_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * Applies the mode to the service and the activity's playlist, then persists it under
	 * REPEAT_MODE in the shared preference file also used for PLAYLIST_MODE; the toast appears
	 * only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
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
	 * Both the activity's playlist and the service's playlist are updated, because after some
	 * loads they are separate objects.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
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

		SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * primary -1 means take the text colour of the toolbar theme overlay; when there is no overlay
	 * the previous primaryColor stays. The resulting colour tints the play, pause and stop icons
	 * and colours the title and time text.
	 */
	private void applyToolbarTheme(final int primary) {
		if (primary == -1) {
			int x01_toolbarOverlayIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (x01_toolbarOverlayIndex != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, x01_toolbarOverlayIndex));
			}
		} else {
			primaryColor = primary;
		}
		accentColor = primaryColor;

		int x01_toolbarOverlayIndex = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (x01_toolbarOverlayIndex != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, x01_toolbarOverlayIndex), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(primaryColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the service's place in it. If the
	 * service's list differs from the activity's and is not the same playlist as newList, nothing
	 * is handed over. Otherwise the service's index is reused when its item there is still the
	 * service's current track, say 4; if not, the current track is looked up in newList by item
	 * and then by uri, say found at 6. A valid index is copied, newList takes the service's state,
	 * and the service receives it.
	 */
	private void updateServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist curList = audioService.getPlaylist();
			if (curList != null) {
				Playlist.prepare();
				if (!curList.isEqualTo(playlist)) {
					if (!curList.isSamePlaylist(newList)) {
						return;
					}
					int currentIndex = curList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(curList.getItem(currentIndex), audioService.getCurrentItem())) {
						// service is different, so get track information about the service instead
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentIndex = newList.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = newList.indexOf(serviceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (newList.isValidIndex(currentIndex)) {
						// we've got a compatible track index in the new list
						newList.setCurrentIndex(currentIndex);
					}
				}
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Without a menu item yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressOnActionReady = false;
		} else {
			progressOnActionReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressOnActionReady = false;
	}

	/**
	 * Only acts for this playlist. The title is re-read only when the title view is not cached,
	 * which onStop and playTrack arrange by nulling it; a playing service also starts the
	 * one-second progress updates.
	 */
	private void updatePlaybackState() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1 * 1000);
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * position is a track index; the request needs mounted external storage, a valid non-live
	 * track and, for ringtones, telephony. SetRingtoneService does the work and reports through
	 * the RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtoneOrSound(int position, int ringtoneManagerType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
					} else {
						boolean maybeTablet = !hasTelephony();
						if (maybeTablet && ringtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,  getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the user-facing name for the three RingtoneManager types used here; any other value
	 * throws.
	 */
	private String getRingtoneTypeName(int ringtoneManagerType) {
		String temp = null;
		switch (ringtoneManagerType) {
			case RingtoneManager.TYPE_RINGTONE:
				temp = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				temp = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				temp = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
		}
		return temp;
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 with no playlist.
	 * Previous and next go to the service while it holds this playlist; otherwise they only move
	 * the list's position and redraw. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
	 * OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
					// play
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
							intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
							intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
							startService(intent);
							getEventName();
							getActivityTitleForAnalytics();
						}
			} else if (viewId == R.id.pause) {
					// pause

					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else if (viewId == R.id.stop) {
					// stop
					if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// not playing this playlist, so just move the playlist to the previous track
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
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// not playing this playlist, so just move the playlist to the next track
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
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
							setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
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
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while playing and the service
	 * holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean showPause = isPlaying && isPlayingThisPlaylist();
		// hide/show the appropriate buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * The view is found lazily and cached; calls before the controls exist are ignored.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved for
	 * recreation.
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
	 * Empty or null messages are skipped.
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
	protected void onDestroy() {
		super.onDestroy();

		// An info fetch is cancelled so its callback does not post dialog work to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		if (blinkTimer != null) blinkTimer.stop();
		audioService = null;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons and list, restores the saved
	 * dialog and menu state, then settles where the playlist comes from before applying the
	 * toolbar colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio27344_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appThemeIndex == -1) {
			appThemeIndex = AppInfo.getAccentColor(this);
		}
		
		// check to see if we were showing track info
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) { gettingTrackInfo = true; }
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
			progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist once the receiver is registered in onStart.
		boolean managerIsRunning = Radio27344_PlaylistManager.isLoadingOrExpanding(this);
		
		if (!managerIsRunning) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio27344_track_types, R.array.Radio27344_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A showing or pending track-info dialog loads with maximum age 0 instead of one
				// day (86,400,000 ms).
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
				loadPlaylist(maxAge);
			} else {
					Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Radio27344/radio_playlist_214243_137436_27344";

				// A playlist that needs no expansion is built directly from the file, title,
				// description and type arrays and shown at once.
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.withResources(this, R.array.Radio27344_track_files, R.array.Radio27344_track_titles, R.array.Radio27344_track_descriptions, R.array.Radio27344_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.className = this.getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio27344_track_types, R.array.Radio27344_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio27344_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * For a managed playlist, a last status of EXPANDED triggers a fresh expansion and SAVED a
	 * load with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio27344_PlaylistManager.readStatus(this);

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
	protected void onPause() {
		super.onPause();

		// Runs before the activity may be stopped, so the scroll position and track are stored for
		// refreshPlaylistAdapter.
		savePlaybackPreferences();
		retainedForConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The keys must match those read in onCreate exactly, including "LastBad7Html"; the dialog's
	 * scroll offset is captured only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service if it is
	 * not running. The receivers are registered before updatePlaybackState, which can use the
	 * service reference kept from an earlier start since onStop does not null it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playMode = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev137436.app214243.Radio27344.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}


		updatePlaybackState();

	}

	/**
	 * A managed playlist is saved unless the manager is already saving or expanding. Unbinding and
	 * unregistering mirror onStart, and the cached title and seek bar views are dropped so they
	 * are found again later.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio27344_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (statusTask != null)
		{
			statusTask.cancel(true/*mayInterruptIfRunning*/);
			statusTask = null;
		}

		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * custom -1 means no custom colour for the control bar; the primary colour is applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int custom, int primary) {
		if (custom != -1) {
			toolbarColor = custom;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(primary);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the track position and its group id the action, which
	 * onContextItemSelected decodes; 6 is track info, 1 ringtone (needing telephony), 2
	 * notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The track position comes back as the item id; -1 and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retval = false;
		final int position = item.getItemId();
		if (position != -1) {
			retval = true;
			switch (item.getGroupId()) {
				case 1: // set ringtone
					if (ringtoneMenuEnabled) {
						// Write-settings access is obtained first, then storage permission, and
						// only then is the sound set.
						if (canWriteSettings()) {
							requestStoragePermissionForRingtone(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForRingtone(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForRingtone(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4: // share
					if (shareMenuEnabled) {
						String subject = null;
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								subject = formatNowPlaying(audioItem);
								if (subject.length() == 0) {
									subject = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						// open a dialog while we get the track info
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean isStream = audioItem.type.isLive();
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// With the cache service bound the download is requested directly; otherwise a
				// DOWNLOAD intent with AUTOPLAY true starts the service. Live and non-downloadable
				// items are skipped.
				case 11: // download and play
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // download without playing
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null,  getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14: // play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // pause
					if (audioService != null && playlist != null) {
						boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isServicePlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isServicePlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the service's current track the service is reset and the stored progress
				// zeroed; for any other track only the stored progress is zeroed, which needs the
				// cache service.
				case 18: // reset offset
					if (audioService != null && playlist != null) {
						boolean refreshUI = false;
						boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (isServicePlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							refreshUI = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
								refreshUI = true;
							}
						}

						if (refreshUI) {
							// view must invalidate progress
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete download
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null,  getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					retval = super.onContextItemSelected(item);
					break;
			}
		} else {
		    retval = super.onContextItemSelected(item);
		}
		return retval;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio27344_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can refill it; closing
	 * it clears showingTrackInfo. Cancelling dialog 3 cancels the fetch and removes the dialog so
	 * the next showDialog builds it anew.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) { Radio27344.this.showingTrackInfo = false; }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) { 
						Radio27344.this.showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3: // getting track info
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true /*mayInterruptIfRunning*/);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2 each optional section is shown only when its text is non-empty, and the saved
	 * scroll offset is restored after layout by posting to the scroll view. For dialog 3 the fetch
	 * starts: Shoutcast data for live items, asset metadata for bundled files, remote metadata
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView dataText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (dataText != null) { dataText.setText(trackInfoArtist); dataText.setVisibility(View.VISIBLE);}
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (dataText != null) { dataText.setVisibility(View.GONE); }
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (dataText != null) { dataText.setText(trackInfoAlbum); dataText.setVisibility(View.VISIBLE); }
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (dataText != null) { dataText.setVisibility(View.GONE); }
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (dataText != null) { dataText.setText(trackInfoYear); dataText.setVisibility(View.VISIBLE); }
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (dataText != null) { dataText.setVisibility(View.GONE); }
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (dataText != null) { dataText.setText(trackInfoShoutcast); dataText.setVisibility(View.VISIBLE); }
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (dataText != null) { dataText.setVisibility(View.GONE); }
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (dataText != null) {
						dataText.setText(trackInfoDescription);
						dataText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
							});
						}
					}
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (dataText != null) { dataText.setVisibility(View.GONE); }
				}
			}

		} else if (id == 3) { // getting track info
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live uri equal to lastBadHtml skips the query and shows the dialog without
					// stream data.
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
							@Override
							public void onResult(final ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(final String html, final int code) {
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							// The callback may run off the UI thread, so the dialog changes are
							// posted to the handler; a missing description in the result falls
							// back to the item's own.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										if (info != null) {
											trackInfoTitle = item.title;
											trackInfoAlbum = info.album;
											trackInfoArtist = info.artist;
											trackInfoYear = info.year;
											if (info.description != null) {
												trackInfoDescription = info.description;
											} else {
												trackInfoDescription = item.description;
											}
										} else {
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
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

					if (item.isAsset()) {
						final AssetInfoTask localTask = new AssetInfoTask(listener);
						trackInfoTask = localTask;
						try {
							String assetPath = item.uri;
							// An item in a playlist folder is opened under it, for example folder
							// "music" and uri "a.mp3" give "music/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + assetPath;
							}
							localTask.execute(getAssets().openFd(assetPath));
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										int stringId = R.string.unable_to_get_track_info_resource_file_missing;

										String errorMessage = getString(stringId, item.uri);

										trackInfoTitle = getString(R.string.track_info_dialog_title);
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = errorMessage;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, as after a restore without a fetch, the progress dialog is
				// just removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Called from the Shoutcast task callbacks, so the UI work is posted to the handler. With
	 * stream data the song title follows the track title after two line separators, and online
	 * status, listeners, peak, maximum and bitrate fill the stream section.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if (info != null && info != ShoutcastInfo.empty()) {
						// prepare and display track info
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)+ separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners)+ separator +
							getString(R.string.metadata_max_listeners, info.maxListeners)+ separator +
							getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		boolean retval = (html != null && !html.equals(lastBadHtml));
		return retval;
	}

	/**
	 * Moves the playlist to index, then reads the item through the adapter, so recyclerView must
	 * already exist. Only with an item and a service is the play intent sent; the title view is
	 * dropped so updatePlaybackState re-reads the title, and an unbound service is bound with the
	 * same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;

		AudioListAdapter adapter = null;
		adapter = (AudioListAdapter)recyclerView.getAdapter();

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", index);
			startService(intent);

			// refresh title
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackState();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Share becomes an always-shown action with an icon or is removed; the refresh item exists
	 * only when the playlist can be refreshed, and a deferred spinner request is applied to it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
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

		// if we're working on the expand playlist, show the action view
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressOnActionReady) {
				showRefreshProgress();
			}
		} else {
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
			// The subject comes from the service's now-playing text, skipping no_track, plus the
			// uri for remote items; without a service track it comes from the playlist's current
			// item, and the app name is the last fallback.
			case R.id.share: {
					String subject = "";
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if (title != null) {
							if (title.length() > 0) {
								String noTrackString = getString(R.string.no_track);
								if (!title.equals(noTrackString)) {
									subject = getString(R.string.listening_to, title);
								}
							}
						}
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote()) {
							if (subject.length() > 0) {
								subject += " ";
							}
							subject += audioItem.uri;
						}
					} else {
						if (playlist != null) {
							if (playlist.getCurrentIndex() != -1) {
								subject = formatNowPlaying(playlist.getCurrentItem());
							}
						}
					}

					if (subject.length() == 0) {
						subject = getString(R.string.listening_to, AppInfo.getAppName(this, appThemeIndex));
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
					startActivity(shareIntent);
					handled = true;
					break;
				}

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				savePlaybackPreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;


			// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}
}
