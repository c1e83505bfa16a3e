/*
 * Lists servers to pick from: the cached list from CacheEvictor is shown at once, then a Firestore
 * fetch keyed by the stored DATA version and the current connection mode updates the cache and
 * redraws the list. Each fetched document is either the regions document, which refreshes region
 * data and prunes cached items, or a server record saved into the cache. Tapping a server makes it
 * LatencyTester's selection and posts a Marker event before closing; tapping the already selected
 * one only closes. Swipe and the reload button both start a fetch with a spinning icon.
 */
package com.sellanex.app.uis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdSize;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.sellanex.app.R;

import de.blinkt.openvpn.core.VpnStatus;
import com.bumptech.glide.Glide;
import de.hdodenhof.circleimageview.CircleImageView;

import ads.cache.BannerAdWrapper;
import app.adapter.ServerAdapter;
import app.adapter.listener.OnItemClickListener;
import app.keys.BridgeValues;
import app.model.AdType;
import app.model2.AdUnitStore;
import app.model2.ServerRegionStore;
import app.model2.SessionStore;
import app.remote.FirestoreClient;
import app.settings2.CacheEvictor;
import app.settings2.StorageSettings;
import app.model.StorageScope;
import app.ui.base.BaseActivity;
import app.util.RefreshHelper;
import app.value.Marker;
import app.view.JsonParser;
import ss.latency.LatencyTester;
import ss.data.LatencyResult;

import java.util.ArrayList;
import java.util.Map;

public class SvA extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    RefreshHelper swipeRefresh;
    protected RecyclerView serverList;
    protected CircleImageView countryFlag;
    protected TextView nameText;
    protected TextView cityText;
    protected ImageView favIcon;
    protected ImageView connectedIcon;
    private ServerAdapter adapter;
    /**
     * Created in onCreate before initViews, so the lifecycle methods use it without a null check.
     */
    private BannerAdWrapper bannerAd;

    private void initBanner() {
        bannerAd = new BannerAdWrapper(activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 2), AdSize.SMART_BANNER);
        bannerAd.setContainer(findViewById(R.id.banner));
        bannerAd.load();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.textActionTitle)).setText(getString(R.string.countries));
        countryFlag = findViewById(R.id.imageCountry);
        nameText = findViewById(R.id.textName);
        cityText = findViewById(R.id.textCity);
        favIcon = findViewById(R.id.imageFav);
        connectedIcon = findViewById(R.id.imageConnected);
        findViewById(R.id.buttonReloadServer).setOnClickListener(this);

        swipeRefresh = RefreshHelper.wrap(findViewById(R.id.containerSwipe));
        swipeRefresh.setListener(this);

        serverList = findViewById(R.id.recyclerView);
        serverList.setLayoutManager(new LinearLayoutManager(activeContext));
        adapter = new ServerAdapter(this, new ArrayList<>());
        serverList.setAdapter(adapter);

        // The header and cached list are drawn first, so the screen has content while the fetch
        // runs.
        updateCurrentServer();
        showServers();
        fetchServers(true);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    LatencyResult selected = (LatencyResult) adapter.getItem(position);
                    // Picking the server that is already selected closes the screen without
                    // setting it again or posting an event.
                    if (selected.isSameAs(LatencyTester.getSelected())) {
                        finish();
                        return;
                    }
                    LatencyTester.setSelected(selected);
                    // Posted after setSelected, so the new selection is already stored when the
                    // event goes out.
                    postEvent(new Marker());
                    finish();
                    overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
                } catch (Exception ex) {
                    // A failed selection leaves the current server unchanged.
                }
            }
        });
    }

    public static void start(Context caller) {
        Intent intent = new Intent(caller, SvA.class);
        caller.startActivity(intent);
    }

    private void updateCurrentServer() {
        LatencyResult current = LatencyTester.getSelected();
        // A null selection means no specific server: the best-choice label and flag are shown and
        // the city text is blanked.
        if (current == null) {
            nameText.setText(R.string.string_best_choice);
            countryFlag.setImageResource(R.drawable.server_best_flag);
            cityText.setText("");
        } else {
            nameText.setText(current.getName());
            cityText.setVisibility(View.GONE);
            Glide.with(activeContext).load(Uri.parse(current.getFlagUrl())).into(countryFlag);
        }
        // INVISIBLE rather than GONE keeps the icon's space, so the header layout does not shift
        // when disconnected.
        connectedIcon.setVisibility(VpnStatus.isConnected() ? View.VISIBLE : View.INVISIBLE);
    }

    private void showServers() {
        adapter.setItems(CacheEvictor.loadItems());
    }

    @Override
    protected void applyFadeTransition() {
        overridePendingTransition(R.anim.top_in, R.anim.anim_null);
    }

    @Override
    public void onRefresh() {
        // Spins the reload icon 540 degrees counterclockwise (one and a half turns) about its
        // center over 2500 ms at constant speed, however long the fetch takes.
        RotateAnimation anim = new RotateAnimation(0, -540, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2500);
        anim.setInterpolator(new LinearInterpolator());
        findViewById(R.id.buttonReloadServer).startAnimation(anim);
        fetchServers(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonReloadServer) {
            onRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);
        // The toolbar title is a single space; the visible title is the countries text set in
        // initViews.
        setupToolbarWithOptions(" ", true);
        initBanner();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bannerAd.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Toolbar home closes with the same bottom_out exit as back.
            finish();
            overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bannerAd.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerAd.resume();
    }

    /**
     * showLoading only controls the swipe spinner; both callbacks stop it and redraw from the
     * cache, so a failed fetch still shows the cached list.
     */
    public void fetchServers(boolean showLoading) {
        // When the stored DATA version equals getInitialVersion(), the cache is cleared before fetching.
        if (StorageSettings.getFetchedVersion(StorageScope.DATA) == BridgeValues.getInitialVersion()) {
            CacheEvictor.clearCache();
        }
        if (showLoading) swipeRefresh.startRefreshing();
        FirestoreClient.fetchServerDocuments(StorageSettings.getFetchedVersion(StorageScope.DATA), SessionStore.getConnectionMode(), new FirestoreClient.FetchCallback() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                for (QueryDocumentSnapshot document : snapshot) {
                    String docId = document.getId();
                    Map<String, Object> data = document.getData();
                    Long version = (Long) data.get(BridgeValues.getVersionField());
                    // Each document overwrites the stored DATA version, so the value left is from
                    // the last document iterated, and the next fetch passes it.
                    StorageSettings.setFetchedVersion(StorageScope.DATA, version);
                    if (TextUtils.equals(docId, BridgeValues.getRegionsDocument())) {
                        ServerRegionStore.saveAll(JsonParser.parseRecords(data));
                        // Hands the ports for the current connection mode to
                        // CacheEvictor.removeItems once the new regions are stored.
                        CacheEvictor.removeItems(ServerRegionStore.getPortsById(SessionStore.getConnectionMode()));
                    } else {
                        // Every document other than regions is parsed as a server; a null parse
                        // result is skipped.
                        LatencyResult server = JsonParser.parseSettings(data);
                        if (server != null) {
                            CacheEvictor.saveItem(server);
                        }
                    }
                }
                // Eviction runs once after all saves, then the Marker event is posted and the list
                // is redrawn.
                CacheEvictor.evictIfNeeded();
                postEvent(new Marker());
                swipeRefresh.stopRefreshing();
                showServers();
            }

            @Override
            public void onFailure() {
                swipeRefresh.stopRefreshing();
                showServers();
            }
        });
    }
}
