package com.mivorio.dev137436.app214243;

import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio27345's screen as the start screen opens it, through the flow of {@link Radio27343Test#visit}. */
@RunWith(RobolectricTestRunner.class)
public class Radio27345Test {
    @Test
    public void screenListsPlaysShowsTrackInfoAndKeepsItsState() throws IOException {
        Radio27343Test.visit(Radio27345.class, R.string.Radio27345_activity_title, "Episode 1", "First");
    }
}
