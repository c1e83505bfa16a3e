package app.core.common.base;

import androidx.appcompat.app.AppCompatActivity;

import com.zennora.scan.util.ConnectivityNotifier;

/**
 * A screen that ForegroundTracker follows while it is started. One that is connectivity aware
 * also hears of the network's changes while started.
 */
public abstract class ConnectivityActivity extends AppCompatActivity implements ConnectivityNotifier.ConnectivityListener {
    public boolean isConnectivityAware() {
        return false;
    }

    @Override
    public void onWifiConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onNetworkTypeChanged(int networkType) {
    }
}
