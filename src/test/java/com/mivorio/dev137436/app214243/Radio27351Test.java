package com.mivorio.dev137436.app214243;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27351Test {
    @Test
    public void screenRunsFromTheStartScreen() throws IOException {
        Radio27347Test.flow(Radio27351.class, R.string.Radio27351_activity_title, true);
    }
}
