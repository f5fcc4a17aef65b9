/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. Work the service hands
 * to FileDownloader, AudioCacheLoader and AudioCacheSaver is taken from the started-service queue
 * and run by hand through onHandleIntent, and the main looper is idled afterwards so results
 * posted back to the service, and its broadcasts, land before the asserts.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.mivorio.dev137436.app214243.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String P = "com.mivorio.dev137436.app214243.";
    /**
     * Shared payload, filled in setUp with i*7 cast to byte, so a copy that drops or reorders
     * bytes fails the array compare.
     */
    static final byte[] AUDIO = new byte[20000];

    HttpServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 7);
        // Robolectric's external storage is marked mounted before any service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        server = serve();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Serves AUDIO as /a.mp3 and an HTML page as /page.mp3 on 127.0.0.1. */
    static HttpServer serve() throws Exception {
        // Port 0 asks the system for any free port; url() reads the chosen one back from the
        // server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path except /a.mp3 gets the HTML page, so any other name, even one ending in
            // .mp3, is served as text/html.
            boolean audio = exchange.getRequestURI().getPath().equals("/a.mp3");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Takes the next service start, which must be the one the cache just queued, and runs
     * FileDownloader synchronously on the test thread.
     */
    private void runDownloader() {
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * First broadcast with the action, or null when none was sent.
     */
    private Intent broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void downloadEndsDownloadedWithTheServedBytes() throws Exception {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        String uri = url(server, "/a.mp3");

        // The first download request for a URI is accepted.
        assertTrue(cache.download(uri, false, false));
        runDownloader();

        assertEquals(CacheState.DOWNLOADED, cache.getState(uri));
        assertTrue(cache.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
    }

    @Test
    public void htmlAnswerEndsInErrorAndLeavesNoFile() {
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        String uri = url(server, "/page.mp3");

        // The .mp3 name does not help: a text/html answer must end in ERROR with no file at the
        // cache path.
        cache.download(uri, false, false);
        runDownloader();

        assertEquals(CacheState.ERROR, cache.getState(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        // Listeners get the file and the downloader's message.
        Intent error = broadcast(P + "AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
    }

    @Test
    public void cacheStateIsSavedAndLoadedByANewService() {
        String uri = url(server, "/a.mp3");
        // The two service instances share nothing but the cache file, so the second can only see
        // the entry through the save and the load.
        ServiceController<AudioCacheService> first =
            Robolectric.buildService(AudioCacheService.class).create();
        // A cache file not written yet loads as an empty map and becomes the open file.
        first.get().queueFile("Radio27339_cache.dat");
        // The loader is the start queued by queueFile; idling lets what it posts back reach the
        // service before entries are set.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        first.get().setPath(uri, "/music/a.mp3");
        first.get().setCompleted(uri, true);
        first.get().setState(uri, CacheState.DOWNLOADED);

        // Destroying the first service is what queues the saver, which is then run by hand to
        // write the file.
        first.destroy();
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        AudioCacheService second = Robolectric.setupService(AudioCacheService.class);
        second.queueFile("Radio27339_cache.dat");
        load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(second.isCached(uri));
        assertEquals("/music/a.mp3", second.getPath(uri));
        assertEquals(CacheState.DOWNLOADED, second.getState(uri));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        // AsyncTasks run their background step inline, so the deletion work finishes inside
        // onStartCommand and the idle below only has callbacks left.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        String uri = url(server, "/a.mp3");
        // The file sits at the path the cache itself would generate and is registered with that
        // path and a completed flag, like a finished download.
        File file = new File(cache.generatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        cache.setPath(uri, file.getPath());
        cache.setCompleted(uri, true);

        // A DELETE start naming the URI in FROM_URI, with flags 0 and start id 1.
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertNotNull(broadcast(P + "AudioCache.broadcast.DELETED"));
    }
}
