package com.mivorio.dev137436.app214243;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27348Test {
    @Test
    public void screenRunsFromTheStartScreen() throws IOException {
        Radio27347Test.flow(Radio27348.class, R.string.Radio27348_activity_title, false);
    }
}
