package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio27343's screen as the start screen opens it; {@link #visit} is the flow the radios of issue 9 share. */
@RunWith(RobolectricTestRunner.class)
public class Radio27343Test {
    @Test
    public void screenListsPlaysShowsTrackInfoAndKeepsItsState() throws IOException {
        visit(Radio27343.class, R.string.Radio27343_activity_title, "Song", "Band", "Album", "1999", "First");
    }

    /**
     * Opens the radio from the start screen and runs its jobs once: the podcast list (load, expand, save), play,
     * pause and stop, the options menu, track info of the stream and of a podcast episode (its tags are
     * fileInfo's), a rotation, Up, and a second visit that loads the saved list with the station gone.
     */
    static <T extends AppCompatActivity> void visit(Class<T> radio, int title, String... fileInfo) throws IOException {
        RadioTestSupport.startStation();
        try {
            run(radio, title, fileInfo);
        } finally {
            RadioTestSupport.stopStation();
        }
    }

    private static <T extends AppCompatActivity> void run(Class<T> radio, int title, String... fileInfo) {
        RadioTestSupport.bindAudioService();
        ActivityController<T> controller = open(radio, title);
        T screen = controller.get();
        String station = screen.getString(title) + " live";
        assertTrue(shows(screen, station, "Episode 1", "Episode 2", "Chime"));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        RadioTestSupport.settle();
        assertEquals(station, text(screen.getWindow(), R.id.track_title));
        assertFalse(screen.findViewById(R.id.play).isShown());
        screen.findViewById(R.id.pause).performClick();
        RadioTestSupport.settle();
        assertTrue(screen.findViewById(R.id.play).isShown());

        Dialog info = trackInfo(screen, 0);
        assertEquals(station + "\n\n" + RadioTestSupport.SONG, text(info.getWindow(), R.id.title_text));
        assertTrue(text(info.getWindow(), R.id.shoutcast_text).startsWith("Stream online\nListeners: 2 (2 unique)"));
        controller.recreate();
        RadioTestSupport.settle();
        screen = controller.get();
        assertEquals(station, text(screen.getWindow(), R.id.track_title));
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(station + "\n\n" + RadioTestSupport.SONG, text(info.getWindow(), R.id.title_text));
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        shadowOf(screen).clickMenuItem(R.id.stop);
        RadioTestSupport.settle();
        assertEquals("", text(screen.getWindow(), R.id.track_title));
        assertEquals("0:00", text(screen.getWindow(), R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE ALL_TRACKS", modes.getString("PLAYLIST_MODE", null) + " " + modes.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        RadioTestSupport.settle();
        assertNull(refresh.getActionView());

        String episode = "http://localhost:8000/episodes/1.mp3";
        DataSource tagged = DataSource.toDataSource(episode, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        info = trackInfo(screen, 1);
        assertTrue(RadioTestSupport.texts(info.getWindow().getDecorView()).containsAll(Arrays.asList(fileInfo)));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
        RadioTestSupport.settle();
        // The second visit loads the saved list: with the station gone, expanding the podcast would fail.
        RadioTestSupport.stopStation();
        assertTrue(shows(open(radio, title).get(), station, "Episode 1", "Chime"));
    }

    static boolean shows(Activity screen, String... texts) {
        return RadioTestSupport.texts(screen.getWindow().getDecorView()).containsAll(Arrays.asList(texts));
    }

    static <T extends Activity> ActivityController<T> open(Class<T> radio, int title) {
        Activity start = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView entries = (ListView) start.findViewById(R.id.entries);
        int position = 0;
        while (!start.getString(title).equals(entries.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(entries).performItemClick(position);
        ActivityController<T> controller = Robolectric.buildActivity(radio, shadowOf(start).getNextStartedActivity()).setup();
        RadioTestSupport.settle();
        return controller;
    }

    /** Picks "Track info" from a row's context menu and returns the info dialog once it shows. */
    static Dialog trackInfo(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        RadioTestSupport.settle();
        return ShadowDialog.getLatestDialog();
    }

    static String text(Window window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }
}
