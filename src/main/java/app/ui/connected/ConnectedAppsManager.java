/*
 * A singleton that loads an app list through AppInfoLoader on a background task, keeps it in
 * connectedApps and writes a count label into the attached ConnectedAppsView. loadApps uses the
 * loading flag so that at most one load is in flight. LoadCallback replaces the list and refreshes
 * the view when a result arrives. refreshView can also be called on its own and does nothing while
 * view is null.
 */
package app.ui.connected;

import android.widget.TextView;

import com.sellanex.app.R;
import com.zennora.scan.permission.usagestats.UsageStatsPermissionGuide;
import com.zennora.scan.util.AppInfoLoader;
import com.zennora.scan.util.TaskExecutor;
import com.zennora.scan.util.TaskExecutor.PriorityTask;
import com.zennora.scan.util.TaskExecutor.TaskCallback;
import com.zennora.scan.util.TaskExecutor.TaskCallback.TaskCallbackBase;
import com.zennora.scan.util.TextHelper;

import app.model3.AppBoosterInfo;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ConnectedAppsManager {
    public final ArrayList<AppBoosterInfo> connectedApps = new ArrayList();
    /**
     * True from loadApps until LoadCallback runs.
     */
    boolean loading = false;
    private final TaskCallback<ArrayList<AppBoosterInfo>> loadCallback = new LoadCallback();
    /**
     * Set from within the package; while it is null, refreshView returns without doing anything.
     */
    ConnectedAppsView view;

    class LoadCallback extends TaskCallbackBase<ArrayList<AppBoosterInfo>> {

        LoadCallback() {
        }

        @Override
        public final void onResult(ArrayList<AppBoosterInfo> apps, boolean success) {
            // The old list is replaced only when a result arrives; loading is cleared either way,
            // so a failed load does not block the next one.
            if (apps != null) {
                ConnectedAppsManager.this.connectedApps.clear();
                ConnectedAppsManager.this.connectedApps.addAll(apps);
                ConnectedAppsManager.this.refreshView();
            }
            ConnectedAppsManager.this.loading = false;
        }
    }

    class LoadTask implements Callable<ArrayList<AppBoosterInfo>> {
        LoadTask() {
        }

        public final ArrayList<AppBoosterInfo> call() {
            return AppInfoLoader.getRunningApps();
        }
    }

    private static volatile ConnectedAppsManager instance;

    private ConnectedAppsManager() {
    }

    /**
     * Double-checked locking on the volatile instance, so only one manager is ever created.
     */
    public static ConnectedAppsManager getInstance() {
        if (instance == null) {
            synchronized (ConnectedAppsManager.class) {
                if (instance == null) {
                    instance = new ConnectedAppsManager();
                }
            }
        }
        return instance;
    }

    public final void loadApps() {
        if (!this.loading) {
            this.loading = true;
            PriorityTask<ArrayList<AppBoosterInfo>> task = new PriorityTask(new LoadTask());
            TaskExecutor.execute(task, this.loadCallback);
        }
    }

    public final void refreshView() {
        ConnectedAppsView v = this.view;
        if (v != null) {
            ArrayList<AppBoosterInfo> apps = this.connectedApps;
            // Worked cases: 0 apps gives an empty countStr and no_app_connected; 1 gives
            // use_network_app; 3 gives use_network_apps with "3" as its format argument.
            int count = (apps == null || apps.isEmpty()) ? 0 : apps.size();
            String countStr = count == 0 ? "" : String.valueOf(count);
            String label = v.getContext().getString(count == 0 ? R.string.no_app_connected : count == 1 ? R.string.use_network_app : R.string.use_network_apps, new Object[]{countStr});
            CharSequence text = label;
            // The count and label are only shown when the usage stats check passes
            if (!UsageStatsPermissionGuide.isPermissionNeeded()) {
                // Zeroing count also skips the highlight branch below and stores 0 in the tag.
                count = 0;
                text = "";
            }
            TextView textView;
            // With five or more apps the plain label is replaced by one where TextHelper
            // highlights countStr, for example "7", inside the label.
            if (count >= 5) {
                textView = v.countView;
                text = TextHelper.highlight(countStr, label, -196864, true);
            } else {
                textView = v.countView;
            }
            textView.setText(text);
            // The tag records the count as shown, so it is 0 whenever the text was cleared.
            v.countView.setTag(Integer.valueOf(count));
        }
    }
}
