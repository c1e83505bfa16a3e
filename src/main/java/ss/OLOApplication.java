package ss;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.zennora.scan.util.ForegroundTracker;

/**
 * The application. It keeps the application context from the start for the code that has no
 * context of its own (stores, helpers and static initialisers).
 */
public class OLOApplication extends Application {
    public static final Companion Companion = new Companion();
    public static OLOApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
        registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public static final class Companion {
        public Context getContext() {
            return instance == null ? null : instance.getAppContext();
        }
    }
}
