package com.mivorio.dev137436.app214243;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27352Test {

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
        // This screen shows the item's own title and description; the tags are read but not shown.
        Radio27339Test.flow(Radio27352.class, R.string.Radio27352_activity_title, "Episode 1");
    }
}
