/*
 * Builds the start screen's list from two title tables, radio screens first and store links after,
 * and turns a tapped row's position back into what it stands for. RADIOS and RADIO_TITLES are read
 * in parallel, so row i below RADIOS.length opens RADIOS[i], and the rows after them follow
 * MARKET_TITLES in order. The other overrides set up the base activity: toolbar on, not a detail
 * screen, no parent to go up to, and a preferences entry in the options menu.
 */
package com.mivorio.dev137436.app214243;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's start: lists the radio screens and the store links, and opens the one picked. */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * The screens opened by the first rows; keep the same order and length as RADIO_TITLES, since
     * a row's position indexes both arrays.
     */
    private static final Class<?>[] RADIOS = {
        Radio27339.class, Radio27340.class, Radio27341.class, Radio27342.class,
        Radio27343.class, Radio27344.class, Radio27345.class, Radio27346.class,
        Radio27347.class, Radio27348.class, Radio27350.class, Radio27351.class,
        Radio27352.class, Radio27353.class, Radio27354.class, Radio27355.class,
    };
    private static final int[] RADIO_TITLES = {
        R.string.Radio27339_activity_title, R.string.Radio27340_activity_title, R.string.Radio27341_activity_title,
        R.string.Radio27342_activity_title, R.string.Radio27343_activity_title, R.string.Radio27344_activity_title,
        R.string.Radio27345_activity_title, R.string.Radio27346_activity_title, R.string.Radio27347_activity_title,
        R.string.Radio27348_activity_title, R.string.Radio27350_activity_title, R.string.Radio27351_activity_title,
        R.string.Radio27352_activity_title, R.string.Radio27353_activity_title, R.string.Radio27354_activity_title,
        R.string.Radio27355_activity_title,
    };
    /**
     * Shown after the radio titles; their order must match the switch in onItemClick, which maps
     * them to Market207482, Market63243 and Market63244.
     */
    private static final int[] MARKET_TITLES = {
        R.string.Market207482_title, R.string.Market63243_title, R.string.Market63244_title
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Start";
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved to strings once here, so the adapter holds plain text in row order.
        ArrayAdapter<String> entries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (int title : RADIO_TITLES) {
            entries.add(getString(title));
        }
        for (int title : MARKET_TITLES) {
            entries.add(getString(title));
        }
        ListView list = (ListView) findViewById(R.id.entries);
        list.setAdapter(entries);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With 16 radios, positions 0 to 15 open a radio; position 17 gives 17 - 16 = 1 and runs
        // Market63243.
        if (position < RADIOS.length) {
            startActivity(new Intent(this, RADIOS[position]));
            return;
        }
        switch (position - RADIOS.length) {
            case 0:
                new Market207482().runIntent(this);
                break;
            case 1:
                new Market63243().runIntent(this);
                break;
            // Any position past the second store row lands here, so the third store link is also
            // the fallback.
            default:
                new Market63244().runIntent(this);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item carries its own intent, so choosing it starts PodcastPreferences when no
        // handler consumes the selection.
        menu.add(R.string.options_menu_preferences).setIntent(new Intent(this, PodcastPreferences.class));
        return super.onCreateOptionsMenu(menu);
    }
}
