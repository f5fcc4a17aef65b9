package com.mivorio.dev137436.app214243;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio27350Test {
    @Test
    public void screenRunsFromTheStartScreen() throws IOException {
        Radio27347Test.flow(Radio27350.class, R.string.Radio27350_activity_title, true);
    }
}
