package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as Android would under Robolectric: opens the manifest's launcher activity, lets
 * the main looper run, and opens each activity that the showing one starts. As a test's rule it
 * closes them when the test ends, so no screen's timer runs into the next test's clock.
 */
public final class AppDriver extends ExternalResource {
    private Activity current;
    private ActivityController<? extends Activity> controller;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return open(main.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The showing activity has the window's focus, as on a device.
            controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
            opened.add(controller);
            current = controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return current;
    }

    /**
     * Lets the main looper run for the given time, then follows the activities started meanwhile
     * and runs the services started meanwhile, whose binders later binds get.
     */
    public Activity run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        boolean moved = true;
        while (moved) {
            moved = false;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && isA(Activity.class, next)) {
                    open(next);
                    shadowOf(Looper.getMainLooper()).idle();
                    moved = true;
                }
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && isA(Service.class, next)) {
                    startService(next);
                    shadowOf(Looper.getMainLooper()).idle();
                    moved = true;
                }
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                services.put(cls, controller);
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        intent.getComponent(), controller.get().onBind(intent));
            }
            // Robolectric lists bound services with the started ones; the app binds with an action
            // and starts without one.
            if (intent.getAction() == null) {
                controller.withIntent(intent).startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected void after() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
    }

    /** The showing activity goes into the background, as when another app's screen covers it. */
    public void stopCurrent() {
        controller.pause().stop();
    }

    /** Opens the app with its terms already accepted and runs it to home. */
    public Activity openHome() {
        app.settings2.AppSettings.setTermsAgreed(true);
        launch();
        return run(8000);
    }

    /** Lets the main looper run until the condition holds, for work that other threads do. */
    public static void await(long millis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public Activity current() {
        return current;
    }

    private static boolean isA(Class<?> type, Intent intent) {
        try {
            return type.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** The texts a person sees: the showing dialog's, or else the activity's. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
