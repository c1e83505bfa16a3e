/*
 * Lists the connected apps from ConnectedAppsManager in a checkable adapter. Boost swaps the
 * screen for a BoostAppListView and hands the checked apps to AppKillManager with a progress
 * callback. Returns with request code 133 tell the manager to move on, and message 100 on the
 * handler opens BoostResultActivity; once that screen's ad callback fires, this screen finishes.
 * onDestroy clears pending messages and resets the shared AppKillManager.
 */
package com.zennora.scan.module.boost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellanex.app.R;
import com.zennora.scan.module.boost.kill.AppKillManager;

import app.listeners.ConnectionStateAdapter;
import app.model3.AppBoosterInfo;
import app.ui.base.BaseActivity;
import app.ui.connected.ConnectedAppsManager;

import java.util.ArrayList;

/**
 * The boost screen: the apps using the network, each checked to be closed. Boost opens each
 * checked app's page in Settings in turn (request code 133), where it can be force-stopped, while
 * the app list flies into the booster; then the result screen opens.
 */
public class BoostActivity extends BaseActivity {
    private final BoostAppAdapter adapter = new BoostAppAdapter();
    /**
     * Set when Boost is pressed; the handler reads its size, so message 100 must only come after
     * boost.
     */
    private ArrayList<AppBoosterInfo> boostedApps;
    /**
     * Read from the launch intent and passed on to the result screen.
     */
    private int resultType;

    /** Message 100 from BoostAppListView or BoostProgressCallback: the boost is over. */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A finishing screen ignores the message and opens no result.
            if (msg.what == 100 && !isFinishing()) {
                BoostResultActivity.launch(BoostActivity.this, boostedApps.size(), adapter.getSelectedTotal(), resultType, new ConnectionStateAdapter() {
                    @Override
                    public void onAdDone(boolean z) {
                        // The boost screen stays until the result's ad flow reports done, then
                        // closes.
                        BoostActivity.this.finish();
                    }
                });
            }
        }
    };

    public static void launch(Activity activity, int resultType) {
        Intent intent = new Intent(activity, BoostActivity.class);
        intent.putExtra("key_boost_result_type", resultType);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_tool_boost);
        setupToolbar(getString(R.string.network_booster));
        // Defaults to 1 when the launcher sent no result type.
        this.resultType = getIntent().getIntExtra("key_boost_result_type", 1);
        ListView list = findViewById(R.id.boost_app_list);
        list.setAdapter(adapter);
        adapter.setItems(ConnectedAppsManager.getInstance().connectedApps);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap flips that row's check.
                adapter.setAppChecked(position, !adapter.getAppAt(position).selected);
            }
        });
        findViewById(R.id.boost_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boost();
            }
        });
    }

    private void boost() {
        boostedApps = adapter.getSelectedApps();
        // With nothing checked, the button does nothing and the list stays.
        if (boostedApps.isEmpty()) {
            return;
        }
        // The view gets the handler so it can post message 100 itself.
        BoostAppListView appListView = new BoostAppListView(this, boostedApps, handler);
        setContentView(appListView);
        AppKillManager.getInstance().killApps(this, boostedApps, new BoostProgressCallback(appListView));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from an app's page in Settings: that app is done, the next one opens.
        if (requestCode == 133) {
            AppKillManager.getInstance().onKillDone(true);
        }
    }

    @Override
    public void onDestroy() {
        // Dropping queued messages keeps a late 100 from opening the result after this activity is
        // gone; reset clears the singleton's run for the next boost.
        handler.removeCallbacksAndMessages(null);
        AppKillManager.getInstance().reset();
        super.onDestroy();
    }
}
