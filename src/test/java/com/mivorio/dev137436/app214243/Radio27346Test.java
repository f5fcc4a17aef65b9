package com.mivorio.dev137436.app214243;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio27346's screen as the start screen opens it, through the flow of {@link Radio27343Test#visit}. */
@RunWith(RobolectricTestRunner.class)
public class Radio27346Test {
    @Test
    public void screenListsPlaysShowsTrackInfoAndKeepsItsState() throws IOException {
        Radio27343Test.visit(Radio27346.class, R.string.Radio27346_activity_title, "Episode 1", "First");
    }
}
