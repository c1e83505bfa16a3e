// Stand-in for the OpenVPN engine (de.blinkt.openvpn); it opens no tunnel.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.strings.StringTable;

/**
 * Steps through the connection levels on the main looper and broadcasts them the way the app
 * listens for them; while connected it broadcasts the connected time and zero traffic once a
 * second. No tunnel is opened.
 */
public class OpenVPNService extends Service {

    static final long STEP_DELAY_MS = 300;
    static final long TICK_MS = 1000;

    private static final ConnectionStatus[] STEPS = {
            ConnectionStatus.LEVEL_STARTING,
            ConnectionStatus.LEVEL_START,
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTED,
    };

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN(replaceConnection);
        }
    };

    private String serverName;
    private String config;
    private String country;
    private int port;

    private int nextStep;
    private long connectedSeconds;

    private final Runnable stepper = new Runnable() {
        @Override
        public void run() {
            ConnectionStatus level = STEPS[nextStep++];
            setLevel(level);
            if (level == ConnectionStatus.LEVEL_CONNECTED) {
                connectedSeconds = 0;
                handler.post(ticker);
            } else {
                handler.postDelayed(this, STEP_DELAY_MS);
            }
        }
    };

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            Intent time = new Intent(StringTable.lookup(-7792195516762L));
            time.putExtra(StringTable.lookup(-7500137740634L), connectedSeconds);
            send(time);
            Intent traffic = new Intent(StringTable.lookup(-7908159633754L));
            traffic.putExtra(StringTable.lookup(-7521612577114L), 0L);
            traffic.putExtra(StringTable.lookup(-7534497479002L), 0L);
            send(traffic);
            connectedSeconds++;
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            serverName = intent.getStringExtra(StringTable.lookup(-8157267736922L));
            config = intent.getStringExtra(StringTable.lookup(-8320476494170L));
            country = intent.getStringExtra(StringTable.lookup(-8372016101722L));
            port = intent.getIntExtra(StringTable.lookup(-8414965774682L), 0);
        }
        handler.removeCallbacks(stepper);
        handler.removeCallbacks(ticker);
        nextStep = 0;
        // Unlike the real service, which runs OpenVPN on the config it is given and reports the
        // levels that connection reaches, this stub keeps the extras unused and just advances
        // through STEPS every STEP_DELAY_MS, so every start ends in LEVEL_CONNECTED after 5 × 300
        // = 1500 ms and auth failure never occurs.
        handler.postDelayed(stepper, STEP_DELAY_MS);
        return START_NOT_STICKY;
    }

    private boolean stopVPN(boolean replaceConnection) {
        handler.removeCallbacks(stepper);
        handler.removeCallbacks(ticker);
        setLevel(ConnectionStatus.LEVEL_DISCONNECTING);
        setLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(stepper);
        handler.removeCallbacks(ticker);
        super.onDestroy();
    }

    private void setLevel(ConnectionStatus level) {
        VpnStatus.updateState(level);
        Intent intent = new Intent(StringTable.lookup(-7680526367066L));
        intent.putExtra(StringTable.lookup(-7470072969562L), level.name());
        send(intent);
    }

    private void send(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
