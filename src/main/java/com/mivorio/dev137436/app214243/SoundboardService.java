/*
 * An AudioService subclass that turns incoming intent actions into playback operations. It
 * supplies its own action strings, audio mode and sound type. It requests focus with code 3 and
 * sets focusState only when that request succeeds. A play request that arrives while already
 * playing first seeks back to the start. The completion, pause, stop, reset, failure and progress
 * hooks are empty here.
 */
package com.mivorio.dev137436.app214243;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an action matching none of the branches also does nothing.
        if (intent != null) {
            String action = intent.getAction();
            // Calling equals on the known string means an intent without an action simply matches
            // nothing instead of throwing.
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
            } else if ("com.mivorio.dev137436.app214243.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app214243.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app214243.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY stops the system from recreating the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app214243.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app214243.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app214243.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app214243.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app214243.soundboard.action.REWIND";
    }

    @Override
    final int getAudioMode() {
        return 1;
    }

    @Override
    final int getSoundType() {
        return 2;
    }

    @Override
    final void updateFocus() {
        // Focus is requested only when not already focused and a focus control exists. A refused
        // request leaves the state unchanged, so the next call tries again.
        if (focusState != FocusState.Focused && focusControl != null &&
            focusControl.requestFocus(3)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // Restart the current sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing && controller != null &&
            controller.supports(PlayerCommand.Type.SEEK_TO)) {
            controller.seekTo(0);
        }
        super.startPlayback(intent);
    }

    /**
     * These hooks are empty, and final keeps subclasses from overriding them.
     */
    @Override
    protected final void onPaused() { }

    @Override
    protected final void onStopped() { }

    @Override
    protected final void onCompleted() { }

    @Override
    protected final void onReset() { }

    @Override
    protected final void onLoadFailed(final String error) { }

    @Override
    protected final void onProgress(final String path, final long position) { }
}
