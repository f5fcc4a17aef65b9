/*
 * Tests PanelPresenter through a minimal subclass that always allows showing, inflates the
 * platform's one-line list item layout and accepts the inflated view. show must attach exactly one
 * panel to the container. Then the main looper is advanced in fake time. The panel must stay
 * visible and unanimated at 19 seconds, and be gone with a slide animation by 21 seconds. The
 * slide's final Y translation shows which edge the panel leaves by, and a null activity or
 * container makes show return false.
 */
package com.mivorio.dev137436.app214243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PanelPresenterTest {

    /**
     * Each override returns the value that lets show go on to attach the view.
     */
    static class TextPanel extends PanelPresenter {
        @Override
        protected boolean canShow() {
            return true;
        }

        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected boolean onViewInflated(Activity activity, View panel) {
            return true;
        }
    }

    /** Shows a panel and returns how far its slide moves it along Y, once it has hidden. */
    private static float slideAfter20Seconds(int panelMode) {
        // setup() takes the activity through create, start and resume, so it can take a content
        // view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        assertTrue(new TextPanel().show(activity, container, panelMode));
        assertEquals(1, container.getChildCount());
        View panel = container.getChildAt(0);

        // Advancing 19 seconds and then 2 more puts the hide somewhere between 19 and 21 seconds;
        // "20 seconds" in the names rests on this bracket.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertTrue(shadowOf(panel).getAnimations().isEmpty());
        assertEquals(View.VISIBLE, panel.getVisibility());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, panel.getVisibility());
        Animation slide = shadowOf(panel).getAnimations().get(0);
        // initialize takes width, height, parent width and parent height, so this is a 100 by 40
        // panel in a 100 by 200 parent. The expected end translations of +40 and -40 equal the
        // panel height given here: the slide moves the panel by its own height, down for BOTTOM
        // and up for TOP.
        slide.initialize(100, 40, 100, 200);
        Transformation end = new Transformation();
        // Sampling at start time plus duration yields the final frame of the slide.
        slide.getTransformation(slide.getStartTime() + slide.getDuration(), end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        // MTRANS_Y indexes the Y translation within the nine values of the 3 by 3 matrix.
        return matrix[Matrix.MTRANS_Y];
    }

    @Test
    public void panelSlidesOutAtItsOwnEdgeAndHidesAfter20Seconds() {
        assertEquals(40f, slideAfter20Seconds(PanelMode.Position.BOTTOM), 0.01f);
        assertEquals(-40f, slideAfter20Seconds(PanelMode.Position.TOP), 0.01f);
    }

    @Test
    public void missingActivityOrContainerGivesFalse() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null activity and a null container each give false rather than an exception.
        assertFalse(new TextPanel().show(null, new FrameLayout(activity), PanelMode.Position.BOTTOM));
        assertFalse(new TextPanel().show(activity, null, PanelMode.Position.BOTTOM));
    }
}
