/*
 * Sends connectivity changes to the registered listeners. The inner receiver reacts only to
 * CONNECTIVITY_ACTION broadcasts and calls dispatchConnectivityChange. That method reads the
 * current type from NetworkUtils and calls exactly one callback on each listener. The code that
 * owns this notifier fills the listener set and registers the receiver.
 */
package com.zennora.scan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Network connectivity state change notifier.
 */
public final class ConnectivityNotifier {

    public interface ConnectivityListener {

        void onWifiConnected();

        void onDisconnected();

        void onNetworkTypeChanged(int networkType);
    }

    final Set<ConnectivityListener> listeners = new HashSet<ConnectivityListener>();

    final BroadcastReceiver receiver = new ConnectivityReceiver();

    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                dispatchConnectivityChange();
            }
        }
    }

    public final int dispatchConnectivityChange() {

        int networkType = NetworkUtils.getNetworkType();

        if (listeners.isEmpty()) {
            return networkType;
        }

        for (ConnectivityListener listener : listeners) {

            // In NetworkUtils.getNetworkType, 1 means Wi-Fi and 0 means no connection or a type
            // that is neither Wi-Fi nor mobile, so an Ethernet link also reaches onDisconnected;
            // every value from 2 up goes to onNetworkTypeChanged.
            if (networkType == 1) {
                listener.onWifiConnected();
            } else if (networkType == 0) {
                listener.onDisconnected();
            } else {
                listener.onNetworkTypeChanged(networkType);
            }
        }
        return networkType;
    }
}
