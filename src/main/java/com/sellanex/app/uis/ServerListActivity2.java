/*
 * Lets the user pick a server from a cached list of server ids while a Firestore fetch refreshes
 * that cache. A header shows the current choice from AppSettings with its name and flag, and shows
 * whether VpnStatus reports a connection. Fetched documents update the stored DATA version, the
 * region records and the cached server entries. After either success or failure the list is
 * reloaded from StorageSettings.getStringList. Tapping a different id stores it, posts a Reserved
 * event and closes the screen, and a banner ad follows the activity's lifecycle.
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
import de.hdodenhof.circleimageview.CircleImageView;

import com.bumptech.glide.Glide;
import ads.cache.BannerAdWrapper;
import app.adapter.ServerAdapter;
import app.adapter.listener.OnItemClickListener;
import app.keys.BridgeValues;
import app.model.AdType;
import app.model2.AdUnitStore;
import app.model2.ServerRegionStore;
import app.model2.SessionStore;
import app.remote.FirestoreClient;
import app.settings2.AppSettings;
import app.settings2.CacheEvictor;
import app.settings2.StorageSettings;
import app.model.StorageScope;
import app.ui.base.BaseActivity;
import app.util.RefreshHelper;
import app.value.Reserved;
import app.view.JsonParser;
import ss.data.LatencyResult;

import java.util.ArrayList;
import java.util.Map;

public class ServerListActivity2 extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Created in loadBanner during onCreate. The lifecycle methods call it without a null check,
     * so loadBanner has to run before them.
     */
    private BannerAdWrapper bannerAd;
    /**
     * Drives the swipe-to-refresh spinner of the containerSwipe view; this activity is its refresh
     * listener.
     */
    RefreshHelper serverListRefresher;

    protected CircleImageView flagImage;

    protected TextView nameText, cityText;
    protected ImageView favIcon, connectedIcon;

    protected RecyclerView serverRecycler;
    private ServerAdapter serverAdapter;

    private void loadBanner(){
        // The ad unit id comes from AdUnitStore for the banner type at index 2, shown as a smart
        // banner inside R.id.banner.
        bannerAd = new BannerAdWrapper(activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 2), AdSize.SMART_BANNER);
        bannerAd.setContainer(findViewById(R.id.banner));
        bannerAd.load();
    }

    private void initViews(){
        ((TextView)findViewById(R.id.textActionTitle)).setText(getString(R.string.countries));
        flagImage = findViewById(R.id.imageCountry);
        nameText = findViewById(R.id.textName);
        cityText = findViewById(R.id.textCity);

        favIcon = findViewById(R.id.imageFav);
        connectedIcon = findViewById(R.id.imageConnected);

        // The reload button goes through onClick to onRefresh.
        findViewById(R.id.buttonReloadServer).setOnClickListener(this);

        serverListRefresher = RefreshHelper.wrap(findViewById(R.id.containerSwipe));
        serverListRefresher.setListener(this);

        serverRecycler = findViewById(R.id.recyclerView);
        serverRecycler.setLayoutManager(new LinearLayoutManager(activeContext));
        // Starts empty; refreshAdapter supplies the ids.
        serverAdapter = new ServerAdapter(this, new ArrayList<String>());
        serverRecycler.setAdapter(serverAdapter);

        // Order matters here: the header and the cached list appear at once, and only then does
        // the network fetch start with the spinner.
        updateSelectedServer();
        refreshAdapter();
        fetchServers(true);

        serverAdapter.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(int position) {
                try {
                    String serverId = (String) serverAdapter.getItem(position);
                    // Tapping the server that is already selected just closes the screen, with no
                    // event and no custom exit animation.
                    if(TextUtils.equals(AppSettings.getSelectedServerId(), serverId)){
                        finish();
                    }else {
                        AppSettings.setSelectedServerId(serverId);
                        // The id is stored before the event is posted, so anything reacting to the
                        // event reads the new selection. Any exception in this handler is dropped
                        // and the screen stays open.
                        postEvent(new Reserved());
                        finish();
                        overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
                    }
                }catch (Exception ignored){}
            }
        });
    }

    public static void start(Context ctx){
        Intent intent = new Intent(ctx, ServerListActivity2.class);
        ctx.startActivity(intent);
    }

    private void updateSelectedServer(){
        String serverId = AppSettings.getSelectedServerId();
        // TextUtils.isEmpty treats a null id and an empty id alike; both mean no fixed server, so
        // the best-choice label and flag are shown.
        if(TextUtils.isEmpty(serverId)) {
            nameText.setText(R.string.string_best_choice);
            flagImage.setImageResource(R.drawable.server_best_flag);
            cityText.setText("");
        }else{
            // The name and the flag URL are both resolved from the id, and Glide loads the flag
            // into the round image view.
            nameText.setText(LatencyResult.Resolver.getName(serverId));
            cityText.setVisibility(View.GONE);
            Glide.with(activeContext).load(Uri.parse(LatencyResult.Resolver.getFlagUrl(serverId))).into(flagImage);
        }
        // INVISIBLE rather than GONE keeps the icon's space in the header.
        connectedIcon.setVisibility(VpnStatus.isConnected() ? View.VISIBLE : View.INVISIBLE);
    }

    private void refreshAdapter(){
        // Replaces the whole adapter list with the stored ids on every call.
        serverAdapter.setItems(StorageSettings.getStringList());
    }

    @Override
    protected void applyFadeTransition() {
        super.overridePendingTransition(R.anim.top_in, R.anim.anim_null);
    }

    @Override
    public void onRefresh() {
        // Turns the reload button from 0 to -540 degrees about its center, one and a half turns
        // counterclockwise, over 2500 ms at constant speed.
        RotateAnimation anim = new RotateAnimation(0.0F, -540.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        anim.setDuration(2500L);
        anim.setInterpolator(new LinearInterpolator());
        findViewById(R.id.buttonReloadServer).startAnimation(anim);
        fetchServers(true);
    }

    /**
     * When nothing has been fetched in the DATA scope yet, the cache is cleared before the fetch
     * reads that version again. showLoading only controls whether the spinner starts.
     */
    public void fetchServers(boolean showLoading){
        if(StorageSettings.getFetchedVersion(StorageScope.DATA) == BridgeValues.getInitialVersion()){
            CacheEvictor.clearCache();
        }
        if(showLoading) serverListRefresher.startRefreshing();
        // The request carries the stored DATA version and the connection mode from SessionStore.
        // Both callbacks stop the spinner and reload the list from the cache.
        FirestoreClient.fetchServerDocuments(StorageSettings.getFetchedVersion(StorageScope.DATA), SessionStore.getConnectionMode(), new FirestoreClient.FetchCallback() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                // Every document advances the stored DATA version from its version field. The
                // regions document replaces the region records and removes the ports
                // for the current connection mode. Every other document is parsed as a single
                // entry, and null results are skipped.
                for (QueryDocumentSnapshot queryDocumentSnapshot: queryDocumentSnapshots) {
                    String id = queryDocumentSnapshot.getId();
                    Map<String, Object> data = queryDocumentSnapshot.getData();
                    // The version field must hold a Long, or the cast throws. Because every
                    // document writes this value, the version left in storage is the one from the
                    // last document in the snapshot.
                    StorageSettings.setFetchedVersion(StorageScope.DATA, (Long) data.get(BridgeValues.getVersionField()));
                    if(TextUtils.equals(id, BridgeValues.getRegionsDocument())) {
                        ServerRegionStore.saveAll(JsonParser.parseRecords(data));
                        // The ports of the current connection mode are looked up in the region
                        // records that were just saved, so saveAll has to come first.
                        CacheEvictor.removeItems(ServerRegionStore.getPortsById(SessionStore.getConnectionMode()));
                    }else{
                        LatencyResult rec = JsonParser.parseSettings(data);
                        if(rec != null) CacheEvictor.saveItem(rec);
                    }
                }
                // Eviction is checked once after all documents have been processed, not once per
                // entry.
                CacheEvictor.evictIfNeeded();
                serverListRefresher.stopRefreshing();
                refreshAdapter();
            }

            @Override
            public void onFailure() {
                // On failure the list is redrawn from whatever the cache already held.
                serverListRefresher.stopRefreshing();
                refreshAdapter();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
    }

    @Override
    public void onClick(View v) {
        // Only the reload button is handled; clicks from any other view do nothing.
        if (v.getId() == R.id.buttonReloadServer) {
            onRefresh();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);

        // The toolbar gets a blank title; initViews writes the visible title into textActionTitle.
        setupToolbarWithOptions(" ", true);

        // Set up before initViews, so bannerAd exists by the time the lifecycle calls reach it.
        loadBanner();

        initViews();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The banner is destroyed only after super.onDestroy has run.
        bannerAd.destroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home button closes the screen like back, with the same bottom_out exit.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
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
}
