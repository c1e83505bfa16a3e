/*
 * Disconnect-confirmation screen for the VPN. While the screen is started it binds to
 * OpenVPNService to get its internal interface. OK stops the VPN after a short delay and closes
 * the screen; No only closes it. It also requests an ad from a shared native ad wrapper, shows the
 * ad container only when that ad loads visible, and destroys the ad in onDestroy.
 */
package com.sellanex.app.uis;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;

import com.sellanex.app.R;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;

import app.strings.StringTable;
import ads.cache.AdManager;
import ads.cache.NativeAdWrapper;
import app.listeners.LoadingStateAdapter;
import app.settings2.AppSettings;

public class DsA extends Activity implements View.OnClickListener {
    /**
     * Set when the binding connects and cleared when it disconnects; while it is null the OK tap
     * does nothing.
     */
    private IOpenVPNServiceInternal vpnService;
    private NativeAdWrapper nativeAd;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };

    /**
     * Waits 400 ms before stopping the VPN and finishing. The field is checked again when the task
     * runs because the service may have disconnected in the meantime.
     */
    private void scheduleDisconnect() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (vpnService != null) {
                    try {
                        vpnService.stopVPN(false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, 400);
    }

    private void loadAd() {
        // The wrapper is shared and owned by AdManager; when it is null no request is made and the
        // ad container is never made visible.
        nativeAd = AdManager.nativeAd1;
        if (nativeAd != null) {
            nativeAd.requestAdWithCallback(new LoadingStateAdapter() {
                @Override
                public void onAdLoaded(boolean visible) {
                    // Only a visible result reveals the container and binds the ad to this
                    // activity's views.
                    if (visible) {
                        findViewById(R.id.adContainer).setVisibility(View.VISIBLE);
                        nativeAd.bindActivity(DsA.this);
                    }
                }
            });
        }
    }

    private void bindButtons() {
        findViewById(R.id.buttonOK).setOnClickListener(this);
        findViewById(R.id.buttonNo).setOnClickListener(this);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, DsA.class);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonOK) {
            // Without a bound service the OK tap is ignored and the screen stays open.
            if (vpnService != null) {
                scheduleDisconnect();
            }
        } else if (id == R.id.buttonNo) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status-bar flag needs API 23, and it is skipped in debug mode.
        if (!AppSettings.isDebugMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // dark status bar icons
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_disconnect);
        bindButtons();
        loadAd();
    }

    @Override
    protected void onDestroy() {
        if (nativeAd != null) {
            // Destroys the ad requested for this screen before the activity goes away.
            nativeAd.destroyAd();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop keeps the connection tied to the started state;
        // BIND_AUTO_CREATE creates the service if it is not running.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(StringTable.lookup(-7345518917978L));
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with the bind in onStart, so each unbind follows a matching bind.
        unbindService(serviceConnection);
    }
}
