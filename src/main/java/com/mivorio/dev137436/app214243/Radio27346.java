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
 * Acts as the click listener for the play, pause and stop buttons and as the adapter's row-click
 * and row-menu callback, so list rows and control buttons all end up in the playTrack, onClick and
 * onContextItemSelected paths below.
 */
public class Radio27346 extends MivorioActivity implements android.view.View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener {
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
	 * side only makes the value come back as null, false or zero after recreation.
	 */
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Request codes for the storage permission, one per sound type; handleStoragePermission passes
     * them to ActivityCompat.requestPermissions, and onRequestPermissionsResult maps them back to
     * a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it and
     * resumes the pending sound request.
     */
    private static final int SETTINGS_REQUEST = 50;
    /**
     * Ids for the managed dialogs of showDialog and removeDialog; they live apart from the request
     * codes above, so sharing the value 2 with NOTIFICATION_SOUND_REQUEST causes no clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	private static final String GETTING_TRACK_INFO_MSG = "GettingTrackInfo";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_MSG = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_MSG = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_MSG = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_MSG = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_MSG = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_MSG = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_MSG = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_MSG = "TrackInfoScrollY";
	/**
	 * Item whose info is being fetched while the progress dialog is up; it is saved as a
	 * Parcelable, and a non-null value after recreation tells onCreate that the progress dialog
	 * was open.
	 */
	AudioItem pendingTrackInfoItem;
	private String statusText;
	private PlaylistManagerReceiver playlistReceiver;
	private static boolean initialized = true;

	/**
	 * Shared across instances and consulted only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	// Track info
	Cancelable trackInfoTask;
    /**
     * trackInfoArtist through trackInfoDescription hold the text shown by the track info dialog;
     * setTrackInfo fills them, onPrepareDialog displays them, and they survive recreation through
     * the saved bundle.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
	String trackInfoYear;
	// The tags read for the item whose info is being fetched; null when none were read.
	TrackInfo trackInfoTags;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * re-applied in onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; while true, onCreate
	 * loads the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter update starts track 0 and then clears the
	 * flag; onCreate sets it false.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu sees it and shows the spinner once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean refreshAction;
	/**
	 * URI of the last live item whose info lookup reported an error; hasNewHtml compares against
	 * it so that item is not looked up again.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 until onCreate fills it from AppInfo.getAccentColor; it is then passed to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int themeIndex = -1;
	private View trackInfoView;
	private CacheListenerHolder cacheState;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Request code of the sound request waiting on a permission, or -1 when none; it has to
	 * survive the trip through the settings screen or the permission prompt.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite the name, this holds the track index from the context menu, which setTrackAsSound
	 * receives as its first argument; -1 means none.
	 */
	private int pendingRequestType = -1;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private PlayerType audioQuality = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so repeated mode changes replace the text instead of stacking
	 * messages.
	 */
	private Toast toast = null;
	private int themeColor = -536870913;
	private int toolbarTintColor = -536870913;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop; it decides whether
	 * playTrack binds again and whether onStop unbinds.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued and cleared in onStop, so onStart does not bind a second time
	 * while the first connection is still pending.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	/**
	 * Blink phase for the time view; each blinkHandler run shows the view when this is true and
	 * hides it otherwise, then flips it.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built the activity and
	 * can touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Connection to AudioService; on connect it syncs the playback controls and shares one
	 * playlist between the activity and the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the steps below test audioService for
			// null before use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist makes the time display blink, the same as
			// a Paused state broadcast does.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with a non-empty playlist keeps it; the activity adopts that object
				// when it is the same playlist, so current index and state are shared rather than
				// copied. A service playlist that is a different, non-empty list is left alone.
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
					// A service with no playlist or an empty one receives the activity's playlist,
					// with autoplay off so nothing starts by itself.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A refresh that arrived before the service was bound starts from track 0 now that
				// there is a service to play it.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last value until onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; once bound, the context menu and CacheSyncTask use the
	 * service directly instead of starting it with intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Radio27346_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// cacheState is cleared together with the flag, so nothing reads state from a
			// disconnected cache service.
			cacheState = null;
		}
	};

	/**
	 * Blinks the time display while playback is paused: each run flips visibility, so two runs
	 * make one full on-off cycle. It is started on Paused and stopped, with the view forced
	 * visible, on Preparing, Playing, Stopped and in onDestroy.
	 */
	private RepeatingTask blinkHandler = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			// Toggle the time display on and off
			if (timeView != null) {
				// The visibility shown is the one recorded before the flip, so the first run after
				// start shows the view when timeVisible was true.
				if (timeVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays, moving the seek bar when there is
	 * one and always updating the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so the text falls back to
					// "0:00"; for example 75000 is formatted by TimeFormatter instead.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The runnable reposts itself only while the service is playing, so polling
					// ends by itself on pause or stop and restarts from updatePlaybackUi.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns false only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having a radio. Ringtone menu entries and ringtone setting depend on it.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			return false;
		}
		return true;
	}

	/**
	 * Background pass over the playlist that brings AudioCacheService entries in line with the
	 * files on disk and with what the audio service is doing. It returns a Boolean telling whether
	 * any entry changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Everything is read through this reference, so it must be assigned before execute(); the
		 * loop reads playlist and services that the main thread can replace meanwhile.
		 */
		Radio27346 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean saveCacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.autoDownload();

				if (activity.audioService != null) {
					// Items are only matched to the playing item when the service plays this same
					// playlist; otherwise AudioItem.empty() is used as the comparison target.
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentlyPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					AudioItem audioItem;
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						// Checked on every item, so cancel(true) from onStop ends the pass at the
						// next item.
						if (isCancelled()) {
							break;
						}
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentlyPlaying);
							if (activity.audioCacheService.contains(key)) {
								CacheItem item = activity.audioCacheService.getItem(key);
								// A completed entry whose file is gone is marked incomplete; with
								// cache saving disabled fileExists stays false, so every completed
								// entry is reset.
								if (item.completed) {
									boolean fileExists = false;
									if (saveCacheEnabled && activity.audioCacheService != null) {
										if (key != null && key.length() > 0) {
											File cacheFile = new File(activity.audioCacheService.getPath(key));
											fileExists = cacheFile.exists();
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setCompleted(key, false);
										changed = true;
									}
								}

								CacheItem.CacheState state = item.state;
								// With auto-download on, queued items start downloading unless
								// they are not downloadable or are live streams; the final false,
								// false arguments match the plain Download menu action.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (!audioItem.isDownloadable() || audioItem.type.isLive()) {
										// Don't download item, not supported
									} else {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item takes its state from the service: for example, the
							// service streaming item 2 of this playlist marks that entry
							// STREAMING, a local play marks it PLAYING, and a pause marks it
							// PAUSED.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service, so only check that completed cache
					// files still exist
					AudioItem audioItem;
					String key;
					int playlistSize = activity.playlist.size();
					for (int i=0; i<playlistSize; i++) {
						if (isCancelled()) {
							break;
						}
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							key = audioItem.uri;
							if (activity.audioCacheService.contains(key)) {
								CacheItem item = activity.audioCacheService.getItem(key);
								if (item.completed) {
									boolean fileExists = false;
									if (saveCacheEnabled && activity.audioCacheService != null) {
										if (key != null && key.length() > 0) {
											File cacheFile = new File(activity.audioCacheService.getPath(key));
											fileExists = cacheFile.exists();
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setCompleted(key, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed for the AsyncTask result; onPostExecute unboxes it again.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task does not touch the adapter, since onStop may have already torn down
			// the screen.
			if (!isCancelled() && changed) {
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
		}
	}

	@Override
	public void onTrackClick(int trackIndex) {
		// Negative indices such as -1 are ignored, so a click that maps to no row plays nothing.
		if (trackIndex >= 0) {
			// Play the track at trackIndex
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service and starts it with a play intent
	 * naming that index. Without an adapter item or a bound service only the playlist index moves.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			// The index is set before the adapter lookup, so the list reflects the choice even
			// when playback cannot start.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		// The playlist is given to the service before the play intent so the index in TRACK_INDEX
		// refers to this list.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio27346.this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the view forces updatePlaybackUi to fetch the now-playing text again,
			// because it only sets the title while trackTitleView is null.
			trackTitleView = null;
			// Without a binding the same intent is used to bind, and onServiceConnected then
			// updates the UI; with one, the UI is updated now.
			if (!serviceBound) {
				serviceBindRequested = true;
				this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that the index is valid, that the item
	 * is not live and that a ringtone has a phone radio, showing a toast for the first check that
	 * fails; otherwise SetRingtoneService does the work.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();
		// The type name in the toast comes from getSoundTypeName, which throws for anything but
		// the three RingtoneManager types.
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			// Set the track at trackIndex as the type specified
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					// Can't set a live stream as a sound
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				} else if ((!hasPhoneRadio()) && type == RingtoneManager.TYPE_RINGTONE) {
					// Ringtones are refused on devices without a phone radio; notification and
					// alarm sounds are still allowed there.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// The service receives the item, the playlist folder and the sound type; its
					// outcome returns as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", audioItem);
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
	 * Maps a RingtoneManager type to its display name; the callers in this class pass only the
	 * ringtone, notification and alarm constants.
	 */
	private String getSoundTypeName(int type) {
		String name;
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
	 * Builds the "listening to" text for an item: title, then artist, album and year in
	 * parentheses, then the URI for remote items. For example title "Song", artist "A", no album,
	 * year "1999", remote URI u gives "Song (A, 1999) u" inside the listening_to string.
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
				// Parentheses are added only when at least one detail exists, and details are
				// joined by ", " in artist, album, year order with missing ones skipped.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// Remote items get their URI appended after a space so shared text points at the
				// stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				// With no title the URI stands alone, and with neither the inner text is empty;
				// the listening_to wrapper is applied in every case.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Handles the control buttons and the shuffle and repeat indicators; play, pause and stop do
	 * nothing until the audio service is bound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play restarts the service on this playlist at its current index, or index 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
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
				// When the service is on this playlist, rewind goes to the service; otherwise only
				// the local current index moves back and the list is redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as rewind: a skip intent when the service plays this playlist,
				// otherwise a manual advance of the local index.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, taking the current mode from
				// getPlaylistMode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
				// playlist as OFF so the first tap gives ONE_TRACK.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					repeatMode = playlist.repeatMode;
				}
				switch (repeatMode) {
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
	 * Each row menu item carries the track index as its item id and the action as its group id,
	 * the same pairing onCreateTrackMenu uses; groups not matched here fall through to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean handled = false;
	    // INVALID_POSITION is -1, so an item created without a row index is passed straight to the
	    // superclass.
	    int itemIndex = item.getItemId();
		if (itemIndex != android.widget.AdapterView.INVALID_POSITION) {
	        int groupId = item.getGroupId();
	        Intent intent;
	        switch (groupId) {
	        case 1:
	            // Ringtone
	            if (ringtoneEnabled) {
					// Sound items first need write-settings access; without it the user is sent to
					// the system screen, and onActivityResult picks up the storage step
					// afterwards.
					if (canWriteSettings()) {
						handleStoragePermission(RINGTONE_REQUEST, itemIndex);
					} else {
						requestWriteSettingsPermission(RINGTONE_REQUEST, itemIndex);
					}
	            }
	            handled = true;
	            break;
	        case 2:
	            // Notification sound
	            if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(NOTIFICATION_SOUND_REQUEST, itemIndex);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, itemIndex);
					}
	            }
	            handled = true;
	            break;
	        case 3:
	            // Alarm
	            if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						handleStoragePermission(ALARM_REQUEST, itemIndex);
					} else {
						requestWriteSettingsPermission(ALARM_REQUEST, itemIndex);
					}
	            }
	            handled = true;
	            break;
	        case 4:
	            // Share
	            if (shareEnabled) {
	                intent = null;
	        		if (playlist != null) {
	        			// Share builds a plain text ACTION_SEND intent from the chosen row's text,
	        			// falling back to the app name.
	        			AudioItem audioItem = playlist.getItem(itemIndex);
	        			if (audioItem != null) {
	                        String playingText = buildNowPlayingText(audioItem);
	                        if (playingText.length() == 0) {
	                        	 playingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
	                        }
	                        intent = new Intent(android.content.Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	        				intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
	        			} else {
	        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        			}
	        		} else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}
	                if (intent != null) {
	                    startActivity(intent);
	                }
	            }
	            handled = true;
	            break;
	        case 6:
	        	// Track info
	        	if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			if (audioItem != null) {
	    				audioItem.type.isLive();
	    				// Only the item is recorded here; the lookup starts in onPrepareDialog,
	    				// which runs as part of showDialog for the progress dialog.
	    				pendingTrackInfoItem = audioItem;
	    				showDialog(GETTING_TRACK_INFO_DIALOG);
	    			}
	    		}
	            handled = true;
	            break;
	        case 11:
	        	// Download/Stream
	        	if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			// Download-and-play goes straight to a bound cache service; otherwise the
	    			// cache service is started with a DOWNLOAD intent whose AUTOPLAY extra is
	    			// true.
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
	    				if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
	    				} else {
	    					// The application context is used so the started service does not hold
	    					// on to this activity.
	    					intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
	    					intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
	    					startService(intent);
	    				}
						getEventName();
						getActivityTitleForAnalytics();
	    			}
	    		}
	            handled = true;
	            break;
	        case 12:
	        	// Download
	        	if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
	    				if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
	    				} else {
							intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
	    					intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
	    					startService(intent);
	    				}
	    			}
	    		}
	            handled = true;
	            break;
	        case 13:
	        	// Cancel download
	        	if (playlist != null && audioCacheService != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			if (audioItem != null) {
	    				audioCacheService.cancelDownload(audioItem.uri);
	    			}
	    		}
	            handled = true;
	            break;
	        case 14:
	        	// Open
	        	playTrack(itemIndex);
	            handled = true;
				getEventName();
				getActivityTitleForAnalytics();
	            break;
	        case 15:
	        	// Play
	        	playTrack(itemIndex);
	            handled = true;
				getEventName();
				getActivityTitleForAnalytics();
	            break;
	        case 16:
	        	// Pause
	        	if (audioService != null) {
	        		// Pause and stop only act when the service plays this playlist and the row is
	        		// its current track; other rows are ignored.
	        		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
	        			if (playlist.isCurrentIndex(itemIndex)) {
	        				audioService.playerType = 3;
	        				audioService.setAutoPlay(false);
	                        startService(new Intent(audioService.getPauseAction(), null, Radio27346.this, audioService.getClass()));
	                    }
	                }
	            }
	            handled = true;
	            break;
	        case 17:
	        	// Stop
	        	if (audioService != null) {
	        		if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
	        			if (playlist.isCurrentIndex(itemIndex)) {
	        				audioService.playerType = 3;
	        				audioService.setAutoPlay(false);
	                        startService(new Intent(audioService.getStopAction(), null, Radio27346.this, audioService.getClass()));
	                    }
	                }
	            }
	            handled = true;
	            break;
	        case 18:
	        	// Reset
	        	if (audioService != null && playlist != null) {
	        		boolean update = false;
	        		// Reset rewinds the service when the row is the current track of the playing
	        		// playlist, and in both branches clears the cached progress to 0 when the
	        		// cache service is bound; the list is redrawn only if something changed.
	        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
	        			audioService.playerType = 3;
	        			audioService.setAutoPlay(false);
	                    audioService.reset();
	                    if (audioCacheService != null) {
	                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
	                    }
	                    update = true;
	                } else if (audioCacheService != null) {
	                    audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
	                    update = true;
	                }
	                if (update) {
	        			RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
	                    if (audioListAdapter != null) {
	                        audioListAdapter.notifyDataSetChanged();
	                    }
	                }
	            }
	            handled = true;
	            break;
	        case 19:
	        	// Delete file
	        	if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(itemIndex);
	    			if (audioItem != null) {
	    				// A bound cache service deletes the file directly; otherwise the cache
	    				// service is started with a DELETE intent for the URI.
	    				if (audioCacheService != null) {
	    					audioCacheService.deleteCachedFile(audioItem.uri);
	    				} else {
	    					intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	    					intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
	    					startService(intent);
	    				}
	    			}
	    		}
	        	handled = true;
	        	break;
	        }
	    }
	    // Only ids that fell through every case, or had an invalid index, reach the superclass.
	    if (!handled) {
	        handled = super.onContextItemSelected(item);
	    }
	    return handled;
	}

	/**
	 * Builds the two managed dialogs; showDialog reuses a built dialog until removeDialog, while
	 * onPrepareDialog runs on every show and does the filling and the lookup start.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
                            // Both dismissal paths clear showingTrackInfo, so a later recreation
                            // does not restore the dialog.
                            showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                }
            }).create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running lookup and removes the
						// dialog, so the next request builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
                        pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Saves the track-info state, flags and status text so onCreate can rebuild the screen and any
	 * open dialog after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_MSG, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_MSG, showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_MSG, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_MSG, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_MSG, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_MSG, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_MSG, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_MSG, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_MSG, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the player controls, wires the buttons and list, restores saved state, then obtains
	 * the playlist one of three ways depending on the playlist manager's status.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio27346_activity_title);
        // The controls come from a ViewStub; if inflation yields no view the stub is hidden so no
        // empty space remains.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View actualContent = controls.inflate();
            if (actualContent == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			playButton.setOnClickListener(Radio27346.this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio27346.this);
        }
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio27346.this);
        }
		// setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
		// itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
        	themeIndex = AppInfo.getAccentColor(this);
        }
		boolean showingDialog = false;
		// Restores what onSaveInstanceState wrote; a restored status text is shown at once so the
		// title survives rotation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_MSG);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_MSG);
            showingDialog = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_MSG);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_MSG);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_MSG);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_MSG);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_MSG);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_MSG);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_MSG, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		// Cleared before the playlist is obtained, so a new playlist here does not itself
		// auto-start track 0.
		refreshPending = false;
		// When the manager is neither loading nor expanding, this activity decides what to do;
		// otherwise it only shows the spinner if an expansion is running.
		if (!Radio27346_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio27346_track_types,
					R.array.Radio27346_track_files);
			if (playlistExpandable) {
				refreshAction = true;
				// 86400000 ms is 24 hours, the maximum age passed to the manager for the saved
				// playlist file.
				long removeAfter = 86400000L;
				// While an info dialog is being restored, 0 is passed instead of the 24 hour age.
				if (showingTrackInfo || showingDialog) {
					removeAfter = 0L;
				}
				// The loaded playlist arrives later through PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED; until then playlist stays null.
				loadPlaylist(removeAfter);
			} else {
				// Create the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// A non-expandable playlist is built at once from the four resource arrays,
				// keeping the current shuffle mode and turning repeat off.
				builder.name = "Radio27346/radio_playlist_214243_137436_27346";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
					R.array.Radio27346_track_files,
					R.array.Radio27346_track_titles,
					R.array.Radio27346_track_descriptions,
					R.array.Radio27346_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				// Sets or swaps the adapter and restores the saved scroll position.
				updateAdapter();
			}
		} else {
			// Only on a fresh start is expandability recomputed here; after recreation the saved
			// flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio27346_track_types,
						R.array.Radio27346_track_files);
				refreshAction = playlistExpandable;
			}
			if (Radio27346_PlaylistManager.isExpanding(this)) {
				// The playlist is being loaded or expanded, so start or keep
				// refreshing
				showRefreshAction();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Get the display rotation
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Set the toolbar and control colors
		applyToolbarColors(-1);
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is younger than maxAge
	 * milliseconds; the answer comes back as a broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.action.LOAD", null, Radio27346.this,
				Radio27346_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27346_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scroll position and playback state are saved on every pause so updateAdapter can scroll back
	 * to them later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any info lookup and drops the service reference; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Takes the shuffle mode from the local playlist, else from the service, else SEQUENTIAL; mode
	 * starts null, so the inner branch runs every time.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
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
	 * Applies the shuffle mode to both the local and the service playlist, then stores its name
	 * under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		// commit writes synchronously, so the mode is stored before the toast appears; the file is
		// shared by name with other audio screens.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu choices pass null, so only the indicator button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, with the service applying repeat through its own setter and
	 * the name stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows message in the reused toast, ignoring null or empty text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created lazily with empty text and then given the message each time.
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
	 * True only when a service is bound and plays a playlist that isSamePlaylist matches with the
	 * local one; most service-driven UI updates check it first.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Coming back to a started activity re-checks the manager: an expanded playlist triggers a
	 * refresh, and a saved one is reloaded with the 24 hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        // Only expandable playlists go through the manager, so built-in playlists skip this.
        if (playlistExpandable) {
            AdManager.refresh();
			PlaylistStatus status = Radio27346_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				// The playlist has been expanded, so refresh from the latest version
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// No new playlist, but there is a saved playlist to load
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the first fully visible row plus the playlist's playback state and current track in
	 * this activity's preferences.
	 */
	private void savePlaybackState() {
		int listIndex = 0;
        if (layoutManager != null) {
			// With no fully visible row the call returns INVALID_POSITION (-1), which is stored as
			// 0 so scrolling back starts at the top.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == android.widget.AdapterView.INVALID_POSITION) {
                listIndex = 0;
            }
            // Nothing is saved without a layout manager, since there would be no scroll position
            // to record.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
	 * Shows the indeterminate spinner in the refresh item, or records the request in
	 * progressWhenReady when the menu is not built yet.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Gives the current playlist to the list and scrolls to the row saved by savePlaybackState.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as its click and menu
			// listener; later calls only swap the playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27346));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
            // Scroll to the last position in the list, if any
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // A missing saved index gives 0, the top of the list.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
                }
            }
			// A pending refresh starts track 0 only when the service is stopped, or paused on
			// another playlist; a service playing or paused on this playlist is left running.
			if (refreshPending && playlist != null && audioService != null) {
				boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				// A stopped service, or one paused on another playlist, gets the refreshed
				// playlist through playTrack.
				if (audioService.isStopped() || (audioService.isPaused() && !matchesService)) {
					// The playTrack method will replace the service playlist
					playTrack(0);
				}
				// The flag is cleared even when no track was started, so a pending refresh acts at
				// most once.
				refreshPending = false;
			}
		}
	}

	/**
	 * Refreshes the title, time text and play/pause buttons, but only while the service plays this
	 * playlist.
	 */
	private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
                // The title is fetched only while the view reference is null, which is the state
                // after playTrack or onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormatter.format(progress));
				} else {
					setTimeText("0:00");
				}
                // Starts the once-a-second progress polling while the service plays.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause stays visible when both buttons exist; pause shows only when
	 * playing is true and the service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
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
	 * Finds the time view on first use, so callers work before and after onStop clears other view
	 * references.
	 */
	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * The text is stored in statusText even when the view cannot be found, so it can still be
	 * saved and restored.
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
	 * Asks the playlist manager to expand the playlist from the resource arrays and save the
	 * result, showing the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * hides it.
	 */
	private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio27346_PlaylistManager.class);
        // The manager is given an item-less playlist carrying the name, source, modes and class
        // name as the template for the expanded one.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio27346/radio_playlist_214243_137436_27346";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
        Radio27346_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids are passed rather than the arrays, and the manager reads them itself.
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27346_track_files);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27346_track_titles);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27346_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27346_track_types);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27346_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
		// The spinner goes into the menu item now, or after the menu is built through
		// progressWhenReady.
		showRefreshAction();
	}

	/**
	 * Removes the spinner and clears any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	/**
	 * Reads the play mode, binds the audio service once, registers each receiver once and
	 * refreshes the controls; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		audioQuality = PodcastPreferences.getPlayMode(this);
		// The START intent carries the same player type extra as the play intents.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null,
					Radio27346.this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The null checks keep each receiver from being registered twice; onStop unregisters and
		// nulls each one.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Updates the controls at once in case the service is already bound from an earlier start.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache pass, unbinds and unregisters, then drops
	 * view references so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding, so the
		// next start can load it instead of expanding again.
		if (playlistExpandable && !Radio27346_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// cancel(true) makes the background loop stop at its next isCancelled check and keeps
		// onPostExecute from touching the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both binding flags so onStart can bind again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// Clearing trackTitleView makes updatePlaybackUi refetch the now-playing text after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then sends SAVE for the
	 * JSON file; the manager reads the playlist from that setter.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.action.SAVE", null,
				Radio27346.this, Radio27346_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27346_playlist.json");
		// The static playlist must be set before the intent is started, so the service sees this
		// playlist when it handles SAVE.
		Radio27346_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a row's menu; each entry uses the track index as item id and its action code as group
	 * id for onContextItemSelected.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
	    AudioItem selectedItem;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
	    	// Build the context menu for the track
	        selectedItem = playlist.getItem(trackIndex);
	        if (selectedItem != null) {
	            menu.setHeaderTitle(selectedItem.title);
	            // Group 6 opens the track info dialog; it is only offered when the row has an
	            // item.
	            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
	        } else {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        // The ringtone entry also needs a phone radio, the same check setTrackAsSound repeats.
	        if (ringtoneEnabled && hasPhoneRadio()) {
	            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationSoundEnabled) {
	            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmSoundEnabled) {
	            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	        }
	    }
	}

	/**
	 * Returning from the write-settings screen continues the pending sound request with the
	 * storage permission step, or drops it if access is still missing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				// Both pending values must be set, which requestWriteSettingsPermission did before
				// opening the screen.
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					handleStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				// Clearing both values discards the request, so a later permission result cannot
				// act on it.
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a granted storage permission back to a sound type and sets the pending track; for
	 * example a grant for ALARM_REQUEST with pending index 5 calls setTrackAsSound(5, TYPE_ALARM).
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared in every case, including codes passed to the superclass,
		// so each request is used at most once.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Write-settings access only needs a runtime check from API 23 (M) on; older versions report
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * The same listener gets both OK and Cancel, telling them apart by the which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package; onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					// OK opens the write-settings screen for this package with SETTINGS_REQUEST,
					// keeping the pending request.
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.mivorio.dev137436.app214243");
						intent.setData(uri);
						startActivityForResult(intent, SETTINGS_REQUEST);
						break;
					// Any other button clears the pending request, the same as cancelling the
					// dialog.
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	/**
	 * Runs the sound request now if storage writing is already allowed, otherwise asks for the
	 * permission, first explaining why when the system suggests a rationale.
	 */
	private void handleStoragePermission(int requestCode, int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// The request code passed on is the pending one, so onRequestPermissionsResult can tell
		// which sound type was asked for.
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes before the system prompt when the system suggests one;
			// declining or cancelling it clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio27346.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					}}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					});
			} else {
				// Request the permission
				ActivityCompat.requestPermissions(this, new String[]{permission}, pendingRequestCode);
			}
		} else {
			// With the permission already granted the track is set at once and the pending request
			// cleared.
			switch (pendingRequestCode) {
				case RINGTONE_REQUEST:
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_REQUEST:
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of activities that count as parents, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Returns the title resource string; the analytics calls elsewhere in this class call this
		// and getEventName without using their results.
		return getString(R.string.Radio27346_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Inflates the options menu and then keeps or removes the share and refresh items according to
	 * the flags.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing on, the share item is always shown in the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled) {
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
		// The refresh item is remembered so showRefreshAction can put the spinner in it; a spinner
		// requested before this point is shown now.
		if (refreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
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

	/**
	 * Handles the options menu; items matched here return true without reaching the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    String shareText;
	    Intent intent;
	    AudioItem currentItem;
	    switch (item.getItemId()) {
	    case R.id.share:
	        shareText = "";
	        handled = true;
	        // Share prefers what the service is playing, using its now-playing text unless it
	        // equals the no_track string.
	        if (audioService != null && audioService.hasTrack()) {
	            String title = audioService.getNowPlayingText();
	            if (title != null && title.length() > 0 &&
                        (!title.equals(getString(R.string.no_track)))) {
	                shareText = getString(R.string.listening_to, title);
	            }
				// A remote current item gets its URI appended, separated by a space when there is
				// text already.
				currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
	                if (currentItem.isRemote()) {
	                    if (shareText.length() > 0) {
	                    	shareText += " ";
	                    }
						shareText += currentItem.uri;
	                }
	            }
	        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            // Without a service track, the local current item is described by
	            // buildNowPlayingText.
	            shareText = buildNowPlayingText(playlist.getCurrentItem());
	        }
	        // An empty result falls back to the listening_to string with the app name.
	        if (shareText.length() == 0) {
	        	shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
	        }
	        intent = new Intent(android.content.Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
	        startActivity(intent);
	        break;
	    case R.id.stop:
	    	if (audioService != null) {
	    		startService(new Intent(audioService.getStopAction(), null, Radio27346.this, audioService.getClass()));
	        }
	        handled = true;
	        break;
	    case R.id.refresh:
			savePlaybackState();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
	        handled = true;
	        break;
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
	    	// This item only shows the no_current_track message.
	    	handled = true;
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        break;
	    }
	    return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the info dialog before each show, and for the progress dialog starts the lookup whose
	 * result later replaces it with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Each section's heading, divider and text are shown together when its value is
				// non-empty and hidden together otherwise; the title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// The artist, album and year sections follow the same rule, so radio items
					// with blank tags show only title, station and description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Scroll to the last position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout,
								// restoring trackInfoScrollY from the last save; it only happens
								// when the item has a description.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
	        }
	        break;
		case GETTING_TRACK_INFO_DIALOG:
            // The item is copied to a final local so the callbacks below can use it after
            // pendingTrackInfoItem is cleared.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
			    // Live items get station data from ShoutcastInfoTask; other items get tags from an
			    // asset or remote track info task.
			    if (item.type.isLive()) {
					// A URI that failed before skips the network lookup and goes straight to the
					// dialog with empty station info.
					if (hasNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						ShoutcastInfoTask.Listener shoutcastCallback = new ShoutcastInfoTask.Listener() {
							@Override
							public void onResult(ShoutcastInfo result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int code) {
								// A failure records the URI, so the next request for this stream
								// skips the lookup, and still opens the dialog.
								lastBadHtml = item.uri;
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastCallback);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						// Empty station info makes setTrackInfo show only the plain title and no
						// station section.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
		        } else {
					pendingTrackInfoItem = item;
					// Tags go into trackInfoTags, which setTrackInfo reads and then clears.
					TrackInfoCallback trackCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							trackInfoTags = result;
							showTrackInfo(item, null);
						}
					};
					// Asset items are opened from the playlist folder; for example folder "radio"
					// and URI "a.mp3" give "radio/a.mp3", while a null or empty folder uses the
					// URI alone.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException ex) {
							// If the asset cannot be opened, the dialog still appears without
							// tags, posted to run after the current dialog preparation ends.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						// Other non-live items are looked up by URI in the background.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackCallback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item the progress dialog is removed in a posted runnable, after
				// this preparation call has returned.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				});
			}
			break;
	    }
    }

	/**
	 * Ends the lookup and swaps the progress dialog for the info dialog; the swap is posted to the
	 * handler so it runs after the calling callback returns.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Both references are cleared first, so a cancel or save arriving now finds no running
		// lookup.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, info);
					// A new dialog starts at the top, unlike one restored after recreation.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}});
		}
	}

	/**
	 * Fills the dialog fields from the item and from either station info or the tags read for it;
	 * trackInfoTags is consumed here.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		// empty() is compared by identity; a null info and empty() both give the plain title and no
		// station section.
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// A live song title goes under the station title after a blank line, for example
			// "Station", blank line, "Song"; with no song title only the station title is used.
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// The station section lists online or offline, current and unique listeners, peak,
			// maximum and bitrate, one per line.
			trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Taken from the tags read for this item; else blanked, so the artist, album and year
		// sections stay hidden for radio items.
		trackInfoArtist = trackInfoTags != null ? trackInfoTags.artist : "";
		trackInfoAlbum = trackInfoTags != null ? trackInfoTags.album : "";
		trackInfoYear = trackInfoTags != null ? trackInfoTags.year : "";
		// The tags are cleared after use so the next item does not inherit them.
		trackInfoTags = null;
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null URL or for the URL of the last failed station lookup.
	 */
	private boolean hasNewHtml(String url) {
		return (url != null && (!url.equals(lastBadHtml)));
	}

	// Passes the loaded playlist to the audio service, keeping the current
	// track and player state when the service is playing a matching playlist
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Both call sites assign the new playlist to the playlist field first, so the isEqualTo
		// test below compares the service's playlist with the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist already equals the new one, only the playback state is
				// copied; otherwise the index is carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service on a different logical playlist is left untouched, and nothing is
					// set on it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service
					// plays; for example index 4 holding the playing item X keeps 4 in the new
					// list.
					int currentTrack = servicePlaylist.getCurrentIndex();
					// Otherwise the playing item is looked up in the new list, first by item and
					// then by URI, and a miss gives -1.
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						// Reset track index
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index outside the new list, including -1, leaves the new playlist's own
					// index unchanged.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's playback state is copied so the new playlist reports playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getState();
			}
			// Only reached when the early return was not taken, so a service on another playlist
			// keeps its list.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Chooses the control color, -1 meaning no parent color: then the toolbar theme's text color
	 * is used if the theme exists, else the previous color stays. The play, pause and stop icons
	 * and both texts are tinted with it.
	 */
	private void applyToolbarColors(int parentColor) {
		// Use default accent color if no color has been found
		if (parentColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				// No parent color, so try to find toolbar's theme accent color
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			// Use parent activity's color instead
			themeColor = parentColor;
		}
		// toolbarTintColor starts from the chosen color and becomes the theme accent when a
		// toolbar theme exists; the controls below use themeColor.
		toolbarTintColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		ImageView imageView;
		// Views are looked up each time, so calls before or after the controls are inflated only
		// skip missing views.
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called with a toolbar swatch color, -1 meaning none; a swatch recolors the control bar's
	 * background before the control colors are reapplied with the parent color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchRgb, int parentColor) {
		if (toolbarSwatchRgb != -1) {
			toolbarColor = toolbarSwatchRgb;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(parentColor);
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_" + "event";
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns audio service broadcasts into UI changes; every broadcast is ignored unless the
	 * service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The check runs per broadcast, so after the service switches playlists this screen
			// stops reacting.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
					// The state name arrives as a string extra and is turned back into the enum
					// with valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					// Preparing shows the new track title and the pause button, stops blinking and
					// resets the time to 0:00 before audio starts.
					case Preparing:
						if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
						if (blinkHandler != null) {
							if (timeView != null) {
								blinkHandler.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Playing goes through updatePlaybackUi, which also restarts the once-a-second
					// position polling.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkHandler != null) {
							if (timeView != null) {
								blinkHandler.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Stopped resets seek bar and time, shows play and blanks the title unless it
					// already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
	        			}
						if (seekBar != null) {
							seekBar.setProgress(0);
	        			}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							if (timeView != null) {
								blinkHandler.stop();
								timeView.setVisibility(View.VISIBLE);
	        				}
	        			}
						// An existing no_track title is kept so the user still sees that nothing
						// is loaded.
						if (statusText != null &&
	                            (!statusText.equals(getString(R.string.no_track)))) {
	                        setTrackTitle("");
	                    }
						break;
					default:
						break;
					}

					// Every state change redraws the list so row state indicators follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null) {
		            	adapter.notifyDataSetChanged();
		        	}
				} else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the seek bar when one exists and always update the
					// time text.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
        			}
				} else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		            // An empty now-playing text shows no_track instead.
		            String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
		            if (nowPlayingText == null || nowPlayingText.length() == 0) {
		                nowPlayingText = getString(R.string.no_track);
	                } else {
	                	// A non-empty text arriving while stopped blanks the title, unless the
	                	// title already reads no_track.
	                	if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
		                    if (statusText != null &&
		                            (!statusText.equals(getString(R.string.no_track)))) {
		                    	nowPlayingText = "";
		                	}
		                }
		            }
		            setTrackTitle(nowPlayingText);
		        } else if ("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)) {
		            // do nothing
				} else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
					// Service errors are shown in the title line when they carry a message.
					String message = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the local one, a
	 * stale saved playlist triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean update = false;
			if ("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so isSamePlaylist() tests the service against
				// the old playlist. True when the service has no playlist or was on the old one,
				// and only then is the service switched to the loaded one below.
				update = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				// The user's repeat and shuffle modes are read before the swap and put onto the
				// new playlist, so loading does not reset them.
				Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio27346_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// The merge runs before the adapter update so the new playlist already has the
					// service's current index and state when the list draws.
					mergeServicePlaylist(playlist);
					updateAdapter();
					// The loaded playlist is saved again at once, which resets its file age for
					// the next load.
					savePlaylist();
					// The service is switched to the new playlist when it had none or was on the
					// old one.
					if (update) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist() && audioService.getState()
							== AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The loaded playlist was too old, so refresh the playlist
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except the save, since the expand request already
				// asked the manager to save after expanding.
				update = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio27346_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
        			playlist = loadedPlaylist;
        			playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					mergeServicePlaylist(playlist);
					// The adapter takes the expanded playlist after the merge has set its current
					// index.
					updateAdapter();
					if (update) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
                }
				// The spinner is hidden even when the manager had no playlist to hand back.
				hideRefreshAction();
			} else if ("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app214243.Radio27346.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name string; only ERROR_EXPANDING changes the UI,
				// by hiding the spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	        		switch (status) {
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

}
