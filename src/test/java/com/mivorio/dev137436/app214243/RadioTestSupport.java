package com.mivorio.dev137436.app214243;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * What the radio screens' tests share: a station server on 127.0.0.1:8000 (the address the radios'
 * playlists name), media info for Robolectric's MediaPlayer, and the services the screens start.
 */
final class RadioTestSupport {
    /** The song title the station's status page reports. */
    static final String SONG = "Test Song, Live";

    /**
     * Null whenever the server is not running, which is why stopStation checks it first.
     */
    private static HttpServer station;
    /**
     * Survives stopStation; the next startStation shuts it down and replaces it, so AsyncTasks
     * only run when settle calls runAll.
     */
    private static PausedExecutorService background;
    /**
     * Keyed by fully qualified class name, at most one instance per service class until
     * stopStation clears it.
     */
    private static final Map<String, Service> services = new HashMap<>();

    private RadioTestSupport() {
    }

    /** Starts the station server: status pages, podcast feeds and audio files. */
    static void startStation() throws IOException {
        // The port is fixed, so this throws an IOException if another station is still bound to
        // it, for example when a test skipped stopStation; backlog 0 takes the system default.
        station = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8000), 0);
        station.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type;
            // A status page of comma-separated fields: 2 current, 1 online, 5 peak, 100 max, 2
            // unique listeners, bitrate 128, then SONG, whose own comma checks that the title is
            // kept whole after the sixth field.
            if (path.endsWith("/7.html")) {
                type = "text/html";
                body = ("<html><body>2,1,5,100,2,128," + SONG + "</body></html>").getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".xml") || path.endsWith(".rss")) {
                type = "application/rss+xml";
                body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"http://localhost:8000/episodes/1.mp3\" type=\"audio/mpeg\" length=\"4\"/></item>"
                    + "<item><title>Episode 2</title><description>Second</description>"
                    + "<enclosure url=\"http://localhost:8000/episodes/2.mp3\" type=\"audio/mpeg\" length=\"4\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            } else {
                // All other paths, stream URLs and episodes alike, get the same four bytes.
                type = "audio/mpeg";
                body = new byte[] {1, 2, 3, 4};
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            // Sending the exact length gives a fixed-length reply; the bodies here are never
            // empty, so the zero value that would switch to chunked encoding never occurs.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        station.start();
        // Every data source reports a duration of 60000 ms and no preparation delay, so prepare
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        if (background != null) {
            background.shutdown();
        }
        background = new PausedExecutorService();
        // From here on, AsyncTask work waits in background until settle runs it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * The server stops with no grace period. Clearing services means the next test builds fresh
     * instances.
     */
    static void stopStation() {
        if (station != null) {
            station.stop(0);
            station = null;
        }
        services.clear();
    }

    /** Makes bindService to AudioService connect to the one instance that also gets its start intents. */
    static Service bindAudioService() {
        // Taken from the shared map, so it is the instance that settle later hands the start
        // intents to.
        Service service = service(new Intent(RuntimeEnvironment.getApplication(), AudioService.class));
        // The binder comes from an empty Intent; the real bindService intent never reaches onBind.
        IBinder binder = service.onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), binder);
        return service;
    }

    /**
     * Needs an explicit component, because a null getComponent would throw here. A new instance is
     * built with the first intent and only onCreate is called; onStartCommand is left to settle. A
     * missing class fails the test with an AssertionError.
     */
    private static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** Runs every service the app has started, then the main looper, until nothing is left to do. */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        // Capped at 50 rounds; if work keeps arriving, the loop ends silently after the last
        // round. Each round handles at most one started intent.
        for (int round = 0; round < 50; round++) {
            // Runs queued AsyncTask work before the looper idles, so their onPostExecute results
            // are delivered in the same round.
            int ran = background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Ends only when a round ran no background task and found no pending intent. For
            // example, round 0 runs 2 tasks and finds no intent, so it goes on; round 1 runs 0
            // tasks and finds none, so it returns.
            if (intent == null) {
                if (ran == 0) {
                    return;
                }
                continue;
            }
            Service service = service(intent);
            if (service instanceof IntentService) {
                try {
                    // onHandleIntent is protected, so it is called by reflection on this thread
                    // rather than on the IntentService's worker thread; invoking the method
                    // declared on IntentService still runs the subclass override.
                    java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                // The round number is used as the startId.
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    /**
     * Walks the tree depth-first in child order. isShown is false for a view that is hidden, has a
     * hidden ancestor or is not attached to a window.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Buttons and other TextView subclasses are collected as well.
        if (view instanceof TextView && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
