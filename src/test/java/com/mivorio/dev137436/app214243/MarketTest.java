/*
 * Acts as a user on the start screen's entries list. It finds the row whose text matches a
 * store-link title, clicks it, and reports the activity intent the click started as "ACTION DATA",
 * or null when nothing started. One test checks the default market scheme for two links. Another
 * fakes the build manufacturer to get the amzn scheme, or a toast when the link has no id for that
 * store. A third uses a manufacturer under which neither scheme opens anything.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    /**
     * The title must be somewhere in the list, since the scan only stops on a matching row.
     */
    private static String open(Activity start, int titleId) {
        ListView list = (ListView) start.findViewById(R.id.entries);
        int position = 0;
        while (!start.getString(titleId).equals(list.getItemAtPosition(position))) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        // getNextStartedActivity consumes the recorded intent, so each open call sees only what
        // its own click started and gets null when nothing launched.
        Intent opened = shadowOf(start).getNextStartedActivity();
        return opened == null ? null : opened.getAction() + " " + opened.getDataString();
    }

    @Test
    public void eachStoreLinkOpensItsOwnLink() {
        Activity start = StartAppTest.launch();
        assertEquals("android.intent.action.VIEW market://details?id=com.mivorio.dev137436.app207482",
            open(start, R.string.Market207482_title));
        assertEquals("android.intent.action.VIEW market://details?id=com.mivorio.dev137436.app214243",
            open(start, R.string.Market63243_title));
    }

    @Test
    public void amazonDeviceGetsAmazonLinkOrToast() {
        // The manufacturer is faked before launching, so every click in this test runs under it.
        ShadowBuild.setManufacturer("Amazon");
        Activity start = StartAppTest.launch();
        assertEquals("android.intent.action.VIEW amzn://apps/android?p=com.mivorio.dev137436.app214243",
            open(start, R.string.Market63243_title));
        // A developer link has no Amazon id: nothing opens, a toast tells.
        assertEquals(null, open(start, R.string.Market63244_title));
        // The toast check reads the latest toast, so it must come right after the click that
        // failed to open a link.
        assertEquals(start.getString(R.string.unable_to_open_market_link),
            org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreWithoutStoreAppOpensNothing() {
        ShadowBuild.setManufacturer("BlackBerry");
        Activity start = StartAppTest.launch();
        assertEquals(null, open(start, R.string.Market207482_title));
    }
}
