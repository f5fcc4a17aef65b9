package com.mivorio.dev137436.app214243;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27340Test {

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
        // Title, artist and album come from the tags.
        Radio27339Test.flow(Radio27340.class, R.string.Radio27340_activity_title, "Tagged artist");
    }
}
