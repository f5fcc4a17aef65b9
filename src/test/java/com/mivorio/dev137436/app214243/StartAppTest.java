package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android would (its launcher intent) and prints what the start screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    static Activity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.mivorio.dev137436.app214243");
        return Robolectric.buildActivity(Activity000.class, intent).setup().get();
    }

    /**
     * Checks only each view's own visibility, so a visible TextView inside a GONE or INVISIBLE
     * parent is still listed, unlike RadioTestSupport.texts, which uses isShown.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void startScreenListsEntriesAndOpensThem() {
        Activity start = launch();
        List<String> shown = texts(start.getWindow().getDecorView(), new ArrayList<String>());
        for (String text : shown) {
            System.out.println(text);
        }
        assertTrue(shown.contains(start.getString(R.string.app_name)));
        // The toolbar's title reads on the theme's colorPrimary.
        ViewGroup toolbar = (ViewGroup) start.findViewById(R.id.toolbar);
        // Takes the toolbar's first child to be its title TextView; any other first child makes
        // this cast fail.
        TextView title = (TextView) toolbar.getChildAt(0);
        assertEquals(start.getString(R.string.app_name), title.getText().toString());
        // Requires a plain ColorDrawable background; any other drawable type fails the cast.
        int background = ((ColorDrawable) toolbar.getBackground()).getColor();
        // 4.5 is the WCAG AA contrast minimum for normal text. calculateContrast throws if the
        // background colour is not fully opaque.
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), background) > 4.5);
        ListView list = (ListView) start.findViewById(R.id.entries);
        // On an empty list last is -1 and the lookup below fails.
        int last = list.getCount() - 1;
        assertEquals(start.getString(R.string.Market63244_title), list.getItemAtPosition(last));

        shadowOf(list).performItemClick(last);
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://" + start.getString(R.string.Market63244_sublink), opened.getDataString());
    }
}
