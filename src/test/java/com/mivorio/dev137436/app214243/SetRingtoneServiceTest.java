/*
 * Runs SetRingtoneService's onHandleIntent directly for a track served over HTTP by
 * AudioCacheServiceTest's server, then checks the bytes behind the new default sound. The first
 * call has to download the track. Before the second call a file is written at the cache path for
 * the same URL, so the test expects the cached bytes rather than the served AUDIO. setAs also
 * requires each run to end with a RINGTONE_SET broadcast.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Common prefix of the extra names and of the broadcast action.
     */
    static final String S = "com.mivorio.dev137436.app214243.SetRingtoneService.";

    private Uri setAs(Application app, AudioItem item, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(S + "AUDIO_ITEM", item)
            .putExtra(S + "AUDIO_FOLDER", "Radio27339/radio_playlist_214243_137436_27339")
            .putExtra(S + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idles the main looper so that work posted back by the service has run before the
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked; if nothing was sent, size minus one is -1 and
        // get throws.
        assertEquals(S + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1.
     */
    private static byte[] read(Application app, Uri uri) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    @Test
    public void trackSetAsRingtoneAndAsNotificationBecomesThatDefaultSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = AudioCacheServiceTest.serve();
        try {
            String url = AudioCacheServiceTest.url(server, "/a.mp3");
            AudioItem remote = new AudioItem(url, "Song", "", AudioItem.TrackType.FILE);
            Uri ringtone = setAs(app, remote, RingtoneManager.TYPE_RINGTONE);
            assertArrayEquals(AudioCacheServiceTest.AUDIO, read(app, ringtone));

            // A downloaded track is copied from the cache's file.
            byte[] cached = "cached".getBytes("UTF-8");
            // The cache file is put exactly where AudioCacheMap.generatePath puts it for this URL,
            // with its parent folders created first.
            File file = new File(new AudioCacheMap().generatePath(url));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), cached);
            Uri notification = setAs(app, remote, RingtoneManager.TYPE_NOTIFICATION);
            assertArrayEquals(cached, read(app, notification));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
