package com.mivorio.dev137436.app214243;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27344Test {

    @Before
    public void startStation() throws Exception {
        RadioTestSupport.startStation();
    }

    @After
    public void stopStation() {
        RadioTestSupport.stopStation();
    }

    @Test
    public void screenListsPlaysAndShowsTrackInfo() throws Exception {
        // The dialog shows the item's title and description; the tags hold no description.
        Radio27339Test.flow(Radio27344.class, R.string.Radio27344_activity_title, "Episode 1");
    }
}
