package app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.AppDriver;

/**
 * The app's start under Robolectric, as README's start command runs it: the launcher activity,
 * the splash's 6 s animation and what shows then. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver driver = new AppDriver();
        driver.launch();
        Activity showing = driver.run(8000);
        System.out.println("Showing: " + showing.getClass().getName());
        for (String text : AppDriver.visibleTexts(showing)) {
            System.out.println("  " + text);
        }
    }
}
