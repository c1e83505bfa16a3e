/*
 * One checklist row: text with a ScanIconDrawable on its left, dimmed until its turn. At
 * construction, checkItem decides whether the row's item is flagged, either at once or, for
 * network_connection, from an asynchronous reachability probe, and records flagged items in the
 * shared list. DetectTextView's stepper calls animateIn twice per row: forward when the row
 * becomes current, and reversed when it is settled. problem keeps a flagged row at full alpha and,
 * through the stepper and ItemColorStartListener, selects the warning icon and colour.
 */
package com.zennora.scan.module.detect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.sellanex.app.R;
import com.zennora.scan.util.DisplayUtils;
import com.zennora.scan.util.NetworkUtils;
import com.zennora.scan.util.TaskExecutor;
import com.zennora.scan.util.WifiUtils;

import java.util.ArrayList;
import java.util.List;

import app.settings2.AppSettings;
import ss.OLOApplication;

class ScanItemView extends AppCompatTextView {
    public ScanIconDrawable icon = new ScanIconDrawable();
    /**
     * Set when the row is settled. After that, a reachability result is ignored.
     */
    boolean cancelled;
    /**
     * Written by checkItem, or later by the probe callback.
     */
    boolean problem;
    private ValueAnimator fadeAnimator;
    private final ValueAnimator.AnimatorUpdateListener fadeUpdateListener = new AlphaUpdateListener();

    ScanItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float alpha;
        if (AppSettings.isDarkTheme()) {
            setTextColor(OLOApplication.instance.getResources().getColor(R.color.colorPrimaryTextInDark));
            // The dim alphas, 0.4 dark and 0.8 light, match the start values animateIn uses.
            alpha = 0.4f;
        } else {
            setTextColor(OLOApplication.instance.getResources().getColor(R.color.colorPrimaryTextInWhite));
            alpha = 0.8f;
        }
        setAlpha(alpha);
        setTextSize(14.0f);
        setGravity(Gravity.CENTER_VERTICAL);
        // The icon sits left of the text at its intrinsic size.
        setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        setCompoundDrawablePadding(DisplayUtils.dpToPx(12.0F));
    }

    /**
     * Adds item to flaggedItems when the row is flagged. arp, dns, signal and ssl rows are never
     * flagged.
     */
    public final void checkItem(final int item, final ArrayList<Integer> flaggedItems) {
        // true means the network is not open. problem becomes !result.
        boolean result = false;
        switch (item) {
            case R.string.arp_security:
            case R.string.dns_security:
            case R.string.signal_security:
            case R.string.ssl_security:
                problem = false;
                break;
            case R.string.network_connection:
                // A probe starts only when nothing earlier in the list was flagged.
                if (flaggedItems.isEmpty()) {
                    TaskExecutor.execute(new TaskExecutor.PriorityTask<>(new NetworkUtils.ReachabilityProbe()), new TaskExecutor.TaskCallback.TaskCallbackBase<Boolean>() {
                        @Override
                        public final void onResult(Boolean isSuccess, boolean isCompleted) {
                            // A result that arrives after the row is settled leaves problem false.
                            if (cancelled) {
                                return;
                            }
                            problem = !isSuccess;
                            if (problem) {
                                flaggedItems.add(item);
                            }
                        }
                    });
                }
                // Returns early because the callback adds the item itself, so the shared add at
                // the end must not run.
                return;
            case R.string.wifi_encrypted:
                // The row is left unflagged when Wi-Fi is off, or when there is no WifiManager or
                // no configured networks. It is flagged when the current network is open.
                if (WifiUtils.isWifiEnabled()) {
                    WifiManager wifiManager = (WifiManager) OLOApplication.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager == null) {
                        result = true;
                    } else {
                        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
                        if (configurations == null || configurations.isEmpty()) {
                            result = true;
                        } else {
                            // Starts as not open. Only a matching network that uses none of the
                            // three key-management types sets the value, from its WEP key, and a
                            // later match overrides an earlier one.
                            result = true;
                            WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
                            for (WifiConfiguration keySettings : configurations) {
                                // SSIDs are compared with quotes stripped. A match that uses none
                                // of WPA_PSK, WPA_EAP and IEEE8021X, and without a WEP key, is
                                // open.
                                if (currentWifiInfo.getSSID().replace("\"", "").equals(keySettings.SSID.replace("\"", ""))
                                        && currentWifiInfo.getNetworkId() == keySettings.networkId
                                        && !keySettings.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
                                        && !keySettings.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                                        && !keySettings.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                                    String wepKey = keySettings.wepKeys[0];
                                    // A null first WEP key leaves result false, so the row is
                                    // flagged.
                                    result = wepKey != null;
                                }
                            }
                        }
                    }
                } else {
                    result = true;
                }
                problem = !result;
                break;
            default:
                break;
        }
        // Adds the item for the cases decided at once.
        if (problem) {
            flaggedItems.add(item);
        }
    }

    /**
     * Any running fade is cancelled with its listeners removed, so its callbacks never fire for
     * the new state. The text is reset to the dim colour and alpha; out false fades it to full
     * alpha, out true runs the fade backwards, from full alpha to the dim one.
     */
    public final void animateIn(boolean out, Animator.AnimatorListener listener) {
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.removeAllUpdateListeners();
            fadeAnimator.removeAllListeners();
            fadeAnimator.cancel();
        }
        if (AppSettings.isDarkTheme()) {
            setTextColor(OLOApplication.instance.getResources().getColor(R.color.colorPrimaryTextInDark));
            setAlpha(0.4f);
            fadeAnimator = ValueAnimator.ofFloat(0.4f, 1.0f);
        } else {
            setTextColor(OLOApplication.instance.getResources().getColor(R.color.colorPrimaryTextInWhite));
            setAlpha(0.8f);
            fadeAnimator = ValueAnimator.ofFloat(0.8f, 1.0f);
        }
        fadeAnimator.addUpdateListener(fadeUpdateListener);
        // The listener is ItemColorStartListener or ItemAnimationEndListener, depending on the
        // caller.
        fadeAnimator.addListener(listener);
        if (out) {
            fadeAnimator.reverse();
        } else {
            fadeAnimator.start();
        }
    }

    class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            float alpha = (Float) animation.getAnimatedValue();
            // A flagged row stays at 1.0 throughout. Others follow the value, for example 1.0 down
            // to 0.4 on a reversed dark-theme fade.
            setAlpha(problem ? 1.0f : alpha);
        }
    }
}
