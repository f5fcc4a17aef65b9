/*
 * Follows the start screen's toolbar menu into PodcastPreferences. The first menu item must start
 * that activity. The activity is then built from the very intent the menu produced. Its window
 * must show the stream play-mode label. Changing the DEFAULT_PLAY_MODE list preference must update
 * its summary and what getPlayMode returns. The home item must finish the activity.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void preferencesShowStoreAndCloseWithUp() {
        Activity start = StartAppTest.launch();
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) start.findViewById(R.id.toolbar)).getMenu();
        assertEquals(start.getString(R.string.options_menu_preferences), menu.getItem(0).getTitle());
        // performIdentifierAction runs the item's handler, and the shadow records the activity it
        // starts.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

        // Building from the captured intent runs the screen with the extras the menu sent.
        AppCompatActivity prefs = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        // texts walks the decor view and adds each text it finds to the given list.
        assertTrue(StartAppTest.texts(prefs.getWindow().getDecorView(), new ArrayList<String>())
            .contains(prefs.getString(R.string.play_mode_stream)));

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
            prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The new value must show at once in the summary and through getPlayMode as
        // PlayerType.DOWNLOAD.
        mode.setValue("DOWNLOAD");
        assertEquals(prefs.getString(R.string.play_mode_download), mode.getSummary());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(prefs));

        // A RoboMenuItem with the home id stands for the toolbar's up button.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        prefs.onOptionsItemSelected(up);
        assertTrue(prefs.isFinishing());
    }
}
