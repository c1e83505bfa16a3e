package testutil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's stores keep their prefs and loaded data in static fields, which outlive one
 * Robolectric test's application: each test starts them afresh.
 */
public final class StaticCaches {
    private StaticCaches() {
    }

    /** Starts every store, cache and the event bus of the app afresh, and the VPN engine idle. */
    public static void resetApp() {
        clear(app.settings2.AppSettings.class, app.settings2.StorageSettings.class,
                app.settings2.CacheEvictor.class, app.model2.SessionStore.class,
                app.model2.HistoryStore.class, app.model2.AdUnitStore.class,
                app.model2.LanguageManager.class, app.model2.PresetServers.class,
                app.model2.ServerRegionStore.class, app.model2.RankedServerStore.class,
                ss.latency.LatencyTester.class, ads.cache.AdManager.class,
                app.remote.FirestoreClient.class, org.greenrobot.eventbus.EventBus.class,
                app.ui.connected.ConnectedAppsManager.class);
        clearPrefs(com.zennora.scan.module.boost.BoostPrefs.class, app.settings.SettingsPrefs.class,
                named("app.popup.PopupPrefs"));
        com.zennora.scan.module.boost.kill.AppKillManager.getInstance().reset();
        // JobIntentService keeps the job scheduler of the first application it enqueued on.
        try {
            Field f = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The tracker is one per process: it forgets the screens of the tests before.
        for (String name : new String[]{"startedActivityNames", "activities"}) {
            try {
                Field f = com.zennora.scan.util.ForegroundTracker.class.getDeclaredField(name);
                f.setAccessible(true);
                ((java.util.Set<?>) f.get(com.zennora.scan.util.ForegroundTracker.getInstance())).clear();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        de.blinkt.openvpn.core.VpnStatus.updateState(de.blinkt.openvpn.core.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    public static Class<?> named(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Empties the preferences that the classes keep in static final fields. */
    public static void clearPrefs(Class<?>... classes) {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType().equals(android.content.SharedPreferences.class)) {
                    try {
                        f.setAccessible(true);
                        ((android.content.SharedPreferences) f.get(null)).edit().clear().commit();
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    public static void clear(Class<?>... classes) {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && !f.getType().equals(String.class)) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }
}
