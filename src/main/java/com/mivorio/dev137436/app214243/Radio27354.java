/*
 * Shows a playlist built from resource arrays in a RecyclerView and drives playback through a
 * bound AudioService, which it commands with start-service intents and hears from through
 * broadcast receivers for state, position, now-playing text and errors. The playlist field is the
 * shared model. onCreate builds it from the arrays, or Radio27354_PlaylistManager loads or expands
 * it and its broadcasts replace the field. The field is then handed to the service, so
 * isPlayingPlaylist can tell whether a service event concerns this screen. onStart binds the
 * service and registers the receivers, and onStop undoes both, saves expandable playlists and
 * drops cached views. A track's context menu leads to track-info dialogs, ringtone setting behind
 * permission steps, sharing and cache actions.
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
 * The activity is the click listener for the play, pause and stop buttons and also the adapter's
 * track click and track menu listener; updateList passes this instance to AudioListAdapter for
 * those roles.
 */
public class Radio27354 extends MivorioActivity implements
	View.OnClickListener, AudioListAdapter.OnTrackClickListener,
	AudioListAdapter.OnTrackMenuListener
{
	/**
	 * Registered in onStart and unregistered in onStop. Every action is ignored unless
	 * isPlayingPlaylist holds, so events about a playlist other than this screen's leave the
	 * controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
					intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant, and NullPointerException when the STATE extra is
					// absent.
					AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
					switch (ps)
					{
						// On Playing, updatePlaybackState refreshes the time and starts the
						// progress polling. The blink timer is stopped and the time forced
						// visible, because a pause may have left it hidden mid-blink.
						case Playing:
							updatePlaybackState();
							updatePlayButtons(true);
							if (blinkTimer != null && timeView != null)
							{
								blinkTimer.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							break;

						// A paused player is shown by a blinking time display; blinkTimer toggles
						// its visibility on each tick until Playing, Preparing or Stopped stops
						// it.
						case Paused:
							updatePlayButtons(false);
							if (blinkTimer != null)
								blinkTimer.start();
							break;

						// A new track is being prepared: the title comes from the service and the
						// seek bar and time restart at zero before any POSITION_CHANGED arrives.
						case Preparing:
						{
							if (audioService != null)
								setTitleText(audioService.getNowPlayingText());
							updatePlayButtons(true);
							if (blinkTimer != null && timeView != null)
							{
								blinkTimer.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						}

						// seekBar may have been cleared by onStop, so it is looked up again here
						// before being reset.
						case Stopped:
						{
							if (seekBar == null)
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updatePlayButtons(false);
							if (blinkTimer != null && timeView != null)
							{
								blinkTimer.stop();
								timeView.setVisibility(View.VISIBLE);
							}
							// statusText holds the last text given to setTitleText. The title is
							// blanked on stop unless it already shows the no_track message, which
							// is left in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTitleText("");
							break;
						}

						default:
							break;
					}

					// The whole list is redrawn after each state change so that row indicators
					// follow the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The SEEK_POSITION extra, 0 when missing, feeds both the seek bar and the
						// formatted time; when there is no seek bar only the time text is updated.
						int p = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						seekBar.setProgress(p);
						setTimeText(TimeFormatter.format(p));
					}
					else
					{
						int p = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(p));
					}
				}
				else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");
					// Missing or empty text becomes the no_track message. Real text is blanked
					// while the service is stopped and the title is not showing no_track, which
					// matches what the Stopped branch leaves on screen.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					setTitleText(text);
				}
				else if ("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action))
				{
					// An error message replaces the title; a broadcast without one leaves the
					// title as it was.
					String msg = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");
					if (msg != null)
						setTitleText(msg);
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
	/**
	 * Receives the replies to the LOAD, EXPAND and SAVE intents sent by loadPlaylist,
	 * expandPlaylist and savePlaylist. The new list itself is read from the manager's static
	 * getPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service has no playlist yet or already holds this one
				boolean samePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));
				// A loaded playlist keeps the old list's repeat mode and takes the shuffle mode
				// from getPlaylistMode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// A null result from the manager leaves the current playlist, list and service
				// untouched.
				Playlist p = Radio27354_PlaylistManager.getPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before updateList, so the list is drawn with the
					// current index and playback state copied from the service.
					syncServicePlaylist(playlist);
					updateList();
					// Only the LOADED path writes the list back; the EXPANDED path does not,
					// because expandPlaylist already asks the manager to save after expanding.
					savePlaylist();
					// syncServicePlaylist can return without handing the list over when the
					// service holds a different playlist; this step hands it over whenever the
					// service had none or had the old version of this one.
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackState();
					// Restarts the blink so that, after a reload, a player paused on this playlist
					// still shows the blinking time.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved copy could be loaded, the list is rebuilt from the resource arrays
				// and expanded by the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// the service has no playlist yet or already holds this one
				boolean samePlaylist = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist p = Radio27354_PlaylistManager.getPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateList();
					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner shown by expandPlaylist is removed once expansion finishes,
				// and also on ERROR_EXPANDING below.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// valueOf throws IllegalArgumentException if the STATUS extra names no
					// PlaylistStatus constant.
					PlaylistStatus ps = PlaylistStatus.valueOf(s);
					switch (ps)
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
	 * Hands p to the service after copying over the service's current position and playback state.
	 * With no service playlist, p goes across as it is. A list equal to the field only gets the
	 * state copied. The same playlist in another version has its current track looked up. A
	 * different playlist makes the method return without handing p over.
	 */
	private void syncServicePlaylist(Playlist p)
	{
		if (audioService != null && p != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.prepare();
				// Both callers pass the field itself, so p and playlist are the same object in
				// this comparison.
				if (!current.isEqualTo(playlist))
				{
					if (!current.isSamePlaylist(p))
						return;
					// The service's own index is kept if it still points at the item the service
					// is playing. Otherwise that item is found in p, first by item and then by
					// uri. For example, if the service's index is 4 but its current item now sits
					// at position 2 of the reloaded list, index becomes 2.
					int index = current.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							index = p.indexOf(track);
							if (index == -1)
								index = p.indexOf(track.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, from a missing track or no current item, leaves p's current
					// index as it was.
					if (p.isValidIndex(index))
						p.setCurrentIndex(index);
				}
				// The state is copied even when the lists are equal, so savePreferences later
				// stores the service's real playback state.
				p.playbackState = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.playerType = 3;
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	/**
	 * Reconciles cache entries with files on disk and with the live player on a background thread.
	 * It returns whether any entry changed, and onPostExecute redraws the list only then. All data
	 * is reached through the activity field, which has to reference the owning activity before
	 * execute runs.
	 */
	final class CacheStateTask extends AsyncTask<Object,Object,Object>
	{
		Radio27354 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			boolean doDelete = false;
			boolean doAutoDownload = false;
			boolean samePlaylist = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				doDelete = CacheSettings.isCacheEnabled();
				doAutoDownload = CacheSettings.autoDownload();
				if (activity.audioService != null)
				{
					samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem track = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					// isCancelled is tested before each item, so the cancel(true) issued in onStop
					// ends the scan between items.
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isSameTrack = item.isSameAs(track);
							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A completed entry with caching enabled loses its completed flag
								// only when its file at getPath(url) is gone; with caching
								// disabled every completed entry loses the flag.
								if (cacheItem.completed)
								{
									if (doDelete)
									{
										boolean exists = (activity.cacheService != null) && (url != null) && (url.length() > 0) && new File(activity.cacheService.getPath(url)).exists();
										if (!exists)
										{
											activity.cacheService.setCompleted(url, false);
											changed = true;
										}
									}
									else
									{
										activity.cacheService.setCompleted(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries for downloadable, non-live
								// items start downloading with the same arguments as the download
								// menu action, group 12.
								if (doAutoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLive())
										activity.cacheService.download(item.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									if (!samePlaylist || !isSameTrack)
									{
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// to match the service; a stopped service leaves the entry as the
							// steps above set it.
							if (samePlaylist && isSameTrack)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.completed)
								{
									if (doDelete)
									{
										boolean exists = (activity.cacheService != null) && (url != null) && (url.length() > 0) && new File(activity.cacheService.getPath(url)).exists();
										if (!exists)
										{
											activity.cacheService.setCompleted(url, false);
											changed = true;
										}
									}
									else
									{
										activity.cacheService.setCompleted(url, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The boxed result is unboxed here; a cancelled task never redraws.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds share text as title, then the artist, album and year that are present in parentheses,
	 * then the uri for remote items, all wrapped in the listening_to string. For example, title
	 * "Jazz" with album "Live", year "1999" and no artist gives "Jazz (Live, 1999)". An item
	 * without a title uses its uri, and a null item gives an empty title.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					title = item.uri;
				}
				else
				{
					title = "";
				}
			}
		}
		return getString(R.string.listening_to, title);
	}
	/**
	 * type is the menu code: 1 ringtone, 2 notification, 3 alarm. The type and index are stored
	 * first so that the permission callbacks can finish the job later. They are cleared at once
	 * when storage permission is already granted and the ringtone is set immediately.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			switch (type)
			{
				case 1:
					setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored menu code serves as the request code, so
								// onRequestPermissionsResult can tell from cases 1 to 3 which
								// sound type was requested.
								ActivityCompat.requestPermissions(Radio27354.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Without a rationale to show, permission is requested at once, again with the
				// menu code 1 to 3 as request code.
				ActivityCompat.requestPermissions(Radio27354.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}
	/**
	 * Asks the manager to load the saved file "Radio27354_playlist.json" if it is not older than
	 * maxAge milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.action.LOAD", null, this, Radio27354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27354" + "_" + PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Set from the Shoutcast lookup's onError callback, and saved and restored with the instance
	 * state under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Finishes a Shoutcast lookup: the running task and pending item are cleared, then on the
	 * handler's thread the progress dialog 3 is removed and the info dialog 2 is filled and shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String lineSep = System.getProperty("line.separator");
					// A null result and the ShoutcastInfo.empty() instance, compared by reference,
					// both show only the item's title and no server section.
					if (info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = (item.title);
						trackInfoShoutcast = "";
					}
					else
					{
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = (item.title + lineSep + lineSep + info.getSongTitle());
						else
							trackInfoTitle = (item.title);
						// The server section lists online status, current and unique listeners,
						// peak listeners, maximum listeners and bitrate, one per line, joined with
						// the system line separator.
						trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = ("");
					trackInfoAlbum = ("");
					trackInfoYear = ("");
					trackInfoDescription = (item.description);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * True for a non-null string that differs from lastBadHtml; null always gives false.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}
	/**
	 * The running track-info lookup; cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	Cancelable trackInfoTask;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it to start the lookup, and it
	 * is saved with the instance state so onCreate knows a lookup was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * The trackInfo strings and scroll offset hold dialog 2's content; they are saved and restored
	 * with the instance state so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * True while dialog 2 should show; onPrepareDialog fills the dialog only when it is set, and
	 * the OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * Stays -1 until onCreate reads AppInfo.getAccentColor; it is passed to AppInfo.getAppName for
	 * the share fallback text.
	 */
	int themeIndex = -1;
	/**
	 * Stores the menu code and index, then offers the system screen that grants write-settings
	 * access to this package. The result arrives in onActivityResult under
	 * WRITE_SETTINGS_PERMISSION_REQUEST_CODE; declining or cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	/**
	 * Set when showRefreshAction is called before the refresh menu item exists;
	 * onCreateOptionsMenu then starts the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Decides whether onRestart reloads or re-expands the list and whether onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	public static final String PLAYLIST_FILENAME = "playlist.json";
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before Android M no write-settings grant exists, so it counts as granted.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	/**
	 * Stores the first fully visible row, or 0 when none is, which updateList scrolls back to.
	 * With a playlist it also stores the playback state name and current index. commit writes
	 * synchronously.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PLAYLIST_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(PLAYLIST_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Gives the manager an empty, named playlist through its static setter, plus the resource ids
	 * of the file, title, description and type arrays to fill it from. The manager expands it,
	 * saves it as "Radio27354_playlist.json" and broadcasts PLAYLIST_EXPANDED or ERROR. The
	 * spinner shows until then. The OFF repeat mode set here is replaced by the receiver with the
	 * previous list's mode.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Radio27354_PlaylistManager.class);
		String playlistId = "Radio27354/radio_playlist_214243_137436_27354";
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = playlistId;
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.className = getClass().getName();
		Playlist p = playlistBuilder.build();
		Radio27354_PlaylistManager.setPlaylist(p);
		String prefix = "Radio27354" + "_";
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27354_track_files);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27354_track_titles);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27354_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27354_track_types);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", prefix + PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * The adapter is created on the first call and then only given the new playlist. The scroll
	 * position saved by savePreferences is restored.
	 */
	private void updateList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio27354));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt(PLAYLIST_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if (autoPlayPending && playlist != null && audioService != null)
			{
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending auto-play starts track 0 only if the service is stopped, or paused on
				// another playlist; either way the request is consumed.
				if ((audioService.isStopped()) || (audioService.isPaused() && !isSame))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}
	@Override
	public void onTrackClick(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	/**
	 * Marks the track as current, hands the playlist to the service and sends the play action with
	 * the index. No adapter or no item at that index means nothing is played.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing titleView makes the next updatePlaybackState rewrite the title, because
				// that method only sets it while titleView is null.
				titleView = null;
				// When not yet bound, the same intent is used to bind; the connection callback
				// then refreshes the state.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackState();
				}
			}
		}
	}
	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share) and its item id carries the track index; onContextItemSelected decodes both.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hasTelephony is true when the device reports a phone type or has no
			// TelephonyManager, so the ringtone entry appears only then.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The button views are looked up lazily and cached.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The pause button shows only while playing this screen's playlist and the play button
	 * otherwise; the stop button is not touched.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean playScreenVisible = (isPlaying && isPlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			if (playScreenVisible)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (playScreenVisible)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}
	/**
	 * Acts only when the service plays this playlist. A position of -1 shows "0:00". While
	 * playing, progressUpdater is scheduled one second later and then keeps itself going.
	 */
	private void updatePlaybackState()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
					setTitleText(audioService.getNowPlayingText());
				int p = audioService.getPosition();
				if (p != -1)
					setTimeText(TimeFormatter.format(p));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
					if (timeView != null)
						timeView.postDelayed(progressUpdater, 1000);
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	/**
	 * The shared model. It is built in onCreate, replaced by PlaylistManagerReceiver, and swapped
	 * for the service's own instance when the service connects with the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Hands the current list to the manager through its static setter and asks it to save the list
	 * as "Radio27354_playlist.json"; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.action.SAVE", null, this, Radio27354_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27354" + "_" + PLAYLIST_FILENAME);
		Radio27354_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Consumed by updateList or the service connection, whichever finds both playlist and service
	 * present.
	 */
	private boolean autoPlayPending;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheListenerHolder controller;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested so that onStart does not bind twice; onStop clears it after
	 * unbinding.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * False when either the service or the playlist is missing.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * Puts an indeterminate progress view on the refresh item; if the menu is not built yet, the
	 * flag defers this to onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	/**
	 * Also clears the deferred flag, so a later onCreateOptionsMenu does not restart a spinner
	 * that was already dismissed.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * The playlist's mode is used, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	/**
	 * Applies the mode to the local list and to the service's list, which may be the same object.
	 * It stores the mode name under PLAYLIST_MODE in the shared preferences file, and shows msg as
	 * a toast when it is not empty; the menu handlers pass null to stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
			p.shuffleMode = shuffleMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String mode = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", mode);
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	/**
	 * The service gets the mode through its own setter, and the local list is updated as well. The
	 * mode is stored under REPEAT_MODE and msg is toasted when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				String mode = repeatMode.name();
				editor.putString("REPEAT_MODE", mode);
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}
	private int themeColor = ~0x20000000;
	private int themeTint = ~0x20000000;

	@Override
	protected boolean isToolbarEnabled() { return true; }
	private static boolean defaultEnabled = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private CacheStateTask cacheTask;

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * A color of -1 leaves the controls' background as it was. A textColor of -1 makes
	 * applyToolbarColor fall back to the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(textColor);
	}

	private int toolbarColor;
	/**
	 * Works out themeColor from the given text color, or from the toolbar theme's text color when
	 * it is -1. It then tints the play, pause and stop icons and colors the title and time text
	 * with it. If the theme attribute resolves to 0, the previous themeColor is kept.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
		{
			themeColor = textColor;
		}
		themeTint = themeColor;
		int tintTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (tintTheme != 0)
			themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tintTheme), themeColor);

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	private int rotation = -1;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio27354_activity_title);

		// The stub is inflated before the buttons are looked up, so the control views exist for
		// findViewById. NO_ID lets the inflated view keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
			themeIndex = AppInfo.getAccentColor(this);
		boolean hasPendingShoutcastInfo = false;
		if (savedInstanceState != null)
		{
			// Restores the dialog, status and refresh fields written by onSaveInstanceState; a
			// non-null pendingItem marks a lookup that was cut off by recreation.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				hasPendingShoutcastInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;
		// Unless the manager is already loading or expanding, expandable sources are loaded from
		// file, and other playlists are built straight from the resource arrays.
		boolean playlistsLoaded = Radio27354_PlaylistManager.isBusyLoading(this);
		if (!playlistsLoaded)
		{
			if ((playlistExpandable = Playlist.isExpandable(this, R.array.Radio27354_track_types, R.array.Radio27354_track_files)))
			{
				needRefreshAction = true;
				// 60 * 60 * 24 * 1000 is 86,400,000 ms, one day. Zero is passed instead when a
				// track info dialog is being restored or a lookup was pending.
				long maxAge = ((!showingTrackInfo) && !hasPendingShoutcastInfo) ? (60 * 60 * 24 * 1000) : 0;
				loadPlaylist(maxAge);
			}
			else
			{
				String playlistId = "Radio27354/radio_playlist_214243_137436_27354";
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = playlistId;
				Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.withResources(this, R.array.Radio27354_track_files, R.array.Radio27354_track_titles, R.array.Radio27354_track_descriptions, R.array.Radio27354_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.className = getClass().getName();
				playlist = tracksBuilder.build();
				updateList();
			}
		}
		else
		{
			// While the manager is still busy, the playlist arrives later by broadcast. Only on a
			// fresh start are the expandable flags worked out here, because otherwise they were
			// restored above.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio27354_track_types, R.array.Radio27354_track_files);
			if (Radio27354_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation at creation is recorded in rotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		applyToolbarColor(-1);
	}
	/**
	 * Keys in the activity's private preferences written by savePreferences; updateList reads
	 * listIndex back.
	 */
	public final static String PLAYLIST_LIST_INDEX = "listIndex";
	public final static String PLAYLIST_PLAYER_STATE = "playerState";
	public final static String PLAYLIST_CURRENT_TRACK = "currentTrack";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After returning from the system write-settings screen, a granted access resumes the
		// stored ringtone request through the storage permission step. A refusal drops it.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the text in statusText, which is saved with the instance state and checked by the
	 * Stopped and now-playing handlers. The view is cached on first use.
	 */
	private void setTitleText(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	private void setTimeText(String time)
	{
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(time);
	}
	private TextView titleView;
	private String statusText;
	private SeekBar seekBar;
	private TextView timeView;
	/**
	 * Here type is a RingtoneManager constant, not the 1-3 menu code. Live streams are refused,
	 * and a ringtone also needs hasTelephony to be true.
	 */
	private void setRingtoneForItem(int index, int type)
	{
		// External storage must be mounted; otherwise a toast naming the sound type explains the
		// refusal.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The actual work is done by SetRingtoneService, given the item, the
						// playlist folder and the RingtoneManager type; it reports RINGTONE_SET or
						// ERROR, which SetRingtoneReceiver receives.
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Only the three RingtoneManager constants are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String result;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views on that
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick shows or hides the time view and flips blinkVisible, so a paused player shows a
	 * blinking time. The Playing, Preparing and Stopped handlers and onStop stop it and leave the
	 * view visible.
	 */
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				if (blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				blinkVisible = !(blinkVisible);
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Polls the service position and reschedules itself every 1000 ms through the seek bar or the
	 * time view while the service is playing. It stops once playback stops, and -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int p = audioService.getPosition();
					if (p != -1)
					{
						seekBar.setProgress(p);
						setTimeText(TimeFormatter.format(p));
					}
					else
					{
						seekBar.setProgress(p);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int p = audioService.getPosition();
					if (p != -1)
						setTimeText(TimeFormatter.format(p));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play hands the playlist over and starts the service's play action at the list's
			// current index, or 0 without a list, with player type 3.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next are sent to the service only when it plays this playlist.
				// Otherwise only the local list's current index moves and the list is redrawn to
				// show it.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE from the mode getPlaylistMode returns.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles onward from the playlist's current repeat mode.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
				// OFF, with a toast naming the new mode.
				switch (repeatMode)
				{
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
	 * Decodes the entries built by onCreateTrackMenu and the adapter's menu: 1 to 3 set sounds
	 * behind permission steps, 4 shares and 6 shows info. 11 and 12 download with and without
	 * auto-play, 13 cancels a download and 19 deletes the cached file. 16 and 17 pause or stop the
	 * current track, 18 resets its progress, and 14 and 15 play. Other groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int result = -1;
		boolean processed = true;
		int index = item.getItemId();
		// The item id carries the track index and the group id the action. For example, an entry
		// added as menu.add(2, 5, ...) selects the notification sound for track 5; an item id of
		// -1 goes to the default branch.
		switch (index != -1 ? item.getGroupId() : result)
		{
			case 1:
				if (ringtoneEnabled)
				{
					// Write-settings access is checked first; setRingtoneWithPermission then
					// handles the storage permission.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								// Falls back to sharing the app name when the built text is empty.
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
					if (intent != null)
						startActivity(intent);
				}
				break;

			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// reads it to start the lookup.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						// A bound cache service is called directly; otherwise AudioCacheService is
						// started with a DOWNLOAD intent carrying the uri and the auto-play flag.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			case 16:
				if (audioService != null && playlist != null)
				{
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// The pause, stop and reset actions affect the player only when the service
					// holds this playlist and the chosen row is its current track.
					boolean isSameTrack = isSame && playlist.isCurrentIndex(index);
					if (isSameTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null)
				{
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSameTrack = isSame && playlist.isCurrentIndex(index);
					if (isSameTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null)
				{
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSameTrack = isSame && playlist.isCurrentIndex(index);
					boolean handled = false;
					// The current track resets the player and its cached progress. Any other track
					// only has its cached progress set to 0, which needs the cache service. The
					// list is redrawn when either happened.
					if (isSameTrack)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						handled = true;
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(index), 0);
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 14:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			default:
				processed = false;
		}
		return processed || super.onContextItemSelected(item);
	}
	/**
	 * Request code for the write-settings screen, kept apart from the permission request codes 1
	 * to 3.
	 */
	protected static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * -1 in either pending field means no ringtone request is waiting.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The request code is the ringtone menu code 1 to 3. On a grant, the sound is set for the
	 * stored track index. The pending values are cleared afterwards in every case, including codes
	 * passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	/**
	 * The same click listener serves OK and Cancel, so callers switch on which; the cancel
	 * listener covers back presses and outside taps.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create();
		dialog.show();
	}
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	private Toast toast = null;
	/**
	 * On connect, the service is taken from the binder's reference and the controls are refreshed.
	 * If the service already holds a non-empty version of this playlist, that instance is adopted
	 * so both share one object. Otherwise the local list is handed to the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackState();
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist test = audioService.getPlaylist();
				if (test != null && test.size() != 0)
				{
					if (playlist.isSamePlaylist(test))
					{
						playlist = test;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(test);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play starts track 0 once the service and playlist are both
				// present.
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		retaining = false;
	}

	/**
	 * On connect, the cache service is told to use "Radio27354_cache.dat"; on disconnect the flag
	 * and controller are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.queueFile("Radio27354" + "_" + "cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			controller = null;
		}
	};

	/**
	 * Cancels a running info lookup and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Dialog 2 is the track info view, kept in trackInfoView so that onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll position. Dialog 3 is the progress dialog shown
	 * while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case 3:
			{
				ProgressDialog dialog2 = new ProgressDialog(this);
				dialog = dialog2;
				dialog2.setMessage(getString(R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup only if one is
						// running, so its result never opens dialog 2.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown. Each section's heading,
	 * divider and text are hidden when its text is empty. Dialog 3 starts the lookup for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						// An empty or missing title shows the track_has_no_title text instead of a
						// blank line.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							view.setText(trackInfoTitle);
						else
							view.setText(getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so that the scroll happens after the new text is laid out
								// and the restored offset can be reached.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
			{
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					// Live items query the stream server unless isNewHtml rejects the uri, in
					// which case the dialog opens with empty server info.
					if (item.type.isLive())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
							{
								@Override
								public void onResult(ShoutcastInfo info)
								{
									showTrackInfo(item, info);
								}

								// A failed query still opens the dialog with the item's own title
								// and description.
								@Override
								public void onError(String html, int code)
								{
									showTrackInfo(item, null);
									// lastBadHtml keeps the response that gave no status values,
									// across rotation through the saved state.
									if (html != null)
										lastBadHtml = (html);
								}
							});
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						TrackInfoCallback infoListener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								// A null result is handled like an error, so the dialog still
								// opens with just the item's fields.
								if (info == null)
								{
									error(null);
									return;
								}
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showingTrackInfo = true;
											trackInfoTitle = (item.title);
											// For example, item title "Song" and tag title "Intro"
											// give "Song", the colon string, a space and "Intro".
											if (info.title != null && info.title.length() > 0)
												trackInfoTitle += (getString(R.string.colon) + " " + info.title);
											trackInfoAlbum = (info.album != null) ? info.album : ("");
											trackInfoArtist = (info.artist != null) ? info.artist : ("");
											trackInfoYear = (info.year != null) ? info.year : ("");
											trackInfoShoutcast = ("");
											trackInfoDescription = (item.description);
											trackInfoScrollY = 0;
											showDialog(2);
										}
									});
								}
							}

							public void error(Exception e)
							{
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											showingTrackInfo = true;
											trackInfoTitle = item.title;
											trackInfoAlbum = ("");
											trackInfoArtist = ("");
											trackInfoYear = ("");
											trackInfoShoutcast = ("");
											trackInfoDescription = (item.description);
											trackInfoScrollY = 0;
											showDialog(2);
										}
									});
								}
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(infoListener);
							trackInfoTask = assetTask;
							try
							{
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are prefixed with the playlist folder when there is
								// one, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
								if (folder != null && !"".equals(folder))
									url = folder + "/" + url;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
							}
							catch (IOException e1)
							{
								// An asset that cannot be opened still shows the dialog with the
								// item's title and description.
								e1.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = (item.description);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to fetch, so the progress dialog is
					// removed on the next handler turn.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * The keys written here must match those read in onCreate. The scroll offset is taken from the
	 * live dialog view only while it is showing; otherwise no TrackInfoScrollY is written and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				int y = view.getScrollY();
				trackInfoScrollY = y;
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	private MenuItem refreshItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set, and a spinner deferred by
		// showRefreshAction starts here once the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Refresh saves the scroll position first, then rebuilds and expands the list from
				// the resource arrays.
				savePreferences();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				// Share text comes from the service's current track when it has one, adding the
				// uri for remote items. Otherwise it comes from the playlist's current item, and
				// otherwise from the app name.
				String nowPlayingText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						nowPlayingText = getString(R.string.listening_to, text);
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Shuffle menu choices apply the mode and then report unhandled, so
				// super.onOptionsItemSelected also receives them.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			// Repeat menu choices apply only with a playlist; without one they go to super.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change restart; onPause clears the flag.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio27354_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected boolean isDetailActivity() { return false; }

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reads the play mode preference, then binds AudioService with the START action and player
	 * type 3 unless a bind is done or pending. Each receiver is registered only if its field is
	 * null; onStop unregisters it and clears the field, so registrations stay paired.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app214243.Radio27354.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		updatePlaybackState();
	}
	/**
	 * For expandable lists, the manager's stored status picks the refresh. EXPANDED rebuilds and
	 * expands again, and SAVED reloads the file if it is no older than one day (86,400,000 ms).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio27354_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 60 * 60 * 24 * 1000;
				loadPlaylist(maxAge);
			}
		}
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable list is saved unless the manager is already saving.
		if (playlistExpandable)
		{
			if (!Radio27354_PlaylistManager.isBusySaving(this))
				savePlaylist();
		}
		// Cancels the cache scan, unbinds the service and unregisters the receivers registered in
		// onStart.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The blink is stopped and the time left visible, so the screen does not return with the
		// time hidden.
		if (blinkTimer != null)
			blinkTimer.stop();
		if (timeView != null)
			timeView.setVisibility(View.VISIBLE);
		// Dropping the cached views makes them be looked up again, and the null titleView makes
		// the next updatePlaybackState rewrite the title.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
}
