/*
 * Base activity that screens can extend to get locale, theme, transition and cleanup handling.
 * onCreate applies the saved language before the framework creates the activity and the saved
 * theme right after it, then marks the status bar light on light themes. Receivers registered
 * through registerIntentReceiver and the EventBus subscription are tracked so onDestroy can
 * release them. startActivity and finish are both overridden to play the fade animation, so
 * replaceWith and startActivitySafely get the fade as well.
 */
package app.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.sellanex.app.R;

import common.callback.IntentCallback;

import app.core.common.base.ConnectivityActivity;
import app.model2.LanguageManager;
import app.settings2.AppSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends ConnectivityActivity {
    /**
     * Holds each receiver made by registerIntentReceiver so unregisterReceivers can release it;
     * the list is emptied after unregistering.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    public Toolbar toolbar;
    /**
     * Set to this in onCreate and nulled in onDestroy; subclass callbacks use it as the Context
     * for launching screens and intents.
     */
    protected Context activeContext;
    /**
     * Lets unregisterEventBus skip the unregister call unless registerEventBus has run.
     */
    boolean eventBusRegistered = false;

    /**
     * Follows getBaseContext() through nested ContextWrapper layers until it reaches an Activity
     * or a context that is not a wrapper. A ContextThemeWrapper around an activity yields that
     * activity; an application context or null yields null.
     */
    public static Activity unwrapActivity(Context context) {
        Activity result = null;
        if (context instanceof Activity) {
            result = (Activity) context;
        } else {
            if (context instanceof ContextWrapper) {
                while (!((context instanceof Activity)) && context instanceof ContextWrapper) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if ((context instanceof Activity)) {
                    result = (Activity) context;
                }
            }
        }
        return result;
    }

    /**
     * Reports whether a context leads to an activity that is neither finishing nor destroyed, for
     * callers about to show UI on it.
     */
    public static boolean isActivityUsable(Context context) {
        Activity activity = unwrapActivity(context);
        if (activity == null) {
            return false;
        }

        if (activity.isFinishing()) return false;

        // isDestroyed exists only from API 17, so on older devices only the finishing check
        // applies.
        return !(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && activity.isDestroyed());
    }

    /**
     * Posting to the decor view runs the runnable on the UI thread; removeFromWindow cancels it
     * only when given the same instance.
     */
    public final void postToWindow(Runnable runnable) {
        getWindow().getDecorView().post(runnable);
    }

    public final void removeFromWindow(Runnable runnable) {
        getWindow().getDecorView().removeCallbacks(runnable);
    }

    protected void applyFadeTransition() {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    protected void postEvent(Object o) {
        EventBus.getDefault().post(o);
    }

    public final void postDelayedToWindow(Runnable runnable, long delay) {
        getWindow().getDecorView().postDelayed(runnable, delay);
    }

    protected void registerEventBus() {
        EventBus.getDefault().register(this);
        this.eventBusRegistered = true;
    }

    /**
     * Creates a new receiver for one action on each call and registers it on this activity.
     * Exceptions from the callback, and an intent whose action is null, are caught and printed
     * rather than thrown out of onReceive.
     */
    public void registerIntentReceiver(final String action, final IntentCallback action_callback) {
        BroadcastReceiver r = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent != null && Objects.requireNonNull(intent.getAction()).equals(action)) {
                        action_callback.onIntent(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Tracked before registering so onDestroy can unregister it.
        receivers.add(r);
        registerReceiver(r, new IntentFilter(action));
    }

    /**
     * Finishes first, then starts the target; both calls go through the overrides below, so each
     * plays the fade.
     */
    public void replaceWith(Class<?> cls) {
        finish();
        startActivity(new Intent(this, cls));
    }

    /**
     * Reads the stored language code and makes it both the JVM default locale and the base
     * context's resource locale. onCreate calls this before super.onCreate so resources loaded
     * during creation already use it.
     */
    public void applySavedLocale() {
        String languageCode = LanguageManager.getLanguageCode();
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Chooses the dark or light no-action-bar style from the saved setting; it runs before
     * subclasses call setContentView, so inflated views use it.
     */
    public void applySavedTheme() {
        setTheme(AppSettings.isDarkTheme() ? R.style.AppTheme_NoActionBar : R.style.LightAppTheme_NoActionBar);
    }

    /**
     * With a null or empty title only the toolbar is installed as the action bar, with no up
     * button and no title change.
     */
    public void setupToolbar(String title) {
        Toolbar toolbarView = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarView);
        if (!TextUtils.isEmpty(title)) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(title);
        }
    }

    /**
     * Unlike setupToolbar, the title is always set here, and enable_back alone decides whether the
     * up button is shown.
     */
    public void setupToolbarWithOptions(String title, boolean enable_back) {
        Toolbar toolbarView = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarView);

        ActionBar actionBar = getSupportActionBar();
        if (enable_back) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        actionBar.setTitle(title);
    }

    /**
     * Any exception from the launch, such as no matching activity, is ignored.
     */
    public void startActivitySafely(Class<?> cls) {
        try {
            startActivity(new Intent(this, cls));
        } catch (Exception ignore) {
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void unregisterEventBus() {
        if (this.eventBusRegistered)
            EventBus.getDefault().unregister(this);
    }

    /**
     * Unregisters each receiver in its own try so one failure does not stop the rest, then empties
     * the list so a repeat call does nothing.
     */
    public void unregisterReceivers() {
        if (this.receivers != null) {
            for (BroadcastReceiver r : receivers) {
                try {
                    unregisterReceiver(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            receivers.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applySavedLocale();
        super.onCreate(savedInstanceState);
        applySavedTheme();
        // The light status bar flag needs API 23 and is set only for the light theme, so status
        // bar icons draw dark on a light background.
        if (!AppSettings.isDarkTheme()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
        applyFadeTransition();
        activeContext = this;
    }

    @Override
    protected void onDestroy() {
        // Releases the context reference, the EventBus subscription and the receivers before the
        // framework's own teardown.
        activeContext = null;
        unregisterEventBus();
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up button finishes this activity, which also plays the fade.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Cached after inflation so subclasses such as DrawerActivity can use it; it is null when
        // the layout has no toolbar view.
        toolbar = this.findViewById(R.id.toolbar);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
