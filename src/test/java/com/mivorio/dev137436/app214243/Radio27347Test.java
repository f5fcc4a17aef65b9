package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio27347Test {
    private static final String EPISODE = "http://localhost:8000/episodes/1.mp3";

    @Test
    public void screenRunsFromTheStartScreen() throws IOException {
        flow(Radio27347.class, R.string.Radio27347_activity_title, true);
    }

    /**
     * The flow of a radio screen of issue 10, run once through the screen as the start screen opens it.
     * showsTags: whether the screen's info dialog shows a file's tags (else only the item's own text).
     */
    static void flow(Class<? extends Activity> type, int titleRes, boolean showsTags) throws IOException {
        RadioTestSupport.startStation();
        try {
            run(type, titleRes, showsTags);
        } finally {
            RadioTestSupport.stopStation();
        }
    }

    private static void run(Class<? extends Activity> type, int titleRes, boolean showsTags) {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = (AudioService) RadioTestSupport.bindAudioService();
        final List<String> manager = new ArrayList<>();
        String prefix = "com.mivorio.dev137436.app214243." + type.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                manager.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // First visit: nothing saved, so the manager expands the podcast feed and saves the list.
        ActivityController<? extends Activity> screen = open(type, titleRes);
        Activity radio = screen.get();
        assertEquals("[PLAYLIST_EXPANDED]", manager.toString());
        RecyclerView rows = (RecyclerView) radio.findViewById(R.id.recycler);
        AudioItem live = (AudioItem) ((AudioListAdapter) rows.getAdapter()).getItem(0);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertTrue(RadioTestSupport.texts(rows).contains("Episode 1"));

        // Play, pause and stop: the controls follow AudioService's broadcasts.
        rows.getChildAt(0).performClick();
        RadioTestSupport.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(live.title, text(radio, R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
        radio.findViewById(R.id.pause).performClick();
        RadioTestSupport.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        shadowOf(radio).clickMenuItem(R.id.stop);
        RadioTestSupport.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(radio, R.id.time_current));

        // The options menu: shuffle and repeat reach the service's list, refresh expands again.
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        shadowOf(radio).clickMenuItem(R.id.goto_current_track);
        assertEquals(radio.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(radio).clickMenuItem(R.id.refresh);
        RadioTestSupport.settle();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_EXPANDED]", manager.toString());

        // Track info: the stream's status from the station, then a file's tags.
        String info = trackInfo(radio, 0);
        assertTrue(info, info.contains(RadioTestSupport.SONG));
        assertTrue(info, info.contains(radio.getString(R.string.metadata_status_online)));
        closeTrackInfo(radio);
        HashMap<String, String> headers = new HashMap<>();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, headers),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        info = trackInfo(radio, 1);
        assertTrue(info, info.contains("First"));
        assertEquals(info, showsTags, info.contains("Tag Artist"));

        // A rotation keeps what the open info dialog shows, and the list. Android shows a managed
        // dialog again after it; Robolectric keeps no managed dialogs, so the test shows it.
        screen.recreate();
        RadioTestSupport.settle();
        radio = screen.get();
        radio.showDialog(2);
        assertEquals(info, RadioTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
        assertEquals(4, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
        closeTrackInfo(radio);

        // Up returns to the start screen.
        radio.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second visit loads the saved list.
        screen.pause().stop().destroy();
        RadioTestSupport.settle();
        radio = open(type, titleRes).get();
        assertEquals("PLAYLIST_LOADED", manager.get(manager.size() - 1));
        assertTrue(RadioTestSupport.texts(radio.findViewById(R.id.recycler)).contains("Episode 2"));
    }

    private static ActivityController<? extends Activity> open(Class<? extends Activity> type, int titleRes) {
        Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView entries = (ListView) start.findViewById(R.id.entries);
        for (int i = 0; i < entries.getCount(); i++) {
            if (start.getString(titleRes).equals(entries.getItemAtPosition(i))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        RadioTestSupport.settle();
        return screen;
    }

    /** Picks "Track info" from the row's context menu and returns what the info dialog shows. */
    private static String trackInfo(Activity radio, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        assertEquals(1, menu.size());
        radio.onContextItemSelected(menu.getItem(0));
        RadioTestSupport.settle();
        return RadioTestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    /** Closes the info dialog; Robolectric prepares a dialog only when it creates it, so it is removed too. */
    private static void closeTrackInfo(Activity radio) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        radio.removeDialog(2);
        RadioTestSupport.settle();
    }

    private static String text(Activity radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }
}
