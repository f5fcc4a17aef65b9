/*
 * Runs the tasks that read station and track info on a paused executor, with a local server on a
 * free port answering /7.html from the page field. Each check sets page, starts one task, then
 * calls finish, which runs the queued background work and the main looper and takes the oldest
 * callback from results. Successes arrive as info objects and errors as "code html" strings. The
 * tests cover a parsed status page, each error code and tags read through both the asset and the
 * remote task.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Both listener callbacks append here; finish removes the oldest entry.
     */
    private final List<Object> results = new ArrayList<>();
    private HttpServer server;
    /**
     * Written on the test thread and read on the server's handler thread, hence volatile. It must
     * be set before askStatus, because a null page throws inside the handler.
     */
    private volatile String page;

    @Before
    public void startStation() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 lets the system pick a free port, which askStatus reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /7.html are answered, and the server gives 404 for the rest. The status
        // checks therefore pass only if the task fetches /7.html instead of the /stream URL it is
        // given.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopStation() {
        server.stop(0);
        // shutdownNow drops any task that was queued but never run.
        background.shutdownNow();
    }

    private void askStatus() {
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String html, int code) {
                results.add(code + " " + html);
            }
        });
        // Only queues the task; nothing runs until finish.
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
    }

    private Object finish() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // runAll performs the HTTP request in doInBackground, and idling the main looper delivers
        // the listener callback. Without one, the string "nothing" comes back.
        return results.isEmpty() ? "nothing" : results.remove(0);
    }

    @Test
    public void statusPageIsParsed() {
        // Traced field by field: 12 current, 1 online, 40 peak, 100 max, 9 unique listeners,
        // bitrate 128, and everything after the sixth comma, commas included, becomes the title.
        page = "<html><body>12,1,40,100,9,128,Artist, Title, Live</body></html>";
        askStatus();
        ShoutcastInfo info = (ShoutcastInfo) finish();
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, Title, Live", info.getSongTitle());

        // Upper-case tags are accepted too. Nothing after the last comma gives an empty title
        // rather than null.
        page = "<HTML><BODY>0,0,40,100,0,0,</BODY></HTML>";
        askStatus();
        info = (ShoutcastInfo) finish();
        assertEquals(0, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals("", info.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusPageIsHandedOnWithItsCode() {
        // Each failure expected below: a page with no body gives -1, a body without status fields
        // gives -3, and a stopped server gives -2 with a null page.
        page = "<html>Not found</html>";
        askStatus();
        assertEquals("-1 <html>Not found</html>", finish());

        page = "<html><body>Stream offline</body></html>";
        askStatus();
        assertEquals("-3 <html><body>Stream offline</body></html>", finish());

        server.stop(0);
        askStatus();
        assertEquals("-2 null", finish());
    }

    @Test
    public void tagsComeBackThroughAssetAndRemoteTasks() throws IOException {
        // A temp file of 64 zero bytes. Its tags are registered on a DataSource built from the
        // same descriptor, offset 0 and length 64, which is what the asset task's lookup has to
        // match.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new AssetInfoTask(results::add).execute(afd);
        TrackInfo info = (TrackInfo) finish();
        assertEquals("Song", info.title);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);

        String url = "http://localhost:8000/podcast/episode.mp3";
        // Only the artist is registered for this URL and its empty header map, so the title comes
        // back null.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        new RemoteTrackInfoTask(results::add).execute(url);
        info = (TrackInfo) finish();
        assertEquals("Host", info.artist);
        assertNull(info.title);

        // No metadata is registered for this URL, and the task then reports null.
        new RemoteTrackInfoTask(results::add).execute("http://localhost:8000/untagged.mp3");
        assertNull(finish());
    }
}
