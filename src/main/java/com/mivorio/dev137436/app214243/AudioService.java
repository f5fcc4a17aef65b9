/*
 * Owns one MediaPlayer that it creates on first use and resets between tracks, and drives the
 * state field: play() moves to Preparing, onPrepared to Playing, pause to Paused, stopPlayback to
 * Stopped, each change going through setPlaybackState so the playlist and broadcast listeners stay
 * in step. Commands arrive as start actions in onStartCommand or as direct calls through the
 * binder. A Handler ticks once a second while Playing to broadcast the position. Subclasses hook
 * in through the empty on... methods.
 */
package com.mivorio.dev137436.app214243;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands over with MediaPlayer: assets from the playlist folder,
 * everything else from its URL. Bound by the screens and started with the play, pause, stop,
 * skip and rewind actions; every change is broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts from play() until MediaPlayer calls onPrepared; Stopped is also the state
     * before anything has played.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { Focused, Unfocused }

    // The commands a player may or may not support for its current track.
    interface PlayerCommand {
        enum Type { SEEK_TO }
    }

    private static final String PREFIX = "com.mivorio.dev137436.app214243.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    // The kind of screen giving the commands, sent back with every state broadcast.
    public int playerType;
    /**
     * Mirrored into the playlist by setPlaybackState; change it only through that method so the
     * broadcast goes out.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.Unfocused;
    FocusControl focusControl;
    Controller controller;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set to the track's title by play(); nothing else changes it.
     */
    private String nowPlayingText = "";
    private boolean autoPlay;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms while the state is Playing and lapses by itself once it is not;
     * play, startPlayer, stopPlayback and onDestroy remove it so copies do not pile up.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
                sendBroadcast(intent);
                // currentItem is set by play() before the player starts, so it is not null while
                // Playing.
                onProgress(currentItem.uri, getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Asks the system for audio focus and notes when it is lost.
     */
    class FocusControl implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int durationHint) {
            return audioManager().requestAudioFocus(this, getSoundType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager().abandonAudioFocus(this);
            focusState = FocusState.Unfocused;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Every loss code is negative (loss, transient loss, loss with ducking); the state is
            // only noted here and playback goes on.
            if (focusChange < 0) focusState = FocusState.Unfocused;
        }

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Seeks within the current track; a live stream can't seek.
     */
    class Controller {
        boolean supports(PlayerCommand.Type command) {
            // The command is not looked at: any command counts as supported for a non-live track
            // that is Playing or Paused.
            return currentItem != null && !currentItem.type.isLive()
                    && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
        }

        void seekTo(int ms) {
            player.seekTo(ms);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusControl = new FocusControl();
        controller = new Controller();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out the service object itself through ServiceBinder, so bound screens call its
        // public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one whose action matches none of these, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the ticker before the player goes, since the ticker reads the player's position.
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    // Sent as the PLAYER_TYPE extra.
    int getAudioMode() {
        return playerType;
    }

    // The audio stream the player uses.
    int getSoundType() {
        return AudioManager.STREAM_MUSIC;
    }

    void updateFocus() {
        // Asks only when not already holding focus; a refused request leaves the state Unfocused
        // and playback starts anyway.
        if (focusState != FocusState.Focused && focusControl.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the list without starting it, unless auto play is on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes on the service's current state, so a screen handed it sees what
            // the service is doing.
            playlist.playbackState = playbackState;
            if (autoPlay && playlist.getCurrentItem() != null) play(playlist.getCurrentItem());
        }
    }

    // Whether a list handed over starts playing its current track by itself.
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    // The current track comes from the network rather than from the app's assets or the cache.
    public boolean isStreaming() {
        // An asset is never streamed; a URL whose cached copy exists plays from that file, as
        // play() does.
        return currentItem != null && !currentItem.isAsset() && !cachedFile(currentItem).exists();
    }

    // Where AudioCacheService keeps a downloaded copy of the item.
    private static File cachedFile(AudioItem item) {
        // A throwaway map is enough: generatePath depends only on the URI, not on entries.
        return new File(new AudioCacheMap().generatePath(item.uri));
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in the current track in ms, or -1 when nothing is playing or paused.
     */
    public int getPosition() {
        // While Preparing or Stopped the player has no usable position, hence -1.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    /**
     * Sets the state, keeps the playlist in step and broadcasts it.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) playlist.playbackState = state;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getAudioMode());
        // May be null when no track has been played yet.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Plays the track at TRACK_INDEX (default: the current one). The paused current track
     * resumes where it was.
     */
    void startPlayback(Intent intent) {
        if (playlist == null) return;
        // With no current track yet (-1), the play button starts the list at its first track.
        int index = Math.max(0, intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex()));
        AudioItem item = playlist.getItem(index);
        // When the playlist gives no item for the index, nothing changes, not even the current
        // index.
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // The paused track is still loaded, so calling onPrepared directly resumes it from where
        // it stopped instead of reloading.
        if (isPaused() && item.isSameAs(currentItem)) {
            onPrepared(player);
        } else if (!isPlaying() || !item.isSameAs(currentItem)) {
            play(item);
        }
    }

    // Plays the intent's data URL on its own.
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) play(new AudioItem(url, url, null, AudioItem.TrackType.FILE));
    }

    private void play(AudioItem item) {
        // Stops the ticker so no position of the old track is broadcast while the new one
        // prepares.
        handler.removeCallbacks(progress);
        currentItem = item;
        nowPlayingText = item.title;
        // Preparing goes out before loading starts, so a screen shows the change even if loading
        // fails at once.
        setPlaybackState(PlaybackState.Preparing);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(text);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        try {
            // Created once and reused; the listeners are attached only at creation.
            if (player == null) {
                player = new MediaPlayer();
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        onCompleted();
                        // onCompleted leaves the state Playing only when the list did not move on;
                        // starting the next track has already switched it to Preparing, which
                        // skips the stop.
                        if (isPlaying()) stopPlayback();
                    }
                });
                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        fail("MediaPlayer error " + what + " (" + extra + ")");
                        // Returning true marks the error handled, so MediaPlayer does not also
                        // call the completion listener.
                        return true;
                    }
                });
            }
            // reset returns the player to its idle state, which setDataSource requires, whatever
            // track it held.
            player.reset();
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
                // folder the uri is the asset path itself.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A cached download is preferred to the network; otherwise the uri goes to the
                // player as is.
                player.setDataSource(cachedFile(item).exists() ? cachedFile(item).getPath() : item.uri);
            }
            player.setAudioStreamType(getSoundType());
            // Returns at once; onPrepared runs when the source is ready, or the error listener
            // when it is not.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail(e.toString());
        }
    }

    private void fail(String message) {
        // ERROR is sent before stopPlayback, so listeners get the message ahead of the Stopped
        // state.
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
        stopPlayback();
        onLoadFailed(message);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Also the resume path for a paused track: state first, then the foreground notification,
        // then the player starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText());
        startPlayer();
    }

    void startPlayer() {
        updateFocus();
        player.start();
        // Removing before posting keeps a single ticker even when resumed while one is queued.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    /**
     * Pauses the playing track; the service leaves the foreground and, if asked, drops its
     * notification.
     */
    void pause(boolean removeNotification) {
        // Anything other than Playing, including Preparing, is left as it is.
        if (isPlaying()) {
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // With false the notification stays up after the service leaves the foreground.
            stopForeground(removeNotification);
            onPaused();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) onPrepared(player);
    }

    void skip() {
        // play runs only when advance reports that the list moved; otherwise the current track
        // carries on.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentItem());
    }

    void rewind() {
        if (playlist != null && playlist.previous()) play(playlist.getCurrentItem());
    }

    void stopPlayback() {
        handler.removeCallbacks(progress);
        // The player is reset rather than released so the next play() can reuse it with its
        // listeners.
        if (player != null) player.reset();
        if (focusState == FocusState.Focused) focusControl.abandonFocus();
        stopForeground(true);
        // Broadcast even when already stopped, so a stop always reaches listeners.
        setPlaybackState(PlaybackState.Stopped);
        onStopped();
    }

    /**
     * Stops and forgets the current track.
     */
    public void reset() {
        stopPlayback();
        // Cleared after stopPlayback, so the Stopped broadcast still names the track that was
        // stopped.
        currentItem = null;
        onReset();
    }

    /**
     * Shows the text in the foreground notification, which opens the playlist's screen.
     */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; recreating the same channel on every update has no further
        // effect.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_audio_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // Without a class name the notification opens nothing when tapped.
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * At the end of a track the list moves on as its repeat and shuffle modes say; at the end
     * of the list playback stops.
     */
    protected void onCompleted() {
        // When advance returns false nothing is played, and the completion listener then stops
        // playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) play(playlist.getCurrentItem());
    }

    // Hooks for the playback events.
    protected void onPaused() {
    }

    protected void onStopped() {
    }

    protected void onReset() {
    }

    protected void onLoadFailed(String error) {
    }

    /**
     * Called once a second while playing, with the track's uri as path and the position in ms.
     */
    protected void onProgress(String path, long position) {
    }
}
