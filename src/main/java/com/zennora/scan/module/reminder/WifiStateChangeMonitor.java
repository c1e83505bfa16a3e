/*
 * Turns system network-state broadcasts into Wi-Fi connect and disconnect calls on
 * AsyncJobService. Broadcasts with another action, no extras, an empty BSSID or no NetworkInfo are
 * dropped. On CONNECTED it reads the SSID from the WifiInfo extra, strips its double quotes and
 * sends the name if one is left. On DISCONNECTED it sends a disconnect. Every other state, such as
 * CONNECTING, is ignored.
 */
package com.zennora.scan.module.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.zennora.scan.service.AsyncJobService;
import com.zennora.scan.util.TextHelper;

/**
 * 监听系统WiFi连接状态变化
 */
public class WifiStateChangeMonitor extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        NetworkInfo networkInfo = bundle.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
        // 忽略非WiFi的连接状态变化
        String bssid = bundle.getString(WifiManager.EXTRA_BSSID);
        if (TextUtils.isEmpty(bssid) || networkInfo == null) {
            return;
        }
        // 只有连接成功和断开两种状态交给AsyncJobService处理
        NetworkInfo.State wifiState = networkInfo.getState();
        if (wifiState == NetworkInfo.State.CONNECTED) {
            WifiInfo info = bundle.getParcelable(WifiManager.EXTRA_WIFI_INFO);
            if (info != null) {
                //移除wifi名的双引号
                String wifiName = TextHelper.removeSubstring(info.getSSID(), "\"");
                if (!TextUtils.isEmpty(wifiName)) {
                    AsyncJobService.sendWifiConnected(wifiName);
                }
            }
        } else if (wifiState == NetworkInfo.State.DISCONNECTED) {
            // 网络断开
            AsyncJobService.sendWifiDisconnected();
        }
    }
}
