package com.mivorio.dev137436.app214243;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27343Test {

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
        // The tags give the title, artist, album and year.
        Radio27339Test.flow(Radio27343.class, R.string.Radio27343_activity_title, "Tagged artist");
    }
}
