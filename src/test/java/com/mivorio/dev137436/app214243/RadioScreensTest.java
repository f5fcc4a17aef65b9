package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
/** One test per radio screen, each through the same flow as the app opens the screen. */
public class RadioScreensTest {

    @Before
    public void startStation() throws Exception {
        RadioTestSupport.startStation();
    }

    @After
    public void stopStation() {
        RadioTestSupport.stopStation();
    }

    @Test
    public void radio27339ListsPlaysAndShowsTrackInfo() throws Exception {
        // The tags give the title, artist, album and year.
        flow(Radio27339.class, R.string.Radio27339_activity_title, "Tagged artist");
    }

    @Test
    public void radio27340ListsPlaysAndShowsTrackInfo() throws Exception {
        // Title, artist and album come from the tags.
        flow(Radio27340.class, R.string.Radio27340_activity_title, "Tagged artist");
    }

    @Test
    public void radio27341ListsPlaysAndShowsTrackInfo() throws Exception {
        // The item's own title and description, with the tags' artist, album and year.
        flow(Radio27341.class, R.string.Radio27341_activity_title, "Tagged artist");
    }

    @Test
    public void radio27342ListsPlaysAndShowsTrackInfo() throws Exception {
        // The tags make up the description.
        flow(Radio27342.class, R.string.Radio27342_activity_title, "Tagged artist");
    }

    @Test
    public void radio27343ListsPlaysAndShowsTrackInfo() throws Exception {
        // The tags give the title, artist, album and year.
        flow(Radio27343.class, R.string.Radio27343_activity_title, "Tagged artist");
    }

    @Test
    public void radio27344ListsPlaysAndShowsTrackInfo() throws Exception {
        // The item's own title and description, with the tags' artist, album and year.
        flow(Radio27344.class, R.string.Radio27344_activity_title, "Tagged artist");
    }

    @Test
    public void radio27345ListsPlaysAndShowsTrackInfo() throws Exception {
        // The item's own title and description, with the tags' artist, album and year.
        flow(Radio27345.class, R.string.Radio27345_activity_title, "Tagged artist");
    }

    @Test
    public void radio27346ListsPlaysAndShowsTrackInfo() throws Exception {
        // The item's own title and description, with the tags' artist, album and year.
        flow(Radio27346.class, R.string.Radio27346_activity_title, "Tagged artist");
    }

    @Test
    public void radio27347ListsPlaysAndShowsTrackInfo() throws Exception {
        // What the info dialog shows of a tagged episode.
        flow(Radio27347.class, R.string.Radio27347_activity_title, "Tagged");
    }

    @Test
    public void radio27348ListsPlaysAndShowsTrackInfo() throws Exception {
        // The item's own title and description, with the tags' artist, album and year.
        flow(Radio27348.class, R.string.Radio27348_activity_title, "Tagged artist");
    }

    @Test
    public void radio27350ListsPlaysAndShowsTrackInfo() throws Exception {
        // What the info dialog shows of a tagged episode.
        flow(Radio27350.class, R.string.Radio27350_activity_title, "Tagged");
    }

    @Test
    public void radio27351ListsPlaysAndShowsTrackInfo() throws Exception {
        // What the info dialog shows of a tagged episode.
        flow(Radio27351.class, R.string.Radio27351_activity_title, "Tagged");
    }

    @Test
    public void radio27352ListsPlaysAndShowsTrackInfo() throws Exception {
        // The item's own title and description, with the tags' artist, album and year.
        flow(Radio27352.class, R.string.Radio27352_activity_title, "Tagged artist");
    }

    @Test
    public void radio27353ListsPlaysAndShowsTrackInfo() throws Exception {
        // The item's own title and description, with the tags' artist, album and year.
        flow(Radio27353.class, R.string.Radio27353_activity_title, "Tagged artist");
    }

    @Test
    public void radio27354ListsPlaysAndShowsTrackInfo() throws Exception {
        // The tag title follows the item's title after a colon.
        flow(Radio27354.class, R.string.Radio27354_activity_title, "Episode 1: Tagged title");
    }

    @Test
    public void radio27355ListsPlaysAndShowsTrackInfo() throws Exception {
        // The tags replace the item's title, artist and album.
        flow(Radio27355.class, R.string.Radio27355_activity_title, "Tagged artist");
    }

    /**
     * The radio screens' one flow, through the screen as the start screen opens it; tagShown is
     * what the screen's info dialog shows of a podcast episode's tags (title, artist or album).
     */
    static <T extends Activity> void flow(Class<T> type, int titleRes, String tagShown) throws Exception {
        AudioService audio = (AudioService) RadioTestSupport.bindAudioService();
        Activity start = StartAppTest.launch();
        ListView entries = (ListView) start.findViewById(R.id.entries);
        int position = 0;
        while (!start.getString(titleRes).equals(entries.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(entries).performItemClick(position);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(type.getName(), opened.getComponent().getClassName());

        // First visit: nothing saved, so the manager expands the podcast feed and saves the list.
        ActivityController<T> screen = Robolectric.buildActivity(type, opened).setup();
        RadioTestSupport.settle();
        List<String> rows = rows(screen.get());
        assertTrue(rows.toString(), rows.contains("Episode 1") && rows.contains("Episode 2"));
        String live = rows.get(0);

        // Track info of the live stream: its status page on 127.0.0.1.
        List<String> info = trackInfo(screen.get(), 0);
        assertTrue(info.toString(), info.contains(live + "\n\n" + RadioTestSupport.SONG));
        assertTrue(info.toString(), info.contains(screen.get().getString(R.string.metadata_status_online)
            + "\n" + screen.get().getString(R.string.metadata_current_listeners, 2, 2)
            + "\n" + screen.get().getString(R.string.metadata_peak_listeners, 5)
            + "\n" + screen.get().getString(R.string.metadata_max_listeners, 100)
            + "\n" + screen.get().getString(R.string.metadata_bitrate, 128)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Play the live stream: the screen follows AudioService's broadcasts.
        clickRow(screen.get(), 0);
        RadioTestSupport.settle();
        assertPlaying(screen.get(), true);
        assertTrue(RadioTestSupport.texts(screen.get().findViewById(R.id.music_controls)).contains(live));

        // A rotation keeps the list, the title and the playing state.
        screen.recreate();
        RadioTestSupport.settle();
        assertEquals(rows, rows(screen.get()));
        assertPlaying(screen.get(), true);
        assertTrue(RadioTestSupport.texts(screen.get().findViewById(R.id.music_controls)).contains(live));

        // Pause, play again, stop.
        screen.get().findViewById(R.id.pause).performClick();
        RadioTestSupport.settle();
        assertPlaying(screen.get(), false);
        screen.get().findViewById(R.id.play).performClick();
        RadioTestSupport.settle();
        assertPlaying(screen.get(), true);
        screen.get().findViewById(R.id.stop).performClick();
        RadioTestSupport.settle();
        assertPlaying(screen.get(), false);
        assertEquals("0:00", ((TextView) screen.get().findViewById(R.id.time_current)).getText().toString());

        // Track info of a podcast episode: its tags.
        DataSource episode = DataSource.toDataSource("http://localhost:8000/episodes/1.mp3",
            new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        info = trackInfo(screen.get(), rows.indexOf("Episode 1"));
        assertTrue(info.toString(), info.toString().contains(tagShown));

        // The options menu.
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
        SharedPreferences modes = screen.get().getSharedPreferences(
            "com.mivorio.dev137436.app214243.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        shadowOf(screen.get()).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.get().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        assertTrue(shadowOf(screen.get().getApplication()).peekNextStartedService().getAction().endsWith("action.EXPAND"));
        RadioTestSupport.settle();
        assertEquals(rows, rows(screen.get()));
        clickRow(screen.get(), 0);
        RadioTestSupport.settle();
        assertPlaying(screen.get(), true);
        // The refreshed list keeps the modes the menu set.
        assertEquals("SHUFFLE ALL_TRACKS", audio.getPlaylist().shuffleMode + " " + audio.getPlaylist().repeatMode);
        shadowOf(screen.get()).clickMenuItem(R.id.stop);
        RadioTestSupport.settle();
        assertPlaying(screen.get(), false);

        // Up returns to the start screen.
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(),
            shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
        RadioTestSupport.settle();

        // Second visit with the feed server gone: the saved list is loaded.
        RadioTestSupport.stopStation();
        RadioTestSupport.bindAudioService();
        ActivityController<T> again = Robolectric.buildActivity(type, opened).setup();
        RadioTestSupport.settle();
        assertEquals(rows, rows(again.get()));

        // Track info of the live stream with the station down: "Getting track info" closes and a
        // dialog shows (the item's own info, or Radio27342's "unable to get track info").
        askTrackInfo(again.get(), 0);
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(RadioTestSupport.texts(list.getChildAt(i)).get(0));
        }
        return titles;
    }

    private static void clickRow(Activity screen, int index) {
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
    }

    /** Pause shows while this screen's list plays, play otherwise. */
    private static void assertPlaying(Activity screen, boolean playing) {
        assertEquals(playing, screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertEquals(!playing, screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    /** Long-presses a row, picks "Track info" and waits for the info dialog; returns its texts. */
    private static List<String> trackInfo(Activity screen, int index) {
        return RadioTestSupport.texts(askTrackInfo(screen, index).findViewById(R.id.scrollview));
    }

    /** Long-presses a row, picks "Track info" and returns the dialog that then shows. */
    private static Dialog askTrackInfo(Activity screen, int index) {
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
            menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        RadioTestSupport.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }
}
