/*
 * Runs a radio playlist screen: a list of stations with play, pause and stop controls that drive a
 * separately bound AudioService through intents and direct calls. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Radio27342_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Playback state reaches the screen through AudioServiceReceiver
 * broadcasts and a once-a-second progress runnable. Long-pressing a row opens a context menu that
 * fetches track or stream info into managed dialogs 2 and 3, caches files, or sets a ringtone
 * after a chain of write-settings and storage permission steps. The fields playlist, audioService,
 * the pending request pair and the trackInfo strings carry state between these callbacks and
 * across recreation through the saved bundle.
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

import java.io.File;
import java.io.IOException;

public class Radio27342 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {

	private static boolean enabled = true; 

	/**
	 * Shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static ParentChecker parentLookup = new ParentChecker();

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
	 * "StatusText" and restored in onCreate, and the Stopped and now-playing handlers compare it
	 * with the no_track string.
	 */
	private String statusText;
	
	/**
	 * Each flag both adds its entry in onCreateTrackMenu and lets onContextItemSelected act on it,
	 * so a false flag hides the entry and ignores the group id.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShare = false;
	/**
	 * -1 means not yet read; onCreate fills it from AppInfo.getAccentColor, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int accentIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Inflated by onCreateDialog(2) and kept so onPrepareDialog can refill it each time and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView = null;
	
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and list position held across the
	 * permission dialogs, the write-settings screen and the runtime permission callback; -1 in
	 * either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	
	private SeekBar seekBar;															
	private TextView timeCurrentView;													
	private TextView trackTitleView;													
	private ImageButton playButton;														
	private ImageButton pauseButton;													
	private ImageButton stopButton;														
	private Toast toast = null;															
	/**
	 * Defaults used until applyToolbarTheme replaces them with theme or swatch colours.
	 */
	private int themeColor = 0xDFFFFFFF;												
	private int themeAccentColor = 0xDFFFFFFF;											
	
	/**
	 * True from the bindService call in onStart or playTrack until onStop; together with
	 * serviceBound it keeps onStart from binding twice while a connection is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * Flipped on every blinker run so the elapsed-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;													

	/**
	 * Set only when the menu keeps its refresh item; the refresh animation can attach its progress
	 * view only while this is non-null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to start the refresh animation made before the menu existed;
	 * onCreateOptionsMenu replays it, and it is saved in the bundle so a rotation keeps the
	 * spinner.
	 */
	private boolean startProgressWhenReady = false;
	private boolean needRefreshAction = false;
	/**
	 * True when the playlist comes from the PlaylistManager service rather than straight from
	 * resources; onRestart and onStop only talk to that service when it is set.
	 */
	private boolean playlistExpandable = false;
	
	/**
	 * When true, the first track is started once the service connects or the list is refreshed;
	 * onCreate resets it to false.
	 */
	private boolean pendingTrackStart = false; 
	/**
	 * Set when a configuration change is retaining state and cleared again in onPause.
	 */
	private boolean retainingConfig = false; 
	
	/**
	 * Created while the activity is constructed, so it posts to the main looper; every info-task
	 * callback goes through it before touching dialogs.
	 */
	private final Handler handler = new Handler();

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Builds the menu from the current flags; when needRefreshAction is false the refresh item
		// is removed and refreshItem cleared, so later animation calls only set
		// startProgressWhenReady.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShare) {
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
		// The refresh item exists only here, so a spinner requested earlier through
		// startRefreshAnimation is started now that there is an item to attach it to.
		if (needRefreshAction) {
			refreshItem = (MenuItem) menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items that leave handled false fall through to the superclass; the two shuffle cases and the
	 * repeat cases without a playlist do so.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share: {
				// Text is chosen in order: the service's now-playing text plus the stream URI for
				// remote items, else the playlist's current item, else a "listening to" line with
				// the app name.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder counts as no title, so it is never shared as if it
					// were a song name.
					boolean hasTitle = (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)));
					if (hasTitle) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText = nowPlayingText + " ";
							}
							nowPlayingText = nowPlayingText + item2.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					nowPlayingText = formatNowPlaying(item2);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
						AppInfo.getAppName(this, accentIndex));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(i);
				handled = true;
			} break;
			
			// Stopping goes through startService with the service's stop action instead of a
			// direct call, the same path the stop button uses.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			} break;
			
			// Saves the list scroll position, then asks the PlaylistManager service to rebuild the
			// playlist; expandPlaylist also starts the spinner.
			case R.id.refresh: {
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			} break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
			} break;
			
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
			} break;
			
			// Repeat changes need a playlist; without one the item is not handled here and goes to
			// the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
			
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
			
			// Only shows a toast; the list is not scrolled.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
		}
		if (!handled) {
		    handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Formats an item as "title (artist, album, year)" plus a remote URI, then wraps it in the
	 * listening_to string; for example title "Song", artist "A", no album, year "1999" gives "Song
	 * (A, 1999)". Without a title the URI alone is used, and a null item yields listening_to with
	 * an empty value.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlaying = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				// Only the non-empty parts are joined, so the parentheses never hold an empty slot
				// or a leading comma.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) nowPlaying += ", " + album;
						if (hasYear) nowPlaying += ", " + year;
					} else {
						if (hasAlbum) { 
							nowPlaying += album;
							if (hasYear) nowPlaying += ", " + year;
						} else {
							if (hasYear) nowPlaying += year;
						}
					}
					nowPlaying += ")";
				}
				if (audioItem.isRemote()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlaying = audioItem.uri;
			} else {
				nowPlaying = "";
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the request so the asynchronous permission callbacks can finish it; if storage access
	 * is already granted, the sound is set at once and the pending pair cleared.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
			// With a rationale to show, the request is made only after the user taps OK, using the
			// stored pendingRequestCode so onRequestPermissionsResult can map it back to a sound
			// type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
							new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The same listener serves both buttons; anything but OK drops the pending
						// request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio27342.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
			} else {
				/* No explanation needed, we can request the permission. */
				ActivityCompat.requestPermissions(Radio27342.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
			// sets nothing but still clears the pending pair.
			switch (requestCode) {
				case 1: setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setSoundFromItem(position, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}
	
	/**
	 * Asks the PlaylistManager service to read the saved playlist JSON, passing the maximum
	 * accepted age; the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMillisecs) {
		Intent plIntent = new Intent("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.action.LOAD",
						null, this, Radio27342_PlaylistManager.class);
		final String FILENAME = "Radio27342_playlist.json";
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", FILENAME);
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
		startService(plIntent);
	}

    /**
     * The running info fetch, cancelled by the progress dialog and onDestroy, and reset to null by
     * each task callback.
     */
    Cancelable infoTask;
    
    /**
     * Contents of the track info dialog, filled by showTrackInfo or onGotRadioInfo, rendered by
     * onPrepareDialog(2) and carried through the saved bundle.
     */
    int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;		
	/**
	 * Item whose info is being fetched; it is saved as "GettingTrackInfo", and onCreate treats a
	 * restored one as a reason to load the playlist with a zero age limit.
	 */
	AudioItem trackInfoItem; 											

	/**
	 * Turns a stream status result into dialog text on the handler's thread: it drops progress
	 * dialog 3, fills the title and status fields, clears artist, album and year so their sections
	 * are hidden, and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem ai, final ShoutcastInfo radioResult) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override public void run() {
				removeDialog(3);
				String lineSeparator = System.getProperty("line.separator");

				// Compared by reference with ShoutcastInfo.empty(); a null result or that instance
				// leaves only the item title and no status block.
				if (radioResult != null && radioResult != ShoutcastInfo.empty()) {
					String radioTitle = radioResult.getSongTitle();
					if (radioTitle.length() > 0) {
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song.
						trackInfoTitle = ai.title + lineSeparator + lineSeparator + radioTitle;
					} else {
						trackInfoTitle = ai.title;
					}
					String statusText = radioResult.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
					// Five lines: online or offline, current and unique listeners, peak, maximum
					// and bitrate, joined by the platform line separator.
					trackInfoShoutcast = statusText + lineSeparator +
						getString(R.string.metadata_current_listeners,
									radioResult.currentListeners, radioResult.uniqueListeners) + lineSeparator +
						getString(R.string.metadata_peak_listeners,
									radioResult.peakListeners) + lineSeparator +
						getString(R.string.metadata_max_listeners,
									radioResult.maxListeners) + lineSeparator +
						getString(R.string.metadata_bitrate,
									radioResult.bitrate);
				} else {
					trackInfoTitle = ai.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = ai.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				hasNewBadHtml(ai.uri);

			}
			
		});
	}
    
	/**
	 * A swatch of -1 means none was found, so the control bar keeps its colour; the icon and text
	 * colours are still reapplied from the accent.
	 */
	@Override protected void onToolbarSwatchReady(int swatchColor, int theAccentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls); 
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(theAccentColor);

	}
	
	private int toolbarColor;
	
	/**
	 * Set when audioConnection connects and cleared in onDestroy; binding is asynchronous, so
	 * nearly every use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; when it is null the cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService cacheService;
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private CacheListenerHolder loader; 

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask; 
	
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;			
	private boolean cacheBound, serviceBound = false;	

	private final static String EVENT_NAME_BASE = "Radio";

	/**
	 * After the write-settings screen, a granted permission resumes the stored request through
	 * setSoundWithPermission, which next checks storage access; a refusal drops the request.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					setSoundWithPermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Routes the control-bar buttons: play, pause and stop always go to the service through
	 * intents, while previous and next act on the service only when it is already on this
	 * playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service is handed this playlist before the play intent, which carries
					// the playlist's current index or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startSvcIntent = new Intent(audioService.getPlayAction(), null,
									this, audioService.getClass());
					startSvcIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX",
									(playlist != null) ? playlist.getCurrentIndex() : 0);
					startSvcIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
					startService(startSvcIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// With the service on another playlist or unbound, only the local cursor moves and
				// the list is redrawn; nothing starts playing.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null,
								this, audioService.getClass());
					startService(intent);
				} else {
						if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null,
								this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; setPlaylistMode updates both playlists,
				// persists the choice and shows a toast.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// With no playlist the mode is taken as OFF, so a tap selects ONE_TRACK; taps
				// cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; 
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Builds the controls and list, restores the saved dialog and menu state, then sets up the
	 * playlist either synchronously from resources or through the PlaylistManager service,
	 * depending on whether it is expandable and whether that service is already loading.
	 */
	@Override public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);
    	setToolbarTitle(R.string.Radio27342_activity_title);

		// setInflatedId(View.NO_ID) lets the inflated controls keep the id from radio_controls; if
		// inflation returns null the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}
		// Buttons are looked up once and tolerated as missing, since the controls layout may omit
		// any of them.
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

		// The list needs a fixed-size recycler and a linear layout manager before
		// refreshPlaylistView attaches its adapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (accentIndex == -1) {
			accentIndex = AppInfo.getAccentColor(this);
		}

		boolean restoredShowingTrackInfo = false;
		boolean restoredGettingTrackInfo = false;
		// Restores what onSaveInstanceState wrote; a restored status text is pushed straight into
		// the title view.
		if (bundle != null) {
			restoredShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			restoredGettingTrackInfo = (trackInfoItem != null);
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		// A recreated activity never auto-starts a track on its own.
		pendingTrackStart = false;
		// When the manager is idle, expandability is recomputed from the track resources.
		if (!Radio27342_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio27342_track_types, R.array.Radio27342_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A restored info dialog or fetch passes an age limit of 0, otherwise one day, to
				// the load request.
				loadPlaylist((restoredShowingTrackInfo || restoredGettingTrackInfo)
									? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built in place from the four resource arrays,
				// keeping the current shuffle mode with repeat off, and shown immediately.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.name = "Radio27342/radio_playlist_214243_137436_27342";
				Playlist.PlaylistBuilder tracks = pb.withResources(this,
							R.array.Radio27342_track_files,
							R.array.Radio27342_track_titles,
							R.array.Radio27342_track_descriptions,
							R.array.Radio27342_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.className = getClass().getName();
				Playlist pl = tracks.build();
				playlist = pl;
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start, since a
			// restored bundle already holds them; a running expansion shows the spinner.
			if (bundle == null) {
				needRefreshAction =
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio27342_track_types, R.array.Radio27342_track_files);
			}
			if (Radio27342_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display rotation is stored in displayRotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to use the toolbar theme's text colour instead of a swatch
		// accent.
		applyToolbarTheme(-1);
    	
	}

	/**
	 * Managed dialogs: 2 shows track info and 3 is the progress dialog whose onPrepareDialog
	 * starts the fetch; other ids go to the superclass.
	 */
	@Override protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		switch(id) {
			case 2: { // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView because onPrepareDialog fills this same view every time
				// dialog 2 is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both dismiss paths clear showingTrackInfo so a later save does not
							// record the dialog as still open.
							@Override public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			} break;

			case 3: { // progress while the track info is fetched
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the running task and forgets the item; with no
				// task running it does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			} break;
			
			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * True while dialog 2 should be visible; saved and restored so onPrepareDialog refills the
	 * view after recreation.
	 */
	boolean showingTrackInfo; 
	/**
	 * URL of the last stream whose status page could not be parsed; hasNewBadHtml compares against
	 * it, and it is saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * For id 2 it copies the trackInfo fields into the view; for id 3 it starts the fetch that
	 * will later replace the spinner with dialog 2 or an error dialog.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {

					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each section has a heading, a divider line and a text view, all shown only
					// when its string is non-empty and otherwise hidden together; the album, year,
					// stream status and description sections below follow the same rule.
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has been laid out,
							// returning to the offset saved before recreation.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (trackInfoItem != null) {
				final AudioItem ai = trackInfoItem;

				// Live streams query the stream's status page; other items read tag data through
				// an asset or remote task.
				if (ai.type.isLive()) {
					
					// A URL already recorded as bad skips the network request and shows the dialog
					// with empty stream info.
					if (hasNewBadHtml(ai.uri)) {
						trackInfoItem = ai;
						// Task callbacks only clear infoTask and post to the handler, so every
						// dialog change runs on the main thread.
						ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {
							@Override public void onResult(final ShoutcastInfo metadataResult) {
								infoTask = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											showTrackInfo(ai, metadataResult);
										}
									});
								}
							}
							@Override public void onError(String html, int code) {
								// -2: the status page could not be read; -1 and -3: it was not the seven values.
								final String error = code == -2 ? "IO" : "HTML";
								infoTask = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											removeDialog(3);
											// The dismiss button reads Ignore once any bad URL has
											// been recorded, otherwise OK.
											String ignore = lastBadHtml != null ? getString(R.string.ignore) : getString(R.string.ok);
											if ("Timeout".equals(error)) {
												new AlertDialog.Builder(Radio27342.this)
														.setMessage(getString(R.string.timeout_error_on_host, Uri.parse(ai.uri).getHost()))
														.setNegativeButton(ignore, new DialogInterface.OnClickListener() {
									    					@Override public void onClick(DialogInterface dialog, int which) {
									    						removeDialog(3);
									    						trackInfoItem = null;
																showingTrackInfo = false;
									    					}
														})
														.setOnCancelListener(new DialogInterface.OnCancelListener() {
									    					@Override public void onCancel(DialogInterface dialog) {
									    						removeDialog(3);
									    						trackInfoItem = null;
																showingTrackInfo = false;
									    					}
									    				})
														.create().show();
											} else if ("HTML".equals(error)) {
												new AlertDialog.Builder(Radio27342.this)
														.setMessage(getString(R.string.html_error_on_host, Uri.parse(ai.uri).getHost()))
														.setNegativeButton(ignore, new DialogInterface.OnClickListener() {
									    					@Override public void onClick(DialogInterface dialog, int which) {
									    						removeDialog(3);
									    						if (lastBadHtml == null) {
																	lastBadHtml = ai.uri;
																}
									    						trackInfoItem = null;
																showingTrackInfo = false;
									    					}
									    				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									    					@Override public void onCancel(DialogInterface dialog) {
									    						removeDialog(3);
									    						if (lastBadHtml == null) {
																	lastBadHtml = ai.uri;
																}
									    						trackInfoItem = null;
																showingTrackInfo = false;
									    					}
									    				}).create().show();
											} else if ("IO".equals(error)) {
												new AlertDialog.Builder(Radio27342.this)
														.setMessage(getString(R.string.unable_to_get_track_info_on_host, Uri.parse(ai.uri).getHost()))
														.setNegativeButton(ignore, new DialogInterface.OnClickListener() {
									    					@Override public void onClick(DialogInterface dialog, int which) {
									    						removeDialog(3);			
									    						trackInfoItem = null;
																showingTrackInfo = false;
									    					}
													    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
									    					@Override public void onCancel(DialogInterface dialog) {
									    						removeDialog(3);			
									    						trackInfoItem = null;
																showingTrackInfo = false;
									    					}
									    				}).create().show();
											} else {
												removeDialog(3);
												trackInfoItem = null;
												showingTrackInfo = false;
												lastBadHtml = ai.uri;
											}
										}
										
									});
								}
							}
						};
						ShoutcastInfoTask task =
								new ShoutcastInfoTask(listener);
						infoTask = task;
						String uriRequest = ai.uri;
						task.execute(uriRequest);
					} else {
						showTrackInfo(ai, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = ai;
					TrackInfoCallback listener = new TrackInfoCallback() {

						// A null result is treated like a stream with no info; otherwise only the
						// tag text is passed on, with no artwork.
						@Override public void onTrackInfo(TrackInfo info) {
							if (info == null) onGotNoShoutcastInfo(ai.uri);
							else onGotRadioInfo(ai, info.title, info.artist, info.album, info.year, null, 0, 0, 0);
						}

						public void onGotShoutcastInfo(final ShoutcastInfo metadataResult) {
							infoTask = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										showTrackInfo(ai, metadataResult);
									}
								});
							}
						}

						// Without a description the user gets a "no info" message; with one the
						// dialog still opens showing just that description.
						public void onGotNoShoutcastInfo(String url) {
							infoTask = null;
							if (ai.description == null || ai.description.length() == 0) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											removeDialog(3);
											new AlertDialog.Builder(Radio27342.this)
													.setMessage(R.string.track_has_no_info).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														@Override public void onClick(DialogInterface dialog, int which) {
															removeDialog(3);
															trackInfoItem = null;
															showingTrackInfo = false;
														}
														
													})
													.setOnCancelListener(new DialogInterface.OnCancelListener
															() {
														@Override public void onCancel(DialogInterface dialog) {
															removeDialog(3);
															trackInfoItem = null;
															showingTrackInfo = false;
														}
														
													})
													.create().show();
										}
										
									});
								}
							} else {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											showTrackInfo(ai, ShoutcastInfo.empty());
										}
										
									});
								}
							}
						}

						public void onShoutcastInfoError(String url, String error) {
							infoTask = null;
							if (ai.description == null || ai.description.length() == 0) {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											removeDialog(3);
											new AlertDialog.Builder(Radio27342.this)
											.setTitle(
													getString(R.string.unable_to_get_track_status)).setMessage(
														getString(R.string.track_has_no_info))
														.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														@Override public void onClick(
																DialogInterface dialog,
																int which) {
															removeDialog(3);
															trackInfoItem = null;
															showingTrackInfo = false;
														}
													})
													.setOnCancelListener(new DialogInterface.OnCancelListener
															() {
														@Override public void onCancel(DialogInterface dialog) {
															removeDialog(3);
															trackInfoItem = null;
															showingTrackInfo = false;
														}
														
													})
															.create().show();
										}
										
									});
								}
							} else {
								if (handler != null) {
									handler.post(new Runnable() {
										@Override public void run() {
											showTrackInfo(ai, ShoutcastInfo.empty());
										}
										
									});
								}
							}
						}

						// Fills the dialog from tag data and opens it; exactly one of seven string
						// formats is chosen from which of artist, album and year are non-empty,
						// for example artist "A" and year "1999" with no album gives
						// track_info_artist_year.
						public void onGotRadioInfo(AudioItem audioItem,
									String title, String artist, String album,
									String year, byte[] artwork, int artwidth,
									int artheight, int itemType) {
							infoTask = null;
							trackInfoItem = null; 
							if (handler != null) handler.post(new Runnable() {
								@Override public void run() {
									removeDialog(3);

									String lineSeparator = System.getProperty("line.separator");

									// For assets an embedded title different from the item title
									// is appended after a blank line; remote items keep the item
									// title only.
									if (ai.isAsset()) {
										trackInfoTitle = ai.title;
										if (title != null && title.length() > 0) {
											if (!title.equals(ai.title)) {
												trackInfoTitle += lineSeparator + lineSeparator + title;
											}
										}
									} else {
											trackInfoTitle = ai.title;
									}
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									if (artist != null && artist.length() > 0) {
										if (album != null && album.length() > 0) {
											if (year != null && year.length() > 0) {
												trackInfoDescription = getString(R.string.track_info_artist_album_year, artist, album, year);
											} else {
												trackInfoDescription = getString(R.string.track_info_artist_album, artist, album);
											}
										} else {
											if (year != null && year.length() > 0) {
												trackInfoDescription = getString(R.string.track_info_artist_year, artist, year);
											} else {
												trackInfoDescription = getString(R.string.track_info_artist, artist);
											}
										}
									} else {
										if (album != null && album.length() > 0) {
											if (year != null && year.length() > 0) {
												trackInfoDescription = getString(R.string.track_info_album_year, album, year);
											} else {
												trackInfoDescription = getString(R.string.track_info_album, album);
											}
										} else {
											if (year != null && year.length() > 0) {
												trackInfoDescription = getString(R.string.track_info_year, year);
											} else {
												trackInfoDescription = "";
											}
										}
									}
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
						}
					};
					// Assets are opened relative to the playlist folder when it is non-empty, for
					// example folder "music" and uri "a.mp3" open "music/a.mp3".
					if (ai.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						infoTask = assetInfoTask;
						try {
							String source = ai.uri;
							String assetFolderName = playlist != null ? playlist.folder : null;
							if (assetFolderName == null || "".equals(assetFolderName)) {
								assetFolderName = null;
							}
							if (assetFolderName != null) {
								source = assetFolderName + "/" + source;
							}
							AssetFileDescriptor afd = getAssets().openFd(source);
							assetInfoTask.execute(afd);
						} catch (IOException ioe) { 
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null; 
							if (handler != null) {
								handler.post(new Runnable() {
									@Override public void run() {
										removeDialog(3);
										new AlertDialog.Builder(Radio27342.this)
												.setTitle(
														getString(R.string.unable_to_get_track_status)).setMessage(
														getString(
																R.string.no_track_info, ai.title))
																.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
															@Override public void onClick(DialogInterface dialog, int which) {
																
															}
														}).create().show();
									}

								});
							}
						}
					} else {
						RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
						infoTask = remoteTrackInfoTask;
						String uriRequest = ai.uri;
						remoteTrackInfoTask.execute(uriRequest);
					}
				}
			} else {
				if (handler != null) handler.post(new Runnable() {
					@Override public void run() {
						removeDialog(3);
						new AlertDialog.Builder(Radio27342.this)
						.setTitle(
								getString(R.string.unable_to_get_track_status)).setMessage(
									getString(R.string.no_track))
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override public void onClick(
											DialogInterface dialog,
											int which) {
										showingTrackInfo = false;
									}
								})
								.create().show();
					}

				});
			}
		} 
	}
	
	/**
	 * Cancels any running info fetch and drops the service reference; unbinding and receiver
	 * removal happen earlier, in onStop.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override protected void onPause() {
		super.onPause();
		// Stores the list scroll position and the playlist's state and index before the screen
		// leaves the foreground.
		savePreferences();
		retainingConfig = false;
	}

	private int displayRotation = -1;

	/**
	 * Builds "radio_event" from the base name.
	 */
	private static String getEventName() {
		return (EVENT_NAME_BASE.toLowerCase() + "_event");
	}

	/**
	 * Each entry's group id selects the action, and its item id carries the list position;
	 * onContextItemSelected reads both back. The ringtone entry also requires hasTelephony().
	 */
	@Override public void onCreateTrackMenu(ContextMenu menu, int position) {
		// An invalid position adds nothing, not even a header; a missing item still gets the
		// generic header and the sound and share entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {

				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the list position and the group id the action; an id of -1 and unknown
	 * groups are passed to the superclass.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: { // ringtone
					if (ringtoneEnabled) {
						// Write-settings access is checked first; setSoundWithPermission then
						// handles storage permission before the sound is set.
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1,
										position);
						}
					}
				} break;
				
				case 2: { // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2,
										position);
						} else {
							requestWriteSettingsPermission(2,
										position);
						}
					}
				} break;
				
				case 3: { // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3,
										position);
						} else {
							requestWriteSettingsPermission(3,
										position);
						}
					}
				} break;
				
				// Builds the same text as formatNowPlaying for the chosen row and opens the system
				// share sheet; a missing playlist or item only shows a toast.
				case 4: { // share
					Intent shareIntent = null;
					int shareItemIndex = position;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(shareItemIndex);
							if (audioItem != null) {
								String nowPlaying = formatNowPlaying(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentIndex));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
				} break;

				// Marks the item and shows dialog 3; its onPrepareDialog starts the actual lookup.
				case 6: { // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLive();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}; break;

				// Downloadable non-live items are cached either through the bound service or, when
				// unbound, by starting AudioCacheService with a download intent; the autoplay flag
				// is true here and false for cache-only.
				case 11: { // cache and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI",
											audioItem.uri);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY",
											true);
								startService(svcIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				} break;

				case 12: { // cache only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI",
											audioItem.uri);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY",
											false);
								startService(svcIntent);
							}
						}
					}
				} break;

				// Cancelling needs the bound cache service; no fallback intent is sent.
				case 13: { // cancel caching
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				} break;

				case 19: { // delete cached file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI",
											audioItem.uri);
								startService(svcIntent);
							}
						}
					}
				} break;

				// Groups 14 and 15 both play the selected row.
				case 14: { // play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				} break;

				case 15: { // play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				} break;

				// Pause and stop act only when the row is the current track of the playlist the
				// service is on; other rows are ignored.
				case 16: { // pause
					boolean isCurrent = false;
					if (audioService != null && playlist != null) {
						isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					}
					if (isCurrent) {
						audioService.playerType = 3; 
						audioService.setAutoPlay(false); 
						Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
						startService(intent);
					}
				} break;

				case 17: { // stop
					boolean isCurrent = false;
					if (audioService != null && playlist != null) {
						isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					}
					if (isCurrent) {
						audioService.playerType = 3; 
						audioService.setAutoPlay(false); 
						Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
						startService(intent);
					}
				} break;

				// For the current track the service is reset and its cache progress zeroed; for
				// any other row only the progress is zeroed when the cache service is bound.
				case 18: { // abort
					boolean isCurrent = false;
					if (audioService != null && playlist != null) {
						isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 3; 
							audioService.setAutoPlay(false); 
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(position), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
				} break;

				default: {
				    return super.onContextItemSelected(item);
				}
			}

			handled = true;

		} else {
		    handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Background pass that reconciles cache records with the playlist: it clears completed flags
	 * whose files are missing, starts queued downloads when auto-download is on, and keeps playing
	 * or streaming states only on the track the service holds; it returns whether anything changed
	 * so onPostExecute knows to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio27342 radio;
		@Override protected Object doInBackground(Object[] params) {
			boolean result = false;
			if (radio.playlist != null && radio.cacheService != null) {
				// clean is true only when caching is enabled, and only then can a completed record
				// stay completed.
				boolean clean = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.autoDownload();
				boolean isCurrent;
				if (radio.audioService != null) {
					boolean isPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem current = isPlayingPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int n = radio.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) break;
						AudioItem testItem = radio.playlist.getItem(i);
						if (testItem != null) {
							String testUri = testItem.uri;
							isCurrent = testItem.isSameAs(current);
							if (radio.cacheService.contains(testUri)) { 
								CacheItem testCacheItem = radio.cacheService.getItem(testUri);
								if (testCacheItem.completed) { 
									// Example: a completed record keeps its flag only when caching
									// is on and the file exists; a missing file or caching off
									// marks it incomplete and forces a redraw.
									boolean target = !(clean
												&& radio.cachedFileExists(testUri));
									if (target) {
										radio.cacheService.setCompleted(testUri,
													false); 
										result = true;
									}
								}
								CacheItem.CacheState cacheState = testCacheItem.state;
								if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (testItem.isDownloadable() && !testItem.type.isLive()) {
										radio.cacheService.download(testItem.uri,
													false, false); 
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Playing or streaming states on any item other than the
									// service's current one are reset to STOPPED.
									if (!isPlayingPlaylist || !isCurrent) {
										radio.cacheService.setState(testUri,
													CacheItem.CacheState.STOPPED); 
										result = true;
									}
								}
							} 
							// The current item's state is set from the live service, as streaming,
							// playing or paused.
							if (isPlayingPlaylist && isCurrent) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setState(testUri,
													CacheItem.CacheState.STREAMING);
									} else {
										radio.cacheService.setState(testUri,
													CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (radio.audioService.isPaused()) {
									radio.cacheService.setState(testUri,
												CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					int n = radio.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) break;
						AudioItem testItem = radio.playlist.getItem(i);
						if (testItem != null) {
							String testUri = testItem.uri;
							if (radio.cacheService.contains(testUri)) { 
								CacheItem testCacheItem = radio.cacheService.getItem(testUri);
								if (testCacheItem.completed) {
									boolean target = !(clean
												&& radio.cachedFileExists(testUri));
									if (target) {
										radio.cacheService.setCompleted(testUri, false); 
										result = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(result);
		}
		@Override protected void onCancelled() {
		}
		/**
		 * A cancelled task or an unchanged cache leaves the list as it is.
		 */
		@Override protected void onPostExecute(Object data) {
			boolean refreshAdapter = ((Boolean)data).booleanValue();
			if (!isCancelled() && refreshAdapter) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	/**
	 * False when the cache service is unbound or the URI is null or empty; otherwise checks the
	 * file at the path the cache service reports.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
					&& new File(cacheService.getPath(uri)).exists();
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio27342_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

    @Override protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override protected void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * The scroll offset of an open info dialog is read from the live view here, so it survives
	 * rotation.
	 */
	@Override public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * For expandable playlists: an EXPANDED status triggers a fresh expansion, a SAVED status
	 * reloads the file with a one-day limit, and any other status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus stat = Radio27342_PlaylistManager.getStatus(this);
			if (stat == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (stat == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Releases what onStart acquired: it saves the playlist unless the manager is busy, cancels
	 * the cache task, unbinds, unregisters the three receivers and stops the blinker and spinner.
	 */
	@Override protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio27342_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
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
		// Cached title and seek bar views are dropped so they are looked up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		if (blinker != null) blinker.stop();
		stopRefreshAnimation();
	}

	@Override protected void onUserLeaveHint() {
	}
	
	/**
	 * Reads the play mode, binds the audio service once, registers the service, ringtone and
	 * playlist receivers, and refreshes the controls from whatever service state is already known.
	 */
	@Override protected void onStart() { 
		super.onStart(); 

		playerMode = PodcastPreferences.getPlayMode(this);

		// Binding carries the START action and the player type extra; the connection itself
		// arrives later in audioConnection.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent svcIntent = new Intent("com.mivorio.dev137436.app214243.audio.action.START",
						null, this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
			bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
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
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// This usually returns at once, because the service is not bound yet; audioConnection
		// calls it again on connect.
		updatePlaybackUi();
	}

	/* Refreshes the title, the elapsed time and the play/pause buttons from the service. */
	private void updatePlaybackUi() {
		// Runs only while the service is on this playlist; the title is written only when
		// trackTitleView is null, which playTrack and onStop arrange.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				// Schedules progressUpdater after one second, which then keeps rescheduling itself
				// while the service plays.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * On connect it takes the service from the binder, refreshes the controls, starts the blinker
	 * if playback is paused, and reconciles playlists before running any pending track start.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get(); 
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) blinker.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					// If the service already has this playlist, its instance is adopted and handed
					// to the adapter so index changes made by the service show in the list; a
					// service with no playlist or an empty one receives ours.
					if (svcPlaylist != null && svcPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(svcPlaylist)) {
							playlist = svcPlaylist;
							audioService.playerType = 3; 
							audioService.setAutoPlay(false); 
							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(svcPlaylist);
						}
					} else { 
						audioService.setPlaylist(playlist);
						audioService.playerType = 3; 
						audioService.setAutoPlay(false); 
					}
					if (pendingTrackStart) {
						playTrack(0);
						pendingTrackStart = false;
					}
				}
			}
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect it keeps the cache service and hands it this screen's cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get(); 
			cacheBound = true;
			cacheService.queueFile("Radio27342_cache.dat");
		}
		@Override public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loader = null;
		}
	};
	
	/**
	 * Moves the cursor, then starts the row only when the adapter has an item there and the
	 * service is set; the play intent also serves to bind when no connection exists yet.
	 */
	private void playTrack(int position) {

		if (playlist != null) playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null
							? (AudioItem)adapter.getItem(position)
							: null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3; 
			audioService.setAutoPlay(false); 
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes updatePlaybackUi write the new title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);  break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist and a valid item exist, the
	 * item is not a live stream, and the device has telephony when a ringtone is asked for; only
	 * then does it start SetRingtoneService with the item, folder and type.
	 */
	private void setSoundFromItem(final int position, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? (AudioItem)playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
				DialogInterface.OnClickListener clickListener,
				DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	
	/**
	 * Uses the position saved before the system dialog appeared, then clears the pending pair on
	 * every path, including request codes this class does not own.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
				String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			
			case 2: {
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			
			case 3: {
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode  = -1;
		pendingPosition  = -1;
	}

	/**
	 * Shows the system write-settings screen for this package with request code 50;
	 * onActivityResult resumes or drops the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
			}, new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
			});
	}
	
	/**
	 * Looks the view up lazily and silently skips when the layout has no time view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current); 
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Reposts itself every second while the service is playing, updating the seek bar when
	 * present, else only the time text; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
   		@Override public void run() {
   			if (audioService != null) {
				
   				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
   			}
   		}
   	 };
   	 
   	/**
   	 * Each run flips the time view's visibility, making the paused time blink; it is started on
   	 * Paused and stopped with the view made visible on Preparing, Playing and Stopped.
   	 */
   	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override public void run() {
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
	 * Every broadcast is ignored unless the service is on this playlist, so another screen's
	 * playback leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
		@Override public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
					// The state extra must hold an exact PlaybackState constant name, because
					// valueOf throws for any other value.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					
					switch (state) {
						case Preparing: { 
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
						} break;
						case Playing: {
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						} break;
						case Paused: {
							updatePlayPauseButtons(false);

							if (blinker != null) blinker.start();

						} break;
						// Stopped resets the seek bar and time, hides pause and blanks the title
						// unless it already shows the no_track placeholder.
						case Stopped: {
							if (seekBar == null) {
	   							seekBar = (SeekBar) findViewById(R.id.seekbar);
	   						}
	   						if (seekBar != null) {
	   							seekBar.setProgress(0);
	   						}
	   						setTimeText("0:00");
	   						updatePlayPauseButtons(false);
							
							if (blinker != null && timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						} break;
						default: break;
				}
				// After any state change the list is redrawn so row icons follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
	   					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
	   					seekBar.setProgress(seekPosition);
	   					setTimeText(TimeFormatter.format(seekPosition));
	   				} else {
	   					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
	   					setTimeText(TimeFormatter.format(seekPosition));
	   				}
				} else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String songText = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
					if (songText == null || songText.length() == 0) {
						songText = getString(R.string.no_track);
					} else if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							songText = "";
						}
					}
					setTrackTitle(songText);
				} else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver{
		public AudioCacheServiceReceiver() {
		}
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playback is on and the service is
	 * on this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play); 
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE); 
			} else {
				playButton.setVisibility(View.VISIBLE); 
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause); 
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE); 
			} else {
				pauseButton.setVisibility(View.GONE); 
			}
		}
	}

	/**
	 * False for a null URL and for the one recorded in lastBadHtml; true for any other URL.
	 */
	private boolean hasNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Compares by Playlist.isSamePlaylist, not by reference.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * statusText is updated even when the layout has no title view, so the text still reaches the
	 * saved bundle.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title); 
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Updates both the local and the service playlist, persists the mode name under
	 * PLAYLIST_MODE_KEY in a shared preferences file, and toasts when a message is given; menu
	 * changes pass null and show no toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
				String notification) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null; 
		if (svcPlaylist != null) svcPlaylist.shuffleMode = shuffleMode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) showToast(notification);
	}

	/**
	 * Same pattern as setPlaylistMode: the service, the local playlist, then the REPEAT_MODE_KEY
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
				String notification) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", MODE_PRIVATE);		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) showToast(notification);
	}

	/**
	 * One Toast is reused so repeated taps replace its text instead of queueing new toasts.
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
	
	/**
	 * Only API 23 and later gate writing system settings; older versions always report true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = android.provider.Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * -1 takes the text colour from the toolbar theme when that attribute resolves; the accent is
	 * derived from the same theme, and the colour is applied to the play, pause and stop icons and
	 * both text views.
	 */
	private void applyToolbarTheme(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			themeColor = accentColor;
		}
		themeAccentColor = themeColor;
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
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
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}
	
	final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	final static String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * A missing TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Without a menu item the request is deferred through startProgressWhenReady until
	 * onCreateOptionsMenu runs.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	@Override protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Publishes a fresh playlist with shuffle from getPlaylistMode and repeat off through
	 * setCurrentPlaylist, passes the four resource array ids, asks for a save after expanding and
	 * starts the spinner; PLAYLIST_EXPANDED or ERROR_EXPANDING stops it again.
	 */
	private void expandPlaylist() {
		Intent plIntent = new Intent("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.action.EXPAND",
						null, getApplicationContext(), Radio27342_PlaylistManager.class);
		final String FS_DIRECTORY = "Radio27342/radio_playlist_214243_137436_27342";
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.name = FS_DIRECTORY;
		pb.source = Playlist.PlaylistSource.AUTOMATIC;
		pb.shuffleMode = getPlaylistMode();
		pb.repeatMode = Playlist.RepeatMode.OFF;
		pb.className = getClass().getName();
		Radio27342_PlaylistManager.setCurrentPlaylist(pb.build());
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27342_track_files);
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27342_track_titles);
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27342_track_descriptions);
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27342_track_types);
		final String FILENAME = "Radio27342_playlist.json";
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", FILENAME);
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plIntent);

		startRefreshAnimation();
	}
	
	/**
	 * Shuffle mode is taken from the local playlist, else the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) { 
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, restores the saved "listIndex"
	 * scroll position, and runs a pending start when the service is stopped or paused on another
	 * playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) { 
    			recyclerView.setAdapter(new AudioListAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio27342));
			} else {
				AudioListAdapter audioAdapter = (AudioListAdapter)adapter;
				if (audioAdapter != null) {
					audioAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);		
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (pendingTrackStart && playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
				pendingTrackStart = false;
			}
		}
	}
	
	/**
	 * The playlist is handed over through the static setCurrentPlaylist before the service starts,
	 * so the service reads it from there rather than from the intent.
	 */
	private void savePlaylist() { 
		Intent plIntent = new Intent("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.action.SAVE",
						null, this, Radio27342_PlaylistManager.class);
		final String FILENAME = "Radio27342_playlist.json";
		plIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", FILENAME);
		Radio27342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(plIntent);
	}

	/**
	 * The first fully visible row is saved as "listIndex", with 0 when none is fully visible; the
	 * playlist's state name and current index are saved too when a playlist exists.
	 */
	private void savePreferences() {
		int first = 0;
		if (layoutManager != null) {
			first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) first = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);		
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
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
	 * Negative positions are ignored.
	 */
	@Override public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/* Hands a newly loaded playlist to the service, keeping the track the service is on. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// At both call sites playlist already points to newPlaylist, so this compares the
				// service's playlist with the new one.
				if (!svcPlaylist.isEqualTo(playlist)) {
					// A service on a different playlist is left untouched; the method returns
					// without handing anything over.
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) index = newPlaylist.indexOf(audioItem.uri);
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state before being handed over.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reacts to PlaylistManager results: a loaded or expanded playlist replaces the current one, a
	 * missing file triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{

		public PlaylistManagerReceiver() {
		}

		@Override public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or is already on this one.
				boolean isPlaying = (audioService != null
						&& ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Repeat and shuffle modes are carried over from the old playlist onto the loaded
				// one.
				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				Playlist addPlaylist = Radio27342_PlaylistManager.getCurrentPlaylist();

				if (addPlaylist != null) {
					playlist = addPlaylist; 

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// A loaded playlist is written back at once; the expanded branch below does
					// not call savePlaylist.
					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null
							&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();
				Playlist addPlaylist = Radio27342_PlaylistManager.getCurrentPlaylist();

				if (addPlaylist != null) {
					playlist = addPlaylist; 

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app214243.Radio27342.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect here.
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
}
