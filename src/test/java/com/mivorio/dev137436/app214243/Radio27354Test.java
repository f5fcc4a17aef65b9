package com.mivorio.dev137436.app214243;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27354Test {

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
        // The tag title follows the item's title after a colon.
        Radio27339Test.flow(Radio27354.class, R.string.Radio27354_activity_title, "Episode 1: Tagged title");
    }
}
