/*
 * Drives SoundboardService only through action intents sent with AudioServiceTest's helpers, over
 * a two-track playlist. The expected list of state strings for player type 1 traces the steps:
 * PLAY starts t0; PAUSE pauses it; SKIP prepares and plays t1; REWIND goes back to t0 and plays
 * it; STOP stops t0. The second PLAY restarts the track but adds no new entry to that list.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** SoundboardService driven by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    static final String ACTION = "com.mivorio.dev137436.app214243.soundboard.action.";

    @Test
    public void actionsByIntentPlayPauseSkipRewindAndStop() {
        // Every track lasts 10000 ms and prepares with no delay, so the 3000 ms idle below leaves
        // t0 playing partway through.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(AudioServiceTest.playlist("file", "file"));
        AudioServiceTest.broadcasts(1);

        AudioServiceTest.send(service, ACTION + "PLAY", 0);
        // Moving the clock by 3 s puts the position above zero, so the position of 0 checked after
        // the second PLAY can only come from a restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // PLAY on the playing sound starts it again from the beginning.
        AudioServiceTest.send(service, ACTION + "PLAY", 0);
        assertEquals(0, service.getPosition());
        AudioServiceTest.send(service, ACTION + "PAUSE", -1);
        AudioServiceTest.send(service, ACTION + "SKIP", -1);
        AudioServiceTest.send(service, ACTION + "REWIND", -1);
        AudioServiceTest.send(service, ACTION + "STOP", -1);
        // The soundboard reports itself as player type 1.
        assertEquals(Arrays.asList("Preparing:http://127.0.0.1/t0.mp3", "Playing:http://127.0.0.1/t0.mp3",
            "Paused:http://127.0.0.1/t0.mp3",
            "Preparing:http://127.0.0.1/t1.mp3", "Playing:http://127.0.0.1/t1.mp3",
            "Preparing:http://127.0.0.1/t0.mp3", "Playing:http://127.0.0.1/t0.mp3",
            "Stopped:http://127.0.0.1/t0.mp3"), AudioServiceTest.broadcasts(1));
    }
}
