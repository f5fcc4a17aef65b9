/*
 * Runs Radio27339_PlaylistManager as an intent service under Robolectric. It calls onHandleIntent
 * directly with LOAD, SAVE and EXPAND intents and records every broadcast each call sends. The
 * service's resources are wrapped so its string arrays come from the static ARRAYS map, which lets
 * EXPAND read track lists the test writes. A local HTTP server supplies the podcast feed. State
 * carries across calls within a test: the manager's static current playlist, its status, the
 * playlist file in app storage and ARRAYS. ARRAYS is static and also filled by PlaylistTest.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Radio27339's playlist manager: LOAD, SAVE and EXPAND, handed their intents as Android would. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action, broadcast and extra name used here starts with this prefix.
     */
    static final String P = "com.mivorio.dev137436.app214243.";
    static final String FILE = "Radio27339_playlist.json";
    /**
     * Static across tests and classes: each put replaces the array for its id, and entries are
     * never removed.
     */
    static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    /** Resources whose string arrays are the test's. */
    static Resources arrays(Resources base) {
        // The new Resources shares the base assets, display metrics and configuration. Only
        // getStringArray is overridden, and any id missing from ARRAYS throws NotFoundException
        // just as an absent resource would.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (!ARRAYS.containsKey(id)) throw new Resources.NotFoundException("array " + id);
                return ARRAYS.get(id);
            }
        };
    }

    /**
     * Public and static so Robolectric can instantiate it as a service; every array lookup the
     * service makes through getResources reaches the test map.
     */
    public static class Manager extends Radio27339_PlaylistManager {
        @Override
        public Resources getResources() {
            return arrays(super.getResources());
        }
    }

    /**
     * Set by serve and stopped with no delay after each test, so the next test can bind a fresh
     * port.
     */
    HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** Runs one request; returns each broadcast as "NAME STATUS/FILENAME/PLAYLIST_ID". */
    static List<String> run(String action, Intent extras) {
        Intent intent = new Intent(P + "Radio27339.PlaylistManager.action." + action).putExtras(extras);
        // create() runs the service's onCreate. onHandleIntent then runs on the test thread, so
        // all the work and broadcasts are done when it returns.
        Robolectric.buildIntentService(Manager.class, intent).create().get().onHandleIntent(intent);
        List<String> seen = new ArrayList<>();
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The name is whatever follows the broadcast prefix. Missing extras print as "null",
            // so a save broadcast reads "PLAYLIST_SAVED null/FILE/null".
            String name = b.getAction().substring((P + "Radio27339.PlaylistManager.broadcast.").length());
            seen.add(name + " " + b.getStringExtra(P + "PlaylistManager.extra.STATUS") + "/"
                + b.getStringExtra(P + "PlaylistManager.extra.FILENAME") + "/"
                + b.getStringExtra(P + "PlaylistManager.extra.PLAYLIST_ID"));
        }
        // Clearing the recorded broadcasts keeps each run's result to its own broadcasts.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return seen;
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day, and 0 loads a file of any age.
     */
    static Intent load(long maxAge) {
        return new Intent().putExtra(P + "PlaylistManager.extra.FILENAME", FILE)
            .putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    static PlaylistStatus status() {
        return Radio27339_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadReportsMissingFreshAndStaleFiles() {
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND/" + FILE + "/null]", run("LOAD", load(86400000L)).toString());
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Playlist saved = AudioServiceTest.playlist("stream", "file");
        // SAVE writes whatever playlist is current, so setting it first is required.
        Radio27339_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("[PLAYLIST_SAVED null/" + FILE + "/null]",
            run("SAVE", new Intent().putExtra(P + "PlaylistManager.extra.FILENAME", FILE)).toString());
        assertEquals(PlaylistStatus.SAVED, status());

        // With no current playlist, the next LOAD can only fill it from the file.
        Radio27339_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED null/" + FILE + "/null]", run("LOAD", load(86400000L)).toString());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Radio27339_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.size());
        assertEquals("http://127.0.0.1/t1.mp3", loaded.getUri(1));

        // Written 25 hours ago: stale for a one-day limit, still loaded with no limit.
        File file = RuntimeEnvironment.getApplication().getFileStreamPath(FILE);
        // 25 * 3600 * 1000 = 90,000,000 ms, which is above the 86,400,000 ms limit, so the one-day
        // LOAD reports STALE while the LOAD with 0 still reads the file.
        file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals("[PLAYLIST_NOT_LOADED STALE/" + FILE + "/null]", run("LOAD", load(86400000L)).toString());
        assertEquals("[PLAYLIST_LOADED null/" + FILE + "/null]", run("LOAD", load(0)).toString());
    }

    static Intent expand(String... filesAndTypes) {
        // Arguments come in file and type pairs, and integer division drops a trailing odd one.
        // For example, four arguments give n = 2.
        int n = filesAndTypes.length / 2;
        String[] files = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
        }
        // Ids 1 to 3 all map to the files array, so titles and descriptions equal the file
        // strings; id 4 holds the types. They match the resource-id extras built below.
        ARRAYS.put(1, files);
        ARRAYS.put(2, files);
        ARRAYS.put(3, files);
        ARRAYS.put(4, types);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        // The name set here comes back as the expected PLAYLIST_ID and as the expanded playlist's
        // folder.
        builder.name = "Radio27339/radio_playlist_214243_137436_27339";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.className = P + "Radio27339";
        Radio27339_PlaylistManager.setCurrentPlaylist(builder.build());
        // With SAVE_AFTER_EXPANDING, the expected broadcasts are PLAYLIST_EXPANDED followed by
        // PLAYLIST_SAVED.
        return new Intent().putExtra(P + "PlaylistManager.extra.FILES_RES_ID", 1)
            .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", 2)
            .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 3)
            .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 4)
            .putExtra(P + "PlaylistManager.extra.FILENAME", FILE)
            .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    String serve(String feed) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // returned feed link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = feed.getBytes("UTF-8");
            // An empty feed answers 404, where -1 means no body. Otherwise it answers 200 with the
            // exact byte length. Writing the empty array after -1 sends nothing.
            exchange.sendResponseHeaders(feed.isEmpty() ? 404 : 200, feed.isEmpty() ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    @Test
    public void expandTurnsFeedEpisodesIntoFilesAndSaves() throws Exception {
        // Three feed items, of which the middle one has no enclosure. The stream plus two episodes
        // makes the three tracks expected below, so an item without audio is skipped.
        String feed = serve("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/two.mp3\"/></item></channel></rss>");
        String key = "Radio27339/radio_playlist_214243_137436_27339";
        assertEquals("[PLAYLIST_EXPANDED null/null/" + key + ", PLAYLIST_SAVED null/" + FILE + "/null]",
            run("EXPAND", expand("http://127.0.0.1/live", "stream", feed, "podcast")).toString());
        Playlist expanded = Radio27339_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1/live", expanded.getUri(0));
        AudioItem one = expanded.getItem(1);
        // Title and description come from the feed item, and the episode counts as downloadable.
        assertEquals("http://127.0.0.1/one.mp3 One First true", one.uri + " " + one.title + " " + one.description + " " + one.isDownloadable());
        assertEquals("http://127.0.0.1/two.mp3", expanded.getUri(2));
        assertEquals(key, expanded.folder);

        // Loading the file EXPAND saved gives back all three tracks.
        assertEquals("[PLAYLIST_LOADED null/" + FILE + "/null]", run("LOAD", load(86400000L)).toString());
        assertEquals(3, Radio27339_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void unreadableFeedFailsTheExpansion() throws Exception {
        // The empty feed gets a 404, so the expansion sends a single ERROR broadcast carrying the
        // playlist id and no filename, and no save follows.
        String feed = serve("");
        assertEquals("[ERROR ERROR_EXPANDING/null/Radio27339/radio_playlist_214243_137436_27339]",
            run("EXPAND", expand(feed, "podcast")).toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }
}
