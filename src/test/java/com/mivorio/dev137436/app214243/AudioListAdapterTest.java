/*
 * Renders a real RecyclerView in a started activity with a two-track playlist, then checks row
 * text, the current row's background and which listener each gesture reaches, recording the calls
 * in order.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A radio's track list: rows bound from the playlist, the current one marked, clicks and menus handed to the radio. */
@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void rowsShowTracksAndReportClicksAndMenus() {
        final List<String> calls = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
        // Built by AudioServiceTest's helper, so each title is its URI; track 1 is made current.
        Playlist playlist = AudioServiceTest.playlist("stream", "file");
        playlist.setCurrentIndex(1);
        recycler.setAdapter(new AudioListAdapter(activity, new AudioListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                calls.add("click " + position);
            }
        }, new AudioListAdapter.OnTrackMenuListener() {
            @Override
            public void onCreateTrackMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_radio27339));
        // Idling lets the RecyclerView lay out and bind both rows before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("http://127.0.0.1/t0.mp3", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        // A ColorDrawable of 0, transparent, marks the row that is not current; the current row
        // gets the audio_list_row_current colour.
        assertEquals(0, ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(activity.getResources().getColor(R.color.audio_list_row_current),
            ((ColorDrawable) second.getBackground()).getColor());
        // A tap on row 0 reaches the click listener and a long press on row 1 opens its context
        // menu, so the list must read in that order with each row's position.
        first.performClick();
        second.performLongClick();
        assertEquals("[click 0, menu 1]", calls.toString());
    }
}
