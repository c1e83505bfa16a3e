/*
 * Wires home's tool buttons to their activities. Each launch goes through open, which first posts
 * Flag(true) on the bus and then starts the tool. The boost button either starts the boost scan
 * directly or shows the usage-access guide. startBoost is public, so other code can start the
 * boost with its own result type.
 */
package app.ui.holder;

import android.content.Intent;
import android.view.View;

import com.sellanex.app.R;
import com.sellanex.app.uis.HmA;
import com.sellanex.app.uis.MoreAppsActivity;
import com.sellanex.app.uis.SplitTunnelActivity;
import com.sellanex.app.uis.WhatIsMyIpActivity;
import com.zennora.scan.module.boost.BoostScanAnimatorActivity;
import com.zennora.scan.module.detect.DetectActivity;
import com.zennora.scan.permission.usagestats.UsageStatsPermissionGuide;

import app.value.Flag;

import olow.speedtest.SpdMainActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * Home's tools: speed test, booster, Wi-Fi check, split tunneling, the IP lookup and more apps.
 * Coming back from a tool may show an interstitial, which the Flag it posts asks for.
 */
public class MenuHolder {
    /**
     * The hosting activity, used both as the intent context and to start each tool.
     */
    private final HmA activity;

    public MenuHolder(HmA activity) {
        this.activity = activity;
        activity.findViewById(R.id.buttonSpeedTest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new Intent(MenuHolder.this.activity, SpdMainActivity.class));
            }
        });
        activity.findViewById(R.id.buttonBoost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without usage access the guide asks for it first; home answers its 101 with the boost.
                if (UsageStatsPermissionGuide.isPermissionNeeded()) {
                    // This branch opens the boost scan with result type 0; the other shows the
                    // guide and posts no Flag.
                    startBoost(0);
                } else {
                    new UsageStatsPermissionGuide(MenuHolder.this.activity).show();
                }
            }
        });
        activity.findViewById(R.id.buttonDetect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The from_type extra marks this launch as coming from home.
                open(new Intent(MenuHolder.this.activity, DetectActivity.class).putExtra("from_type", "home"));
            }
        });
        activity.findViewById(R.id.buttonSplitTunnel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new Intent(MenuHolder.this.activity, SplitTunnelActivity.class));
            }
        });
        activity.findViewById(R.id.buttonWhatIsMyIp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new Intent(MenuHolder.this.activity, WhatIsMyIpActivity.class));
            }
        });
        activity.findViewById(R.id.buttonMoreApps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(new Intent(MenuHolder.this.activity, MoreAppsActivity.class));
            }
        });
    }

    /**
     * resultType travels as key_boost_result_type, the same extra BoostActivity reads with a
     * default of 1.
     */
    public void startBoost(int resultType) {
        open(new Intent(activity, BoostScanAnimatorActivity.class)
                .putExtra("key_boost_result_type", resultType));
    }

    /**
     * The Flag is posted before startActivity, so anything listening learns that a tool is being
     * opened before home stops.
     */
    private void open(Intent intent) {
        EventBus.getDefault().post(new Flag(true));
        activity.startActivity(intent);
    }

    /**
     * Empty: this holder never registers with EventBus, so there is nothing to drop.
     */
    public void unregisterBus() {
    }
}
