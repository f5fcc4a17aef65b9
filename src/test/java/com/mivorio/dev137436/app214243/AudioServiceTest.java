/*
 * Tests AudioService without a device: each track's URL doubles as its title, the shadow media
 * player reports every source as ten seconds long, commands go straight into onStartCommand
 * followed by a main-looper idle, and each check reads the broadcasts sent since the last check.
 * AudioListAdapterTest reuses the playlist helper.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays a playlist built from track arrays through AudioService's intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String P = "com.mivorio.dev137436.app214243.";

    @Before
    public void tenSecondTracks() {
        // MediaInfo(10000, 0) means a 10000 ms duration and no preparation delay, so prepare
        // completes on the next idle and every end-of-track wait below is based on 10 s.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    static Playlist playlist(String... types) {
        String[] files = new String[types.length];
        for (int i = 0; i < types.length; i++) files[i] = "http://127.0.0.1/t" + i + ".mp3";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = "Radio/folder";
        return builder.addTracks(files, files, files, types).build();
    }

    /**
     * A negative index sends no TRACK_INDEX extra at all; the idle runs the player callbacks and
     * broadcasts the command causes.
     */
    static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action);
        if (index >= 0) intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "state:item uri" for each STATE_CHANGED broadcast, plus "error" for each ERROR. */
    static List<String> broadcasts(int playerType) {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Every broadcast, of any action, must carry CATEGORY_DEFAULT, and each state change
            // must name the expected player type.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                AudioItem item = intent.getParcelableExtra(P + "extra.CURRENT_ITEM");
                assertEquals(playerType, intent.getIntExtra(P + "extra.PLAYER_TYPE", 0));
                seen.add(intent.getStringExtra(P + "extra.STATE") + ":" + (item == null ? null : item.uri));
            } else if ((P + "broadcast.ERROR").equals(intent.getAction())) {
                seen.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        // Clearing makes each call return only broadcasts sent since the previous one, which is
        // why some tests call it just to discard them.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return seen;
    }

    static AudioService service(Playlist playlist) {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        // Set straight on the field; broadcasts(3) then checks that the same value comes back in
        // PLAYER_TYPE.
        service.playerType = 3;
        return service;
    }

    @Test
    public void playsPausesStopsAndMovesBetweenTracks() {
        AudioService service = service(playlist("stream", "file", "file"));
        // Play with no current track starts at the first.
        send(service, service.getPlayAction(), -1);
        assertEquals(Arrays.asList("Preparing:http://127.0.0.1/t0.mp3", "Playing:http://127.0.0.1/t0.mp3"), broadcasts(3));
        // Choosing another index while playing starts that track afresh, with its own Preparing
        // and Playing.
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing:http://127.0.0.1/t1.mp3", "Playing:http://127.0.0.1/t1.mp3"), broadcasts(3));
        assertEquals("http://127.0.0.1/t1.mp3", service.getNowPlayingText());
        // t1 is a "file" track yet streams, because no cached copy of it exists in this test.
        assertTrue(service.isStreaming());
        send(service, service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused:http://127.0.0.1/t1.mp3"), broadcasts(3));
        // The play button on the paused track resumes it.
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing:http://127.0.0.1/t1.mp3"), broadcasts(3));
        // Skip moves t1 to t2, then each rewind steps back one, t2 to t1 to t0; every move
        // prepares the new track.
        send(service, service.getSkipAction(), -1);
        send(service, service.getRewindAction(), -1);
        send(service, service.getRewindAction(), -1);
        assertEquals(Arrays.asList("Preparing:http://127.0.0.1/t2.mp3", "Playing:http://127.0.0.1/t2.mp3",
            "Preparing:http://127.0.0.1/t1.mp3", "Playing:http://127.0.0.1/t1.mp3",
            "Preparing:http://127.0.0.1/t0.mp3", "Playing:http://127.0.0.1/t0.mp3"), broadcasts(3));
        send(service, service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped:http://127.0.0.1/t0.mp3"), broadcasts(3));
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = playlist("file", "file");
        AudioService service = service(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        broadcasts(3);
        // 10500 ms covers one 10 s track and its end; ONE_TRACK prepares t1 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(Arrays.asList("Preparing:http://127.0.0.1/t1.mp3", "Playing:http://127.0.0.1/t1.mp3"), broadcasts(3));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Now t1, the last track, ends under ALL_TRACKS and playback wraps to t0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(Arrays.asList("Preparing:http://127.0.0.1/t0.mp3", "Playing:http://127.0.0.1/t0.mp3"), broadcasts(3));

        // Without repeat the list plays on to its end, then stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // 21000 ms spans two track ends: t0 moves on to t1, then t1, the last, stops with its item
        // still named.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(21000));
        assertEquals(Arrays.asList("Preparing:http://127.0.0.1/t1.mp3", "Playing:http://127.0.0.1/t1.mp3",
            "Stopped:http://127.0.0.1/t1.mp3"), broadcasts(3));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void missingAssetBecomesAnErrorBroadcast() {
        AudioService service = service(playlist("asset"));
        // The "asset" type makes the service open the URI as an asset under the playlist name; no
        // such asset is packaged, giving Preparing, an error, then Stopped.
        send(service, service.getPlayAction(), 0);
        List<String> seen = broadcasts(3);
        assertEquals("Preparing:http://127.0.0.1/t0.mp3", seen.get(0));
        // The asset is looked up under the playlist folder.
        assertTrue(seen.get(1), seen.get(1).startsWith("error ") && seen.get(1).contains("Radio/folder/http"));
        assertEquals("Stopped:http://127.0.0.1/t0.mp3", seen.get(2));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadedFileIsPlayedFromTheCache() throws Exception {
        List<DataSource> opened = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            opened.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        // Puts a one-byte file where the cache keeps t1's download before the service starts; the
        // provider above supplies the media info, so the content does not matter.
        File cached = new File(new AudioCacheMap().generatePath("http://127.0.0.1/t1.mp3"));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), new byte[] {1});
        AudioService service = service(playlist("file", "file"));
        send(service, service.getPlayAction(), 1);
        // The player is handed the cached path, not the URL, and the service reports it is not
        // streaming.
        assertEquals(DataSource.toDataSource(cached.getPath()), opened.get(0));
        assertFalse(service.isStreaming());
        send(service, service.getRewindAction(), -1);
        // t0 has no cached copy, so it is opened by URL and streams.
        assertEquals(DataSource.toDataSource("http://127.0.0.1/t0.mp3"), opened.get(1));
        assertTrue(service.isStreaming());
    }
}
