/*
 * Runs the splash screen: it starts the logo animation and, unless a network-interface check halts
 * startup with a blocking dialog, fetches remote configuration and stores each recognised
 * document. After that fetch succeeds or fails, initAfterConfig does a geo-IP lookup, subscribes
 * to messaging topics, pushes session data, sets up ads and only then sets dataLoaded. The
 * animation's stop callback sets animationDone, and both paths plus the agree button call
 * navigateWhenReady, which moves on only when every condition holds. newIntent and
 * cancelNotificationFromIntent use the same three extra keys, so a launch from a notification can
 * dismiss that notification.
 */
package com.sellanex.app.uis;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sellanex.app.R;

import de.blinkt.openvpn.core.VpnStatus;

import com.github.florent37.viewanimator.AnimationBuilder;
import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import app.api.ConfigCallback;
import app.api.FirebaseSync;
import app.keys.BridgeValues;
import app.listeners.ConnectionStateAdapter;
import app.model.AdType;
import app.model.StorageScope;
import app.model2.AdUnitStore;
import app.model2.ConnectionSettings;
import app.model2.PresetServers;
import app.model2.RankedServerStore;
import app.model2.ServerProfile;
import app.model2.ServerRegionStore;
import app.model2.SessionStore;
import app.remote.FirestoreClient;
import app.settings2.AppSettings;
import app.settings2.CacheEvictor;
import app.settings2.StorageSettings;
import app.strings.StringTable;
import app.ui.base.BaseActivity;
import app.ui.dialog.MessageDialog;
import app.util.NetworkUtils;
import app.util.SystemInfo;
import app.util.ToastUtil;
import app.view.JsonParser;
import ads.cache.AdManager;
import ads.cache.BannerAdWrapper;
import app.model2.GeoIpInfo;

import java.util.Map;

/**
 * Splash screen. It leaves only after two separate async steps have both finished: the remote data
 * load and the logo animation. On top of that, navigation stays blocked while
 * AppSettings.isTermsAgreed() is false, and only the agree button sets it true.
 */
public class SpA extends BaseActivity implements View.OnClickListener {
    private View viewLogo;
    private View viewLogoOutline;
    private LinearLayout layoutTerms;
    private TextView textTerms;
    private Button buttonAgree;

    /**
     * Set by the animation's stop callback and by initAfterConfig respectively; navigateWhenReady
     * needs both, so whichever async step finishes second triggers navigation.
     */
    private boolean animationDone = false;
    private boolean dataLoaded = false;
    /**
     * Per-instance record that the agree button was tapped in this run, unlike the persisted
     * AppSettings flag; it selects the language-picker route in navigateWhenReady.
     */
    private boolean termsAgreed = false;
    /**
     * Stays null until initAfterConfig runs, and stays null for good if the startup dialog stops
     * the config load, which is why the lifecycle methods check it.
     */
    BannerAdWrapper bannerAd;
    /**
     * Country code for the messaging topic: it starts as the device value from SystemInfo in
     * onCreate and is replaced by the geo-IP country on a successful lookup.
     */
    String topic;

    static {
        StringTable.lookup(-9291139103066L);
    }

    /**
     * The terms text and agree button start hidden; initAfterConfig reveals them only once data
     * has loaded and terms are still not agreed.
     */
    private void initViews() {
        viewLogo = findViewById(R.id.viewLogo);
        viewLogoOutline = findViewById(R.id.viewLogoO);
        layoutTerms = findViewById(R.id.layoutTerms);
        textTerms = findViewById(R.id.textTerms);
        buttonAgree = findViewById(R.id.buttonAgree);

        buttonAgree.setOnClickListener(this);
        textTerms.setOnClickListener(this);
        buttonAgree.setVisibility(View.GONE);
        layoutTerms.setVisibility(View.GONE);
    }

    /**
     * Passes the stored ROOT version to the fetch, then routes each returned document by its ID to
     * the matching parser and store; documents with other IDs are ignored. Success and failure
     * both continue to initAfterConfig, so a failed fetch still lets startup proceed on previously
     * stored values.
     */
    private void loadRemoteConfig() {
        long rootVersion = StorageSettings.getFetchedVersion(StorageScope.ROOT);
        FirestoreClient.fetchConfigDocuments(rootVersion, new FirestoreClient.FetchCallback() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                for (QueryDocumentSnapshot document : snapshot) {
                    String docId = document.getId();
                    Map<String, Object> data = document.getData();
                    Long version = (Long) data.get(BridgeValues.getVersionField());
                    // Every document overwrites the same ROOT version, so after the loop the
                    // stored value is the version of the last document iterated. A missing version
                    // field gives null, which is passed through unchanged.
                    StorageSettings.setFetchedVersion(StorageScope.ROOT, version);

                    if (TextUtils.equals(docId, BridgeValues.getMetaDocument())) {
                        ConnectionSettings account = JsonParser.parseProfile(data);
                        if (account != null) StorageSettings.setMetaSettings(account);
                    } else if (TextUtils.equals(docId, BridgeValues.getAdUnitsDocument())) {
                        AdUnitStore.saveAll(JsonParser.parseEntries(data));
                    } else if (TextUtils.equals(docId, BridgeValues.getPresetsDocument())) {
                        PresetServers.saveServers(JsonParser.parseNotices(data));
                        // Runs right after the presets are saved, so the geo-IP hosts it writes
                        // are in place before initAfterConfig reads them.
                        saveSelectedServers();
                    } else if (TextUtils.equals(docId, BridgeValues.getStringsDocument())) {
                        StorageSettings.setStringList(JsonParser.parseStrings(data));
                    } else if (TextUtils.equals(docId, BridgeValues.getAppsDocument())) {
                        RankedServerStore.saveServers(JsonParser.parseNumberedRecords(data));
                    } else if (TextUtils.equals(docId, BridgeValues.getRegionsDocument())) {
                        ServerRegionStore.saveAll(JsonParser.parseRecords(data));
                        // With the new regions stored, the ports for the current connection mode
                        // are handed to CacheEvictor.removeItems.
                        CacheEvictor.removeItems(ServerRegionStore.getPortsById(SessionStore.getConnectionMode()));
                    }
                }
                initAfterConfig();
            }
            @Override
            public void onFailure() { initAfterConfig(); }
        });
    }

    /**
     * Builds a splash intent carrying a notification's title, message and ID under the same keys
     * that cancelNotificationFromIntent reads back.
     */
    public static Intent newIntent(Context caller, String title, String msg, int id) {
        Intent intent = new Intent(caller, SpA.class);
        intent.putExtra(StringTable.lookup(-8745678256474L), title);
        intent.putExtra(StringTable.lookup(-8771448060250L), msg);
        intent.putExtra(StringTable.lookup(-8801512831322L), id);
        return intent;
    }

    /**
     * Fades the logo in while it rises from 100 dp to 0 dp over 1200 ms and the outline swings,
     * then plays a small bounce; animationDone becomes true only when the whole set stops.
     */
    private void startLogoAnimation() {
        AnimationBuilder fadeIn = ViewAnimator.animate(viewLogo);
        fadeIn.alpha(0f, 1f);
        fadeIn.dp();
        fadeIn.translationY(100f, 80f, 60f, 40f, 20f, 0f);
        fadeIn.duration(1200L);

        // andAnimate runs the outline's swing in parallel with the fade-in, while thenAnimate
        // below queues the bounce after both.
        AnimationBuilder swing = fadeIn.andAnimate(viewLogoOutline);
        swing.rotation(0f, -15f, 15f, 90f, -15f, 15f, 0f);

        AnimationBuilder bounce = swing.thenAnimate(viewLogo);
        bounce.dp();
        bounce.translationY(0f, 6f, 0f, 3f, 0f);
        ViewAnimator animatorSet = bounce.start();
        animatorSet.duration(6000L);
        animatorSet.onStop(new AnimationListener.Stop() {
            @Override
            public void onStop() {
                animationDone = true;
                navigateWhenReady();
            }
        });
        animatorSet.start();
    }

    /**
     * Called from the animation stop, the end of data loading and the agree button. It acts only
     * once both flags are set and isTermsAgreed() is true. finish() runs before the next screen
     * starts, so the splash is not left on the back stack.
     */
    private void navigateWhenReady() {
        // Either async step can finish first; returning early here leaves the move to whichever
        // one finishes later.
        if (!dataLoaded || !animationDone) return;
        if (!AppSettings.isTermsAgreed()) return;
        // termsAgreed is set only by the agree button in this instance, so it leads to the
        // language picker in startup mode. A run where isTermsAgreed() was already true goes through
        // the interstitial to HmA instead.
        if (termsAgreed) {
            finish();
            startActivity(StLA.createIntent(activeContext));
        } else {
            // finish and the HmA start run inside onAdDone, so they wait for showIfLoaded to call
            // back.
            AdManager.interstitial1.showIfLoaded(new ConnectionStateAdapter() {
                @Override
                public void onAdDone(boolean isLoading) {
                    finish();
                    HmA.start(activeContext);
                }
            });
        }
    }

    /**
     * A setting is overwritten only when its preset exists; otherwise the previously stored value is
     * kept.
     */
    private void saveSelectedServers() {
        // Each of the three presets, when found, stores its host string as the setting value, the
        // rate-dialog interval included.
        ServerProfile secondary = PresetServers.findGeoIpUserAgentPreset();
        if (secondary != null) StorageSettings.setGeoIpUserAgent(secondary.getHost());
        ServerProfile primary = PresetServers.findGeoIpEndpointPreset();
        if (primary != null) StorageSettings.setGeoIpEndpoint(primary.getHost());
        ServerProfile stored = PresetServers.findRateDialogIntervalPreset();
        if (stored != null) StorageSettings.setRateDialogInterval(stored.getHost());
    }

    /**
     * The geo-IP settings are read here so that values just written by saveSelectedServers are used. Both
     * branches do the same startup work. The only difference is that success replaces topic with
     * the geo country code.
     */
    private void initAfterConfig() {
        FirestoreClient.loadConfig(StorageSettings.getGeoIpUserAgent(), StorageSettings.getGeoIpEndpoint(), new ConfigCallback() {
            @Override
            public void onError(String message) {
                // On this path topic still holds the device country code from onCreate, so the
                // subscription uses that value when it is non-empty.
                if (!TextUtils.isEmpty(topic)) {
                    FirebaseMessaging.getInstance().subscribeToTopic(StringTable.lookup(-8689843681626L) + topic);
                }

                // Session push, session init, stats push and time sync all run before initBanner,
                // and dataLoaded is set only after them, on both paths.
                FirebaseSync.pushSession();
                SessionStore.initialize();
                FirebaseSync.pushAllStats(activeContext);
                FirebaseSync.syncTimeOffset(activeContext);
                initBanner();
                dataLoaded = true;
                // The terms and agree button appear only while isTermsAgreed() is false, which is the
                // same state that blocks navigation.
                if (!AppSettings.isTermsAgreed()) {
                    layoutTerms.setVisibility(View.VISIBLE);
                    buttonAgree.setVisibility(View.VISIBLE);
                }
                navigateWhenReady();
            }

            @Override
            public void onSuccess(GeoIpInfo geoIpInfo) {
                // A null or empty country code from the lookup still replaces the device value and
                // skips the subscription.
                topic = geoIpInfo.getCountryCode();
                if (!TextUtils.isEmpty(topic)) {
                    FirebaseMessaging.getInstance().subscribeToTopic(StringTable.lookup(-8634009106778L) + topic);
                }

                FirebaseSync.pushSession();
                SessionStore.initialize();
                FirebaseSync.pushAllStats(activeContext);
                FirebaseSync.syncTimeOffset(activeContext);
                initBanner();
                dataLoaded = true;
                if (!AppSettings.isTermsAgreed()) {
                    layoutTerms.setVisibility(View.VISIBLE);
                    buttonAgree.setVisibility(View.VISIBLE);
                }
                navigateWhenReady();
            }
        });
    }

    /**
     * Cancels only when the title and message extras are both non-empty and the ID is non-zero; a
     * plain launch without extras does nothing.
     */
    private void cancelNotificationFromIntent() {
        String title = getIntent().getStringExtra(StringTable.lookup(-8745678256474L));
        String msg = getIntent().getStringExtra(StringTable.lookup(-8771448060250L));
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(msg)) return;
        int id = getIntent().getIntExtra(StringTable.lookup(-8801512831322L), 0);
        if (id != 0) {
            NotificationManager manager = (NotificationManager) getSystemService(StringTable.lookup(-9235304528218L));
            manager.cancel(id);
        }
    }

    private void initBanner() {
        // Uses banner slot 0 as a medium rectangle; this runs after the config step, so ad unit
        // IDs saved by loadRemoteConfig in this run are already stored.
        bannerAd = new BannerAdWrapper(activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 0), AdSize.MEDIUM_RECTANGLE);
        bannerAd.setContainer(findViewById(R.id.banner));
        bannerAd.load();
        AdManager.initAds();
        // interstitial9 is only requested here; this screen never shows it.
        AdManager.interstitial9.requestAd();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonAgree) {
            // This is set before termsAgreed so that the isTermsAgreed() gate in navigateWhenReady
            // passes.
            AppSettings.setTermsAgreed(true);
            termsAgreed = true;
            navigateWhenReady();
        } else if (id == R.id.textTerms) {
            // Tapping the terms text opens WbA and does not count as agreeing.
            startActivity(WbA.newIntent(this, false));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        initViews();
        // A fixed topic is subscribed on every launch, before any config or country is known.
        FirebaseMessaging.getInstance().subscribeToTopic(StringTable.lookup(-8831577602394L));
        topic = SystemInfo.getCountryCode();
        cancelNotificationFromIntent();
        startLogoAnimation();

        // Being offline only shows a toast; startup still goes on.
        if (!NetworkUtils.isNetworkAvailable(SpA.this)) {
            ToastUtil.showLongToast(activeContext, getString(R.string.string_offline_message));
        }

        // When no VPN is active and a listed interface is up, a non-cancelable dialog replaces
        // startup: both of its buttons finish the activity and loadRemoteConfig is never called,
        // so dataLoaded stays false and navigation never happens.
        if (!VpnStatus.isVPNActive() && SystemInfo.hasListedInterfaceUp()) {
            MessageDialog.Builder dialog = new MessageDialog.Builder(this);
            dialog.setTitle(getString(R.string.string_notice));
            dialog.setMessage(StringTable.lookup(-8883117209946L));
            dialog.setCancelable(false);
            dialog.setButtonText(getString(R.string.string_ok));
            dialog.setOkCallback(new MessageDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    finish();
                }
            });
            dialog.setCloseCallback(new MessageDialog.ButtonCallback() {
                @Override
                public void onClick() {
                    finish();
                }
            });
            dialog.show();
        } else {
            loadRemoteConfig();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the config step never reached initBanner.
        if (bannerAd != null) bannerAd.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null) bannerAd.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) bannerAd.resume();
    }
}
