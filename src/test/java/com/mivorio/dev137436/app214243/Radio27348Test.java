package com.mivorio.dev137436.app214243;

import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27348Test {
    @Before
    public void startStation() throws IOException {
        RadioTestSupport.startStation();
    }

    @After
    public void stopStation() {
        RadioTestSupport.stopStation();
    }

    @Test
    public void screenRunsFromTheStartScreen() {
        Radio27347Test.flow(Radio27348.class, R.string.Radio27348_activity_title, false);
    }
}
