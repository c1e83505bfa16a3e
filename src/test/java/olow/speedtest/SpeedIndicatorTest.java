/*
 * Checks that SpeedIndicator draws its circle's arc at the same rectangle after it is removed from
 * its parent and added again.
 */
package olow.speedtest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedIndicatorTest {
    /**
     * Each call draws onto a new Canvas, so arc 0 recorded by the Robolectric shadow is the arc of
     * this very draw.
     */
    private static RectF drawnArc(SpeedIndicator indicator) {
        Canvas canvas = new Canvas();
        indicator.draw(canvas);
        return shadowOf(canvas).getDrawnArc(0).oval;
    }

    @Test
    public void theArcKeepsItsPlaceWhenTheGaugeIsAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        SpeedIndicator indicator = new SpeedIndicator(activity, null);
        indicator.setShowCircle(true);
        root.addView(indicator, new FrameLayout.LayoutParams(500, 500));
        RectF arc = drawnArc(indicator);

        root.removeView(indicator);
        // addView without params reuses the LayoutParams the view kept, which are 500 by 500, so a
        // moved arc would come from the detach and reattach rather than from a new size.
        root.addView(indicator);
        assertEquals(arc, drawnArc(indicator));
    }
}
