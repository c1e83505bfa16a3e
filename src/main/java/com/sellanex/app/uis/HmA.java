/*
 * Runs the main VPN screen: it turns user requests from the event bus into ads, server syncs and
 * VPN launches, and turns the VPN service's broadcasts into a local connection state. A connect
 * request first passes an interstitial. startConnection then marks the screen as connecting,
 * refreshes the geo-IP config when the device id or version code changed, and syncs the server
 * list; the sync callbacks call connectVpn, which starts LaunchVPN. Status broadcasts pass through
 * handleVpnLevel into setConnectionState, which posts StateMessage events for the four holders.
 * The holders are created in onCreate and unregistered in onDestroy, and the service binding is
 * made in onResume and released in onPause.
 */
package com.sellanex.app.uis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.android.gms.ads.AdSize;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sellanex.app.R;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import common.callback.IntentCallback;
import ss.OLOApplication;
import ss.data.LatencyResult;
import ss.latency.LatencyTester;
import app.strings.StringTable;
import ads.cache.AdManager;
import ads.cache.BannerAdWrapper;
import app.api.ConfigCallback;
import app.api.FirebaseSync;
import app.ui.base.DrawerActivity;
import app.model2.AdUnitStore;
import app.model2.GeoIpInfo;
import app.model2.ServerConfig;
import app.model2.ServerRegionStore;
import app.model2.SessionStore;
import app.value.Flag;
import app.value.Marker;
import app.value.ModeHolder;
import app.value.Reserved;
import app.value.StateMessage;
import app.value.StringHolder;
import app.value.TimeFormatter;
import app.value.TimeRange;
import app.keys.BridgeValues;
import app.listeners.ConnectionStateAdapter;
import app.listeners.LoadingStateAdapter;
import app.model.AdType;
import app.model.RequestType;
import app.model.StorageScope;
import app.model.VpnState;
import app.view.JsonParser;
import app.remote.AdDisplayHelper;
import app.remote.FirestoreClient;
import app.remote.UpdateChecker;
import app.settings2.AppSettings;
import app.settings2.CacheEvictor;
import app.settings2.StorageSettings;
import app.ui.holder.ConnectionHolder;
import app.ui.holder.CountryHolder;
import app.ui.holder.MenuHolder;
import app.ui.holder.ThemeHolder;
import app.util.NetworkUtils;
import app.util.SystemInfo;
import app.util.ToastUtil;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HmA extends DrawerActivity {
    /**
     * Binder proxy to the VPN service; null until onServiceConnected runs and again after
     * onServiceDisconnected.
     */
    private IOpenVPNServiceInternal vpnService;
    private ServiceConnection vpnConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };
    /**
     * Set once the back-press interstitial finishes, so the next back press finishes the activity
     * instead of showing the ad again.
     */
    private boolean adShown = false;
    private BannerAdWrapper bannerAd;
    private ThemeHolder themeHolder;
    private CountryHolder countryHolder;
    private ConnectionHolder connectionHolder;
    private MenuHolder menuHolder;
    /**
     * Blocks a second startConnection while one is in progress; the syncServers callbacks and
     * connectVpn clear it.
     */
    private boolean connecting = false;
    /**
     * Last state applied to the screen; setConnectionState compares against it to skip repeated
     * CONNECTING and to reload the banner only when the state really changes.
     */
    private VpnState connectionState;
    /**
     * Runs the delayed after-connect ad step; onDestroy drops its pending tasks.
     */
    private Handler connectAdHandler = new Handler();
    /**
     * Set from Flag events; onStart uses it once to show interstitial9 and then clears it.
     */
    private boolean adPending = false;

    private void initPlaceholder() {

    }

    /**
     * The geo-IP result is not used here: success and error both go on to syncServers with the
     * same flag, so a failed lookup never stops the server sync or the connect that may follow it.
     */
    private void fetchServerConfig(boolean connectAfterSync) {
        FirestoreClient.loadConfig(StorageSettings.getGeoIpUserAgent(), StorageSettings.getGeoIpEndpoint(), new ConfigCallback() {
            @Override
            public void onError(String errorMessage) {
                syncServers(connectAfterSync);
            }

            @Override
            public void onSuccess(GeoIpInfo clientInfo) {
                syncServers(connectAfterSync);
            }
        });
    }

    /**
     * A call made while connecting only shows a toast. Otherwise the state moves to CONNECTING and
     * the server list is refreshed. The geo-IP step runs first when the stored device id or
     * version code differs; for example, a current version code of 12 against a stored 11 goes
     * through fetchServerConfig(true).
     */
    private void startConnection() {
        String deviceId = NetworkUtils.getDeviceId();
        int versionCode = NetworkUtils.getVersionCode(activeContext);
        if (this.connecting) {
            ToastUtil.showLongToast(activeContext, StringTable.lookup(-8084253292890L));
            return;
        }
        // Set before any asynchronous work starts, so a second tap during the sync takes the toast
        // branch above.
        this.connecting = true;
        this.setConnectionState(VpnState.CONNECTING);
        String configDeviceId = AppSettings.getConfigDeviceId();
        int storedVersionCode = AppSettings.getConfigVersionCode();

        if (!TextUtils.equals(deviceId, configDeviceId) || versionCode != storedVersionCode) {
            this.fetchServerConfig(true);
        } else {
            this.syncServers(true);
        }
    }

    private void checkForUpdate() {
        final UpdateChecker update = new UpdateChecker(this);
        update.showUpdateDialog();
    }

    /**
     * Requests a fresh interstitial3, reloads the native ad and the banner, records CONNECTED, and
     * may show the rating dialog before the connected message is posted.
     */
    private void onConnected() {

        AdManager.interstitial3.requestAd();

        if (AdManager.nativeAd1 != null) {
            AdManager.nativeAd1.destroyAd();
            AdManager.nativeAd1.requestAd();
        }

        bannerAd.destroyAndReload();
        connectionState = VpnState.CONNECTED;

        AdDisplayHelper.showRateDialogIfNeeded(activeContext);

        // the ONLY one point to post CONNECTED message
        this.postEvent(new StateMessage(VpnState.CONNECTED, getString(R.string.string_connected)));
    }

    /**
     * Needs createPresenters to have run, because each holder is dereferenced.
     */
    private void releasePresenters() {
        this.themeHolder.unregisterBus();
        this.countryHolder.unregisterBus();
        this.connectionHolder.unregisterBus();
        this.menuHolder.unregisterBus();
    }

    /**
     * Mode 0 reports CONNECTED at once and shows interstitial2 after delayMillis if it is
     * loaded. Any other mode requests interstitial2 after the delay and
     * reports CONNECTED only from its loading callback, after show().
     */
    private void scheduleAdAfterConnect(int adMode, int delayMillis) {
        Runnable handlerCase;

        switch (adMode) {
            case 0:
                // In mode 0 the connected state is posted before the delay starts, so the screen
                // updates whatever happens with the ad.
                this.onConnected();
                handlerCase = new Runnable() {
                    @Override
                    public void run() {
                        // Nothing follows this ad, so the callback is empty.
                        ConnectionStateAdapter callback = new ConnectionStateAdapter() {
                            @Override
                            public void onAdDone(boolean isLoading) {
                            }
                        };

                        AdManager.interstitial2.showWhenLoaded(callback);
                    }
                };
                break;

            default:
                handlerCase = new Runnable() {
                    @Override
                    public void run() {
                        LoadingStateAdapter callback = new LoadingStateAdapter() {
                            @Override
                            public void onAdLoaded(boolean isConnected) {
                                // In this mode the connected message is posted only from here,
                                // after the loaded ad is shown.
                                AdManager.interstitial2.show();
                                onConnected();
                            }
                        };

                        AdManager.interstitial2.requestAdWithCallback(callback);
                    }
                };
                break;
        }

        // A delay of 0 runs the step on the next pass of the main loop; a delay of 3000 runs it
        // three seconds later, unless onDestroy removes it first.
        connectAdHandler.postDelayed(handlerCase, delayMillis);
    }

    /**
     * Loads the banner from ad unit index 1. interstitial20 is preloaded when slot 1 or slot 2 of
     * its flag is on; the connect path checks slot 1 and the disconnect path checks slot 2.
     */
    private void setupBanner() {
        bannerAd = new BannerAdWrapper(this.activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 1), AdSize.SMART_BANNER);
        bannerAd.setContainer(findViewById(R.id.banner));
        bannerAd.load();

        if (AdManager.isAdFlag20Enabled(1) || AdManager.isAdFlag20Enabled(2)) {
            AdManager.interstitial20.requestAd();
        }
    }

    /**
     * Each holder receives this activity; releasePresenters undoes their bus registration.
     */
    private void createPresenters() {
        this.themeHolder = new ThemeHolder(this);
        this.countryHolder = new CountryHolder(this);
        this.connectionHolder = new ConnectionHolder(this);
        this.menuHolder = new MenuHolder(this);
    }

    /**
     * Checked in order VpnStatus.isConnected(), then VpnStatus.isRunning(); the result goes straight to the status presenter instead
     * of through the bus.
     */
    private void restoreConnectionState() {
        if (VpnStatus.isConnected()) {
            // The field is assigned directly, not through setConnectionState, so reopening the
            // screen on a live VPN does not schedule the after-connect ad again.
            connectionState = VpnState.CONNECTED;
            this.connectionHolder.onMessageEvent(new StateMessage(connectionState, getString(R.string.string_connected)));
        } else if (VpnStatus.isRunning()) {
            // setConnectionState also posts a CONNECTING message on the bus when the state
            // changes, in addition to the direct call on the next line.
            this.setConnectionState(VpnState.CONNECTING);
            this.connectionHolder.onMessageEvent(new StateMessage(VpnState.CONNECTING, getString(R.string.state_connecting)));
        } else {
            this.connectionState = VpnState.DISCONNECTED;
            this.connectionHolder.onMessageEvent(new StateMessage(connectionState, StringTable.lookup(-8028418718042L)));
        }
    }

    /**
     * The receivers registered here feed VPN status, duration and time-range broadcasts into
     * events. When a current server exists, its display name is posted.
     */
    private void setupEventsAndState() {
        this.registerEventBus();
        this.registerBroadcastReceivers();

        LatencyResult serverItem = LatencyTester.getCurrentServer();
        if (serverItem != null) {
            this.postEvent(new StringHolder(serverItem.getDisplayName()));
        }
    }

    private void checkAutoConnect() {
        // only when online and no VPN is up
        if (NetworkUtils.isOnline(this) && !SystemInfo.hasListedInterfaceUp() && !VpnStatus.isVPNActive()) {
            // load the server list without connecting
            if (TextUtils.isEmpty(SessionStore.getIsp())) {
                // An empty stored ISP sends the sync through the geo-IP lookup first; in both
                // branches connectAfterSync is false.
                this.fetchServerConfig(false);
            } else {
                this.syncServers(false);
            }
        }

    }

    /**
     * connectAfterSync decides whether connectVpn runs once the server list is synced. Success and failure both
     * clear connecting, post Marker when the connection mode is -1 or Reserved otherwise, and then
     * connect if asked.
     */
    private void syncServers(boolean connectAfterSync) {
        // The stored DATA version is the start of the fetched record range; when nothing has been
        // fetched yet the cache is cleared first.
        if (StorageSettings.getFetchedVersion(StorageScope.DATA) == BridgeValues.getInitialVersion()) {
            CacheEvictor.clearCache();
        }

        // Each document overwrites the stored DATA version with its own version field, so the
        // version left after the loop is the one from the last document read.
        FirestoreClient.FetchCallback listener = new FirestoreClient.FetchCallback() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                for (QueryDocumentSnapshot document : snapshot) {
                    String docId = document.getId();
                    Map<String, Object> data = document.getData();

                    StorageSettings.setFetchedVersion(StorageScope.DATA, ((Long) data.get(BridgeValues.getVersionField())));

                    if (TextUtils.equals(docId, BridgeValues.getRegionsDocument())) {

                        // The regions document replaces the whole region store. Items under the
                        // ports of the current connection mode are then removed from the cache.
                        ServerRegionStore.saveAll(JsonParser.parseRecords(data));
                        CacheEvictor.removeItems(ServerRegionStore.getPortsById(SessionStore.getConnectionMode()));

                    } else {

                        // Any other document is parsed as one server entry and cached only when
                        // parsing returns a non-null result.
                        LatencyResult server = JsonParser.parseSettings(data);
                        if (server != null) {
                            CacheEvictor.saveItem(server);
                        }
                    }
                }

                connecting = false;
                // Eviction runs before Marker or Reserved is posted, so the handlers of those
                // events read the cache after it has been trimmed.
                CacheEvictor.evictIfNeeded();
                if (SessionStore.getConnectionMode() == -1) {

                    postEvent(new Marker());
                } else {

                    postEvent(new Reserved());
                }

                if (connectAfterSync) {
                    connectVpn();
                }
            }

            @Override
            public void onFailure() {
                // The steps match onSuccess but run in a different order: connecting is cleared
                // after the event is posted. connectVpn clears it again in any case.
                CacheEvictor.evictIfNeeded();
                if (SessionStore.getConnectionMode() == -1) {
                    postEvent(new Marker());
                } else {
                    postEvent(new Reserved());
                }

                connecting = false;
                if (connectAfterSync) {
                    connectVpn();
                }
            }
        };

        // The same connection mode that decides between Marker and Reserved also goes into the
        // query.
        FirestoreClient.fetchServerDocuments(StorageSettings.getFetchedVersion(StorageScope.DATA), SessionStore.getConnectionMode(), listener);
    }

    private void registerBroadcastReceivers() {

        IntentCallback stateCallback = new IntentCallback() {
            @Override
            public void onIntent(Intent intent) {
                if (intent == null) {
                    return;
                }

                // Enum valueOf throws IllegalArgumentException for a name it does not know and
                // NullPointerException when the extra is missing.
                ConnectionStatus level = ConnectionStatus.valueOf(intent.getStringExtra(StringTable.lookup(-7470072969562L)));
                handleVpnLevel(level);
            }
        };
        registerIntentReceiver(StringTable.lookup(-7680526367066L), stateCallback);

        IntentCallback durationCallback = new IntentCallback() {
            @Override
            public void onIntent(Intent intent) {
                if (intent == null) {
                    return;
                }
                // A missing extra reads as 0.
                long value = intent.getLongExtra(StringTable.lookup(-7500137740634L), 0);
                postEvent(new TimeFormatter(value));
            }
        };

        registerIntentReceiver(StringTable.lookup(-7792195516762L), durationCallback);

        IntentCallback timeCallback = new IntentCallback() {
            @Override
            public void onIntent(Intent intent) {
                if (intent == null) {
                    return;
                }

                long b = intent.getLongExtra(StringTable.lookup(-7521612577114L), 0);
                long a = intent.getLongExtra(StringTable.lookup(-7534497479002L), 0);

                // The value read second is passed as the first argument of TimeRange.
                postEvent(new TimeRange(a, b));
            }
        };

        registerIntentReceiver(StringTable.lookup(-7908159633754L), timeCallback);
    }

    /**
     * Starts this screen from any context with a plain explicit intent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HmA.class);
        context.startActivity(intent);
    }

    /**
     * Clears connecting even when no server is usable. AppSettings is initialised before the
     * current server is read. The VPN is launched only when the server has a non-empty config;
     * otherwise a toast is shown and the state returns to DISCONNECTED.
     */
    private void connectVpn() {
        connecting = false;
        AppSettings.initialize(activeContext);
        LatencyResult result = LatencyTester.getCurrentServer();
        if (result != null && !TextUtils.isEmpty(result.getConfig())) {
            // If startConnection already set CONNECTING, this call returns early in
            // setConnectionState, so only the status text below is posted.
            this.setConnectionState(VpnState.CONNECTING);
            this.showStatusMessage(getString(R.string.state_connecting));
            Intent i = new Intent(OLOApplication.Companion.getContext(), LaunchVPN.class);
            i.putExtra(StringTable.lookup(-8157267736922L), result.getName());
            i.putExtra(StringTable.lookup(-8320476494170L), result.getConfig());
            i.putExtra(StringTable.lookup(-8372016101722L), result.getCountry());
            // The port is narrowed to int for the intent extra.
            i.putExtra(StringTable.lookup(-8414965774682L), (int) result.getPort());
            i.setAction(StringTable.lookup(-8462210414938L));
            startActivity(i);
        } else {
            ToastUtil.showLongResource(activeContext, R.string.message_loading_server);
            this.setConnectionState(VpnState.DISCONNECTED);
        }
    }

    /**
     * A null state tells the receiver to show the text without changing the state.
     */
    private void showStatusMessage(String message) {
        this.postEvent(new StateMessage(null, message));
    }

    /**
     * A repeated CONNECTING returns without posting anything. CONNECTED never posts here and
     * leaves that to the after-connect ad step. Any other state runs its branch on every call,
     * even a repeat: it adds the connected time, shows interstitial20 and posts the message.
     */
    private void setConnectionState(VpnState state) {
        StateMessage message = null;
        if (state == VpnState.CONNECTING) {
            if (connectionState == state) {
                return;
            }
            connectionState = state;
            message = new StateMessage(connectionState, getString(R.string.state_connecting));
        } else if (state == VpnState.CONNECTED) {

            // The cache limit is reset to 0 on every CONNECTED call, so the amount the
            // disconnected branch adds to the connected time counts from this connection.
            AppSettings.setCacheLimit(0);

            // A repeated CONNECTED only resets the cache limit; no second ad step is scheduled.
            if (connectionState != state) {
                // The ad unit named with the interstitial key plus "2" holds the delay, in whole
                // seconds, in its host field. For example, a host of "5" gives 5000 ms, and "abc"
                // fails to parse and gives 0.
                ServerConfig enabled = AdUnitStore.findByName(AdUnitStore.getAll(), AdUnitStore.interstitialKey + "2");
                int delayMillis = 0;
                // configured delay, seconds to milliseconds
                if (enabled != null && enabled.isAllowed() && !TextUtils.isEmpty(enabled.getHost())) {
                    try {
                        delayMillis = Integer.parseInt(enabled.getHost()) * 1000;
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        delayMillis = 0;
                    }
                }

                // Slot 1 of the interstitial2 flag chooses mode 1, which waits for the ad to load
                // before posting CONNECTED; otherwise mode 0 posts it at once.
                if (AdManager.isAdFlag2Enabled(1)) {
                    scheduleAdAfterConnect(1, delayMillis);
                } else {
                    scheduleAdAfterConnect(0, delayMillis);
                }
            }
            return;

        } else {
            if (connectionState != state) {
                // The banner is reloaded only on a real change of state, before the new state is
                // stored.
                bannerAd.destroyAndReload();
                connectionState = state;

            }

            try {
                long cacheLimit = AppSettings.getCacheLimit();
                // Adds the cache limit to the stored connected time; for example, 100 stored plus
                // a limit of 40 gives 140. Any exception is swallowed, so the ad and the message
                // below still run.
                SessionStore.setConnectedTime(SessionStore.getConnectedTime() + cacheLimit);
                FirebaseSync.pushConnectedTime(activeContext);
            } catch (Exception ex) {
            }

            ConnectionStateAdapter callback = new ConnectionStateAdapter() {
                @Override
                public void onAdDone(boolean isLoading) {
                    if (AdManager.isAdFlag20Enabled(2)) {
                        AdManager.interstitial20.requestAd();
                    }
                }
            };
            // After the ad, interstitial20 is requested again when slot 2 of its flag is on, so it
            // is ready for the next disconnect.
            AdManager.interstitial20.showIfEnabled(AdManager.isAdFlag20Enabled(2), callback);
            message = new StateMessage(state, StringTable.lookup(-8578174531930L));
        }
        // Reached only for CONNECTING and for the other non-CONNECTED states; the CONNECTED branch
        // has already returned.
        postEvent(message);
    }

    /**
     * The three basic levels map to a state first. When VpnStatus.isRunning() holds, some other levels override
     * the state or add a progress text. Levels not listed change nothing. The state is applied
     * before the text is shown.
     */
    private void handleVpnLevel(ConnectionStatus level) {
        VpnState state = null;
        String message = null;

        if (level == ConnectionStatus.LEVEL_DISCONNECTING) {
            state = VpnState.DISCONNECTED;
        } else if (level == ConnectionStatus.LEVEL_STARTING) {
            state = VpnState.CONNECTING;
        } else if (level == ConnectionStatus.LEVEL_CONNECTED) {
            state = VpnState.CONNECTED;
        }

        // For example, LEVEL_CONNECTING_NO_SERVER_REPLY_YET while running gives CONNECTING plus
        // the waiting text. LEVEL_CONNECTED while not running gives CONNECTED with no text.
        if (VpnStatus.isRunning()) {
            switch (level) {
                case LEVEL_VPNPAUSED:
                case LEVEL_AUTH_FAILED:
                    state = VpnState.DISCONNECTED;
                    break;
                case LEVEL_START:
                    message = getString(R.string.string_starting);
                    break;
                case LEVEL_CONNECTING_SERVER_REPLIED:
                    message = getString(R.string.string_authenticating);
                    break;
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                    state = VpnState.CONNECTING;
                    message = getString(R.string.string_waiting_response);
                    break;
                default:
                    break;
            }

        }

        if (state != null) {
            this.setConnectionState(state);
        }
        if (message != null) {
            this.showStatusMessage(message);
        }
    }

    @Override
    public void applySavedTheme() {
        if (AppSettings.isDarkTheme()) {
            this.setTheme(R.style.HomeThemeDark);
        } else {
            this.setTheme(R.style.HomeThemeWhite);
        }
    }

    /**
     * Exit goes through onBackPressed, so it passes the same interstitial gate as the back key.
     */
    protected void onExitClicked() {
        super.onExitClicked();
        onBackPressed();
    }

    /**
     * Request code 101 starts the boost with 0; the result code is not checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            this.menuHolder.startBoost(0);
        }
    }

    @Override
    public void onBackPressed() {
        // When slot 6 of the interstitial9 flag is on, the first back press only shows the ad, and
        // its callback sets adShown. A later press finishes the screen. With the flag off, the
        // screen finishes at once.
        if (AdManager.isAdFlag9Enabled(6) && !adShown) {

            ConnectionStateAdapter callback = new ConnectionStateAdapter() {
                @Override
                public void onAdDone(boolean isLoading) {
                    adShown = true;
                }
            };
            AdManager.interstitial9.showIfEnabled(true, callback);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // createPresenters must come before restoreConnectionState, which calls connectionHolder
        // directly. setupBanner creates the bannerAd that later state changes reload.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_home);
        this.checkAutoConnect();
        this.setupBanner();
        this.createPresenters();
        this.setupEventsAndState();
        this.restoreConnectionState();
        this.initPlaceholder();
        this.checkForUpdate();
    }

    @Override
    protected void onDestroy() {
        // A delayed after-connect ad step must not run on the destroyed screen.
        connectAdHandler.removeCallbacksAndMessages(null);
        // Uses the banner created in onCreate; then each holder leaves the bus before the base
        // class is torn down.
        this.bannerAd.destroy();
        this.releasePresenters();
        super.onDestroy();
    }

    /**
     * CONNECT goes through one of two interstitials: interstitial3 then DsA when VpnStatus.isRunning() holds,
     * otherwise interstitial20 then startConnection. SERVER opens SvA for mode -1 and ServerListActivity2
     * otherwise. GET_MORE_TIME and SETTING are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final ModeHolder event) {
        if (event.getMode() == RequestType.CONNECT) {

            if (!NetworkUtils.isOnline(this)) {
                ToastUtil.showLongToast(this, getString(R.string.string_offline_message));
                // Offline only a running VPN's disconnect goes on; a new connection can't start.
                if (!VpnStatus.isRunning()) {
                    return;
                }
            }

            if (VpnStatus.isRunning()) {

                ConnectionStateAdapter callback = new ConnectionStateAdapter() {
                    @Override
                    public void onAdDone(boolean isLoading) {
                        DsA.start(activeContext);
                    }
                };

                // DsA opens from the ad callback, so it follows the interstitial3 step.
                AdManager.interstitial3.showIfLoaded(callback);

            } else {
                ConnectionStateAdapter callback = new ConnectionStateAdapter() {
                    @Override
                    public void onAdDone(boolean isLoading) {

                        // interstitial20 is requested again before connecting, so another ad is
                        // ready for the next tap.
                        if (AdManager.isAdFlag20Enabled(1)) {
                            AdManager.interstitial20.requestAd();
                        }
                        startConnection();
                    }
                };
                AdManager.interstitial20.showIfEnabled(AdManager.isAdFlag20Enabled(1), callback);
            }

        } else if (event.getMode() == RequestType.SERVER) {

            ConnectionStateAdapter callback = new ConnectionStateAdapter() {
                @Override
                public void onAdDone(boolean isLoading) {

                    // Re-requests interstitial9 for later use before the server list opens.
                    if (AdManager.isAdFlag9Enabled(1)) {
                        AdManager.interstitial9.requestAd();
                    }

                    if (SessionStore.getConnectionMode() == -1) {
                        SvA.start(activeContext);
                    } else {
                        ServerListActivity2.start(activeContext);
                    }
                }
            };
            AdManager.interstitial9.showIfEnabled(AdManager.isAdFlag9Enabled(1), callback);

        } else if (event.getMode() == RequestType.GET_MORE_TIME) {
            return;

        } else if (event.getMode() == RequestType.SETTING) {
            return;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Flag event) {
        // Only recorded here; onStart acts on it.
        adPending = event.isEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Marker event) {
        LatencyResult result = LatencyTester.getCurrentServer();
        if (result != null) {
            this.postEvent(new StringHolder(result.getDisplayName()));
            // The server id is pushed only when it differs from the last one pushed; for example,
            // last 7 and current 9 pushes 9 and stores 9.
            if (SessionStore.getLastServerId() != result.getServerId()) {
                FirebaseSync.pushServer(activeContext, result.getServerId());
                SessionStore.setLastServerId((int) result.getServerId());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Reserved event) {

        String serverId = AppSettings.getSelectedServerId();

        // With no selected server nothing is posted or counted.
        if (!TextUtils.isEmpty(serverId)) {
            // The name comes from the selected id, but the id that is pushed comes from the
            // current server in LatencyTester.
            this.postEvent(new StringHolder(LatencyResult.Resolver.getName(serverId)));
            LatencyResult serverItem = LatencyTester.getCurrentServer();

            if (serverItem != null && SessionStore.getLastServerId() != serverItem.getServerId()) {
                FirebaseSync.pushServer(activeContext, serverItem.getServerId());
                SessionStore.setLastServerId((int) serverItem.getServerId());
            }
        }
    }

    @Override
    protected void onPause() {
        this.bannerAd.pause();
        // Releases the binding made in onResume, so the service connection exists only while the
        // screen is in the foreground.
        unbindService(vpnConnection);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.bannerAd.resume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(StringTable.lookup(-7555972315482L));
        // BIND_AUTO_CREATE starts the service if it is not already running; vpnConnection receives
        // the binder.
        bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (adPending) {
            ConnectionStateAdapter callback = new ConnectionStateAdapter() {
                @Override
                public void onAdDone(boolean isLoading) {

                    if (AdManager.isAdFlag9Enabled(0)) {
                        AdManager.interstitial9.requestAd();
                    }
                }
            };
            // Shown only when a Flag event asked for it; the callback requests interstitial9 again
            // when slot 0 of its flag is on.
            AdManager.interstitial9.showIfEnabled(AdManager.isAdFlag9Enabled(0), callback);
        }
        // Cleared whether or not the ad ran, so one Flag gives at most one show.
        adPending = false;
    }
}
