package ss.latency;

import android.text.TextUtils;

import app.model2.SessionStore;
import app.settings2.AppSettings;
import app.settings2.CacheEvictor;
import app.util.PrefsStore;
import ss.OLOApplication;
import ss.data.LatencyResult;

/**
 * The server the user picked, and the one a connection uses: the pick (SvA's in connection mode -1,
 * the second server list's in the others), or else the saved server with the lowest ping that has
 * a connection profile.
 */
public class LatencyTester {
    private static PrefsStore prefs;

    private static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static LatencyResult getSelected() {
        try {
            return (LatencyResult) getPrefs().getObject("selected_server", LatencyResult.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setSelected(LatencyResult server) {
        getPrefs().putObject("selected_server", server);
    }

    public static LatencyResult getCurrentServer() {
        LatencyResult selected = SessionStore.getConnectionMode() == -1 ? getSelected()
                : LatencyResult.Resolver.find(AppSettings.getSelectedServerId());
        if (selected != null) {
            return selected;
        }
        LatencyResult best = null;
        for (LatencyResult server : CacheEvictor.loadItems()) {
            if (!TextUtils.isEmpty(server.getConfig()) && (best == null || server.getPing() < best.getPing())) {
                best = server;
            }
        }
        return best;
    }
}
