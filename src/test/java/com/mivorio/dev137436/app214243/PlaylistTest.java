/*
 * Tests Playlist directly in three ways. A builder-made playlist is saved to app storage with
 * PlaylistLoader, read back by a second loader, and compared field by field. Short playlists are
 * moved with advance and previous under each repeat mode and under shuffle. isExpandable is asked
 * about type arrays served through PlaylistManagerTest's resource wrapper, and since that
 * wrapper's map is static, the ids used here must not clash with that class's.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist's rules: saving and reading back, moving on with shuffle and repeat, expandability. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void savedPlaylistReadsBackWithItsMetadataAndTracks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The first argument becomes both id and folder on reading back, as the expected string
        // shows.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio/folder", "Title");
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.className = "a.B";
        builder.description = "About";
        builder.limit = 7;
        builder.shuffle = true;
        // addTracks takes parallel arrays of files, titles, descriptions and types, and index i of
        // each makes track i.
        Playlist playlist = builder.addTracks(new String[] {"a.mp3", "http://127.0.0.1/s"}, new String[] {"A", "S"},
            new String[] {"", "live"}, new String[] {"asset", "stream"}).build();
        // The artist is set on the built item before saving, to check that a field changed after
        // build is written too.
        playlist.getItem(0).artist = "Artist";
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist read = loader.getPlaylist(context);
        // repeatMode is never set, and it reads back as OFF.
        assertEquals("Radio/folder Radio/folder Title a.B AUTOMATIC SHUFFLE OFF About 7 true",
            read.id + " " + read.folder + " " + read.title + " " + read.className + " " + read.source + " "
                + read.shuffleMode + " " + read.repeatMode + " " + read.description + " " + read.limit + " " + read.shuffle);
        assertEquals(2, read.size());
        AudioItem asset = read.getItem(0);
        // The first track's type "asset" makes isAsset true after reading back.
        assertEquals("a.mp3 A Artist true", asset.uri + " " + asset.title + " " + asset.artist + " " + asset.isAsset());
        assertTrue(read.getItem(1).type.isLive());
        // The same playlist, but another instance.
        assertTrue(read.isSamePlaylist(playlist));
        // isSamePlaylist matches the reloaded copy, while isEqualTo does not.
        assertFalse(read.isEqualTo(playlist));
    }

    /**
     * Builds n tracks named t0 to t(n-1), where each name serves as file, title and description,
     * all of type "file".
     */
    static Playlist tracks(int n, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i;
            types[i] = "file";
        }
        Playlist playlist = new Playlist.PlaylistBuilder("id", "t").addTracks(files, files, files, types).build();
        playlist.repeatMode = repeat;
        playlist.shuffleMode = shuffle;
        return playlist;
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist off = tracks(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // From the last of two tracks with OFF, neither completion nor a manual advance moves past
        // the end, and previous succeeds once to reach 0 and then fails.
        off.setCurrentIndex(1);
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, off.getCurrentIndex());
        assertTrue(off.previous());
        assertFalse(off.previous());

        Playlist one = tracks(2, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK replays on completion, so the result is true and the index stays at 1. A
        // manual advance at the end still fails as under OFF.
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        assertFalse(one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = tracks(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(1);
        // ALL_TRACKS wraps both ways: forward goes from 1 to 0, and back goes from 0 to 1.
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(1, all.getCurrentIndex());

        Playlist shuffled = tracks(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        shuffled.setCurrentIndex(2);
        // Twenty manual advances over three tracks with repeat OFF all succeed, and each lands on
        // a valid index other than the current one, so shuffle never runs out.
        for (int i = 0; i < 20; i++) {
            int before = shuffled.getCurrentIndex();
            assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
            assertNotEquals(before, shuffled.getCurrentIndex());
            assertTrue(shuffled.isValidIndex(shuffled.getCurrentIndex()));
        }
    }

    @Test
    public void expandableWhenAnyTrackIsAPodcast() {
        // The wrapper routes array lookups to the test map.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return PlaylistManagerTest.arrays(super.getResources());
            }
        };
        // Ids 10 and 11 differ from the 1 to 4 that PlaylistManagerTest writes, so neither class
        // overwrites the other's entries in the shared map.
        PlaylistManagerTest.ARRAYS.put(10, new String[] {"stream", "asset", "file"});
        PlaylistManagerTest.ARRAYS.put(11, new String[] {"stream", "podcast"});
        assertFalse(Playlist.isExpandable(context, 10, 0));
        // A single "podcast" entry is enough to make the array expandable.
        assertTrue(Playlist.isExpandable(context, 11, 0));
    }
}
