/*
 * Hosts the radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService through intents while mirroring its state in the player controls.
 * The playlist comes either straight from string-array resources or from
 * Radio27343_PlaylistManager, which loads, expands and saves it in the background and reports back
 * through broadcasts. Service broadcasts, the playback connection and CacheSyncTask keep the
 * title, seek bar, buttons and cache states of the list rows in step with the service, but most of
 * these updates run only while the service holds this same playlist (isPlayingPlaylist). Track
 * actions from the row context menu and options menu lead to ringtone setting (after
 * write-settings and storage permission steps), downloads, sharing and a two-stage track info
 * dialog. Receivers and the service binding are set up in onStart and torn down in onStop.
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

public class Radio27343 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Track info text shown by dialog 2; filled either from Shoutcast metadata or from a TrackInfo
     * result, saved across recreation in onSaveInstanceState and read back in onCreate.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null in the saved state
     * makes onCreate treat track info as being shown.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata or track info task, cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    Cancelable trackInfoTask;
    /**
     * A live stream whose uri equals this value is not queried for Shoutcast metadata again;
     * restored from the saved state under "LastBad7Html".
     */
    volatile String lastErrorHtml;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills it only when this is set,
     * and OK or cancel clears it.
     */
    boolean showingTrackInfo;
    int appId = -1;
    /**
     * Last text given to setTitleText, kept so the Stopped and now-playing handlers can tell
     * whether the title currently reads the "no track" string.
     */
    private String statusText;
    /**
     * Guards against binding twice: set when bindService is called, cleared only when onStop
     * unbinds, while serviceBound turns true only after the connection callback.
     */
    private boolean bindRequested;
    private Playlist playlist;
    private int toolbarColor;
    private int accentColor;
    private boolean serviceBound;
    private boolean cacheBound;
    private AudioService audioService;
    private TextView titleView;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Static, so it is shared by every instance of this activity in the process.
     */
    private static boolean firstRun = true;
    private boolean showRingtone;
    private boolean showNotification;
    private boolean showAlarm;
    private boolean showShare;
    private boolean showShareAction;
    private int themeColor;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean blinkOn;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Asks for the refresh spinner to be shown once the options menu has created refreshItem;
     * showRefreshItem sets it when the item is not there yet.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0 and clears it again.
     */
    private boolean refreshPending;
    private final Handler handler = new Handler();
    private int rotation;
    private PlayerType playMode;
    private Toast toast;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    int trackInfoScrollY;
    private boolean retainingInstance;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound change
     * waiting on a permission step; -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Starts in stream mode with no pending sound request and no known rotation; themeColor and
     * accentColor keep their starting value until applyColors replaces them.
     */
    public Radio27343() {
        super();
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playMode = PlayerType.STREAM;
        this.themeColor = 0xdfffffff;
        this.accentColor = 0xdfffffff;
        this.serviceBound = false;
        this.bindRequested = false;
        this.toast = null;
        this.showRingtone = false;
        this.showNotification = false;
        this.showAlarm = false;
        this.showShare = false;
        this.showShareAction = false;
        this.blinkOn = false;
        this.rotation = -1;
    }
    
    /**
     * Tints the player buttons and texts. An argument of -1 takes the text color of the toolbar
     * theme, if that theme attribute resolves, otherwise the given color is used as is; the accent
     * is then derived from the same theme with the chosen color as fallback. Views not present in
     * the inflated layout are skipped, so it can run before or after the controls are inflated.
     */
    @SuppressWarnings("deprecation")
	private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            this.themeColor = toolbarColor;
        }

        this.accentColor = this.themeColor;

        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), this.themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.themeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the "listening to" sentence used for sharing. An item with a title gets the title,
     * then any of album, artist and year in brackets separated by commas, then the uri when the
     * item is remote; an item without a title falls back to its uri. Example: title "Song", album
     * "A", artist "B", no year, not remote gives "Song (A, B)"; a null item or one with neither
     * title nor uri gives an empty description inside the same string.
     */
    private String describeTrack(AudioItem audioItem) {
        String description;

        if (audioItem == null) {
            description = "";
        } else {
            description = audioItem.title;

            if (description == null || description.length() <= 0) {
                description = audioItem.uri;
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is opened only when at least one of the three parts is present, so a
                // bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }

                    description = description + ")";
                }

                // Remote items also carry their uri so the receiver of the shared text can open
                // the stream; the space is added only when text precedes it.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    public final void onTrackClick(int playlistIndex) {
        if (playlistIndex >= 0) {
            playTrack(playlistIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int playlistIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(playlistIndex)) {
            AudioItem audioItem = this.playlist.getItem(playlistIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtone && hasPhoneService()) {
                menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotification) {
                menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarm) {
                menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShare) {
                menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast for the new mode. With no playlist the cycle starts from
                // OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:  // set ringtone
                    if (this.showRingtone) {
                        // Changing a system sound needs write-settings access first; without it
                        // the request is parked in the pending fields and resumed from
                        // onActivityResult.
                        if (this.canWriteSettings()) {
                            handleSoundSet(1, playlistIndex);
                        } else {
                            this.requestWriteSettings(1, playlistIndex);
                        }
                    }
                    break;

                case 2:  // set notification sound
                    if (this.showNotification) {
                        if (this.canWriteSettings()) {
                            handleSoundSet(2, playlistIndex);
                        } else {
                            this.requestWriteSettings(2, playlistIndex);
                        }
                    }
                    break;

                case 3:  // set alarm sound
                    if (this.showAlarm) {
                        if (this.canWriteSettings()) {
                            handleSoundSet(3, playlistIndex);
                        } else {
                            this.requestWriteSettings(3, playlistIndex);
                        }
                    }
                    break;

                case 6:  // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);

                        if (audioItem != null) {
                            audioItem.type.isLive();
                            this.trackInfoItem = audioItem;
                            // Opens the progress dialog; its onPrepareDialog starts the fetch for
                            // trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 11:  // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);

                        // Live streams and items not downloadable are left alone; with the cache
                        // service bound the download is started directly, otherwise through an
                        // intent that starts AudioCacheService with autoplay set.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:  // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:  // stop download
                    if (playlist != null && this.cacheService != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);

                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:  // play
                    playTrack(playlistIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:  // play
                    playTrack(playlistIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:  // pause
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();

                        // Pause, stop and reset only act when the service holds this same playlist
                        // and the chosen row is its current track.
                        if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:  // stop
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();

                        if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:  // reset
                    if (audioService != null && playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        boolean refreshList = false;

                        // Reset rewinds the service only for the current track, but the cached
                        // progress is cleared to 0 for any row when the cache service is bound,
                        // and the list is redrawn so the row shows it.
                        if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(playlistIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            }
                            refreshList = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            refreshList = true;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // remove
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);

                        if (audioItem != null) {
                            // Deletion goes straight to the bound cache service, or else through
                            // an intent to start AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app214243.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app214243.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 4:  // share
                    if (this.showShare) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(playlistIndex);

                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String shareText = describeTrack(audioItem);
                                // describeTrack always wraps its text in the "listening to"
                                // string, so this fallback applies only if that formatted string
                                // itself comes out empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio27343_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Radio";
    }

    private static String getEventName() {
    	return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. If access is now granted the
        // parked sound request continues through handleSoundSet (which still needs storage
        // permission); otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    handleSoundSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Makes the index current in the local list, then asks the service to play it. The item is
     * looked up through the adapter, so nothing is sent without an adapter or service. Clearing
     * titleView makes the next updateNowPlaying rewrite the title; if the service is not bound yet
     * it is bound with the same intent and the update happens in onServiceConnected.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? (AudioItem) listAdapter.getItem(playlistIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app214243.extra.TRACK_INDEX", playlistIndex);
            startService(intent);
            titleView = null;

            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists yet, then looks up the view
     * lazily and caches it.
     */
    private void setTitleText(String text) {
        this.statusText = text;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }

    /**
     * Applies the shuffle mode to both the local list and the service's list so they agree, then
     * stores its name under PLAYLIST_MODE. A null or empty message, as passed from the options
     * menu, changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        // Update preferences
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Like setShuffleMode but for repeat: the service gets the mode through its setter, the local
     * list directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Update preferences
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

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
     * Called from task callbacks; clears the task fields right away, then on the handler's thread
     * swaps the progress dialog for the info dialog with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyShoutcastInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldQueryMetadata(audioItem.uri);
                }
            });
        }
    }

    private void applyShoutcastInfo(AudioItem audioItem, ShoutcastInfo metadata) {
        // The empty metadata is compared by reference, so only the instance returned by
        // ShoutcastInfo.empty() counts as no data.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A song title from the stream is put under the station title with two line separators
            // between them; without one the item title is used alone.
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            // Five lines: online or offline status, current and unique listeners, peak, maximum
            // and bitrate, each formatted into its string resource.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        }

        // Stream metadata has no artist, album or year, so these are emptied, which makes
        // onPrepareDialog hide their rows.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    // A stream is only queried again if it is not the last one that failed.
    private boolean shouldQueryMetadata(String uri) {
        return uri != null && !uri.equals(this.lastErrorHtml);
    }

    /**
     * Pause is shown and play hidden only while playing and the service holds this playlist; every
     * other case shows play. Both buttons are looked up lazily and skipped if missing.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Second permission step for a sound change: the request is parked first, so the rationale
     * dialog and onRequestPermissionsResult can read it. With storage permission the matching
     * ringtone type is set at once and the request cleared; otherwise a rationale dialog or the
     * system prompt is shown, using the request code (1, 2 or 3) as the permission request code.
     */
    private void handleSoundSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (hasPermission) {
            switch (requestCode) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio27343.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio when the type is ringtone; each failure shows its own toast. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setSound(int playlistIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(playlistIndex) ? this.playlist.getItem(playlistIndex) : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Stopping also forces the time visible, since the blink may have left it hidden; nothing
     * happens until timeCurrent has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && timeCurrent != null) {
            this.blinkTask.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, then puts both the bar and the elapsed time back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private void updateNowPlaying() {
        // Only shows the state of the service when it is playing this playlist.
        if (audioService != null && this.isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (this.titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && this.timeCurrent != null) {
                    this.timeCurrent.postDelayed(this.progressTask, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist; most UI updates from the service are gated on this.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
     * phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant; back
     * or outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Below API 23 there is no separate write-settings grant, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * First permission step: parks the request and explains why access is needed. OK opens the
     * system write-settings screen for this package with request 50, picked up in
     * onActivityResult; Cancel or dismissal drops the request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
						        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        intent.setData(Uri.parse("package:com.mivorio.dev137436.app214243"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The manager reads the playlist from its static current slot, so it is set before the save
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.action.SAVE",
                null, this, Radio27343_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27343_playlist.json");
        Radio27343_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Puts an indeterminate spinner in the refresh action. If the menu has not been created yet
     * the wish is stored in progressWhenReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and any deferred wish for it.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Resolves the mode from the local playlist first, then the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Ticks the seek bar and elapsed time from the service position and reposts itself every 1000
     * ms while the service reports playing, so it stops by itself after a pause or stop. It posts
     * on the seek bar when one is known, otherwise on timeCurrent.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    // Makes the elapsed time blink while playback is paused.
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility, so the text shows and hides on alternate runs of the
            // repeating task.
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path the service gives for that uri.
     */
    private boolean isCachedOnDisk(String uri) {
        boolean isOnDisk = this.cacheService != null && uri != null && uri.length() > 0;

        if (isOnDisk) {
            File file = new File(this.cacheService.getPath(uri));
            isOnDisk = file.exists();
        }

        return isOnDisk;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist, so broadcasts
     * about another list leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState constant exactly.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                    switch (newState) {
                        case Playing:
                            updateNowPlaying();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        // While preparing, the title comes straight from the service and the time
                        // and bar restart at zero; the buttons already show pause.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // After a stop the bar and time are zeroed and the title cleared, unless
                        // it still shows the "no track" text or was never set.
                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();

                            // A title showing "no track" is left as it is.
                            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                                // Don't clear it
                            } else {
                                setTitleText("");
                            }
                            break;

                        // Paused keeps the position but blinks the elapsed time until a later
                        // state stops it.
                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so their play state markers follow the
                    // service.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app214243.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the "no track" string; a text arriving while the
                    // service is stopped and the title is not "no track" is blanked instead,
                    // matching the Stopped handling.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getState();

                            if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTitleText(nowPlayingText);
                } else if ("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev137436.app214243.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app214243.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the results of the manager service's load, expand, save and error work and swaps
     * the new playlist in.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old local list: true when the service has no list or the same one,
                // in which case the new list is handed over below.
                boolean playlistMatchesService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list keeps the repeat and shuffle modes the user had on the old one;
                // it is merged with the service through updatePlaylist, shown, and saved back.
                Playlist firstPlaylist = Radio27343_PlaylistManager.getCurrentPlaylist();

                if (firstPlaylist != null) {
                    playlist = firstPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the tracks are built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatchesService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same swap as after a load but without saving here, since expandPlaylist asks the
                // manager to save after expanding; the spinner is hidden whether or not a list
                // came back.
                Playlist expandedPlaylist = Radio27343_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylist(playlist);
                    refreshList();

                    if (playlistMatchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant exactly;
                    // only an expansion error is acted on, by hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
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
            } else if ("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings cache records for the playlist in line with the files on disk and with what the
     * service is playing, off the main thread. It reads the activity's fields through activity,
     * which must be set before execute. The loops stop early on cancel, and the result tells
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio27343 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void[] voidArr) {
            boolean cacheChanged;

            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prebufferingEnabled = CacheSettings.autoDownload();

                if (this.activity.audioService != null) {
                    boolean playlistPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands in so no row counts
                    // as the current track.
                    AudioItem currentItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    cacheChanged = false;

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                                // A completed item whose file is gone is no longer complete.
                                if (cacheItem.completed && !(cacheEnabled && this.activity.isCachedOnDisk(uri))) {
                                    this.activity.cacheService.setCompleted(uri, false);
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With prebuffering on, queued downloadable items that are not
                                // live are downloaded; otherwise a record still marked playing or
                                // streaming that is not the service's current track is set to
                                // STOPPED.
                                if (prebufferingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        this.activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrentTrack)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track's record takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as it is.
                            if (playlistPlaying && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the on-disk check runs: completed records whose
                    // file is missing, or any completed record when caching is off, are marked
                    // incomplete.
                    int itemCount = this.activity.playlist.size();
                    cacheChanged = false;

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (this.activity.cacheService.contains(uri)
                                    && this.activity.cacheService.getItem(uri).completed
                                    && !(cacheEnabled && this.activity.isCachedOnDisk(uri))) {
                                this.activity.cacheService.setCompleted(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                cacheChanged = false;
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // A cancelled task or one that changed nothing leaves the list as it is.
            if (!isCancelled() && cacheChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = this.activity.recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * One Toast is kept and given new text on each call, so a quick series of mode changes reuses
     * it instead of building a new one each time; empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * On connect the bound cache service is stored and given the cache file name for this screen;
     * on disconnect only the flags are cleared and cacheService keeps its last reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Radio27343_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private CacheListenerHolder cacheListener;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the service and refreshes the controls, resuming the blink when the service
            // is paused on this list.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // Check if the local playlist has changed or needs to be initialized
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no list or an empty one takes the local playlist without
                // autoplay. A service already holding the same playlist keeps its own instance,
                // and the local field and the adapter switch to it so both share one current index
                // and state.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // AudioService is playing a list with the same files,
                        // taking over the existing list.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A refresh waiting for the service starts the first track now that it is bound.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, and
     * afterwards only swaps its playlist. It then scrolls to the row saved by saveListIndex, 0 if
     * none.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {  // first time
                AudioListAdapter usingAdapter = new AudioListAdapter(this, this, this,
                        (Playlist) this.playlist, R.layout.audio_list_row_radio27343);
                this.recyclerView.setAdapter(usingAdapter);
            } else {  // replace the list in the existing adapter
                AudioListAdapter usingAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (usingAdapter != null) {
                    usingAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list, so playback of this list is not interrupted.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean playlistMatchesService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatchesService)) {
                    playTrack(0);
                }

                this.refreshPending = false;
            }
        }
    }

    /**
     * Hands `playlist` to the service and carries the service's position and player state into it.
     * If the service's list neither matches the current list nor has the same tracks as the new
     * one, it returns early and the service keeps its own list. Playlist.prepare is called
     * first so the isEqualTo() comparison starts fresh.
     */
    private void updatePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isEqualTo(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // If the service's own list has no current index, or its current item differs
                    // from what the service is playing, the index is looked up in the new list by
                    // item and then by uri. Example: service playing uri "u" at index 4 of its
                    // list, new list holding "u" at 2, so index 2 becomes current; if not found,
                    // -1 fails isValidIndex and the current index is left unchanged.
                    int playIndex = audioPlaylist.getCurrentIndex();

                    if (playIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(playIndex), this.audioService.getCurrentItem())) {
                        // Locate the item the service is playing in the new playlist.
                        AudioItem serviceAudioItem = this.audioService.getCurrentItem();

                        if (serviceAudioItem != null) {
                            playIndex = playlist.indexOf(serviceAudioItem);
                            if (playIndex == -1) {
                                playIndex = playlist.indexOf(serviceAudioItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(playIndex)) {
                        playlist.setCurrentIndex(playIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a list, even when the lists were equal.
                playlist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(playlist);

            this.audioService.playerType = 3;
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying name, automatic source, current shuffle
     * mode, repeat off and this class name, then asks it to build the tracks from the four string
     * arrays and save the result. The spinner stays until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio27343_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = "Radio27343/radio_playlist_214243_137436_27343";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.className = this.getClass().getName();
        Radio27343_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILES_RES_ID", R.array.Radio27343_track_files);
        playlistIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio27343_track_titles);
        playlistIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio27343_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio27343_track_types);
        playlistIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27343_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved playlist file; the expiration is passed as its maximum
     * age in milliseconds, and a file the manager finds unusable comes back as
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long expiration) {
        Intent playlistIntent = new Intent("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.action.LOAD",
                null, this, Radio27343_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.FILENAME", "Radio27343_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev137436.app214243.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(playlistIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshList to scroll back to,
     * along with the playlist's state name and current index.
     */
    private void saveListIndex() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int newListIndex = firstVisibleIndex != -1 ? firstVisibleIndex : 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", newListIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio27343_activity_title);
        
        // Adds the player controls in place of the ViewStub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated root with its own layout id.
            stub.setInflatedId(-1);
            
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }        
                
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        
        if (this.appId == -1) {
            this.appId = AppInfo.getAccentColor(this);
        }

        boolean showingTrackInfo = false;
        
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item still being fetched counts as showing track info, so the playlist is not
            // reused from disk during that restore.
            showingTrackInfo = this.trackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;

        // While the manager is loading or expanding, nothing starts; the running job's broadcast
        // delivers the list.
        if (!Radio27343_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio27343_track_types, R.array.Radio27343_track_files);

            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A saved playlist up to a day old is reused unless track info is being shown.
                long maxAgeMillisecs = showingTrackInfo || this.showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio27343/radio_playlist_214243_137436_27343";
                playlistBuilder = playlistBuilder.withResources(this, R.array.Radio27343_track_files, R.array.Radio27343_track_titles,
                        R.array.Radio27343_track_descriptions, R.array.Radio27343_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;

                playlistBuilder.className = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshList();
            }
        } else {  // Do nothing and wait for expansion to finish
            // On a fresh start the flags cannot come from saved state, so they are worked out
            // here; on a restore the saved values are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio27343_track_types, R.array.Radio27343_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Radio27343_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adContent);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.rotation = display.getRotation();
        }

        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "no title" text rather than a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll position is applied on a later pass of the view's queue,
                        // after layout, so scrollTo has content to move; trackInfoScrollY is the
                        // value saved in onSaveInstanceState or 0 for new info.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;

            if (audioItem != null) {
                // Live streams get Shoutcast metadata unless their uri matches lastErrorHtml; a
                // task error still opens the info dialog, with the empty metadata, which
                // applyShoutcastInfo treats as no data.
                if (audioItem.type.isLive()) {
                    if (shouldQueryMetadata(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onResult(ShoutcastInfo metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String html, int code) {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        });
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    // Shared by the asset and remote tasks. It clears the task fields, then on the
                    // handler's thread closes the progress dialog, fills the fields from the
                    // result (a missing title falls back to the item title) and opens dialog 2.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                        trackInfoAlbum = info != null ? info.album : null;
                                        trackInfoArtist = info != null ? info.artist : null;
                                        trackInfoYear = info != null ? info.year : null;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder is prefixed to asset uris; example: folder
                            // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                            // folder uses "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(callback);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareAction) {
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

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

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
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playMode = PodcastPreferences.getPlayMode(this);

        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app214243.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app214243.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev137436.app214243.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev137436.app214243.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev137436.app214243.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev137436.app214243.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev137436.app214243.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, audioIntentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev137436.app214243.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev137436.app214243.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev137436.app214243.Radio27343.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio27343_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The visible row is saved on every pause so refreshList can restore it later.
        saveListIndex();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set here and cleared in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Radio27343_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the current list, which might have been changed.
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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

        this.titleView = null;
        this.seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info fetch and the blink, and drops the service reference.
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinkTask != null) this.blinkTask.stop();
        this.audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(primaryDarkColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String shareText = "";

                // Share text comes from the service's now-playing text when it is not the "no
                // track" string, plus the uri for a remote item; otherwise from the local current
                // track through describeTrack, and finally from the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
}
