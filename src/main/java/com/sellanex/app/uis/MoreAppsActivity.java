/*
 * Shows two three-column grids of RankedServer entries behind a pair of tabs: the apps grid holds
 * RankedServerStore group 0 and the games grid holds group 1. Tapping any cell opens that entry's
 * address through IntentUtil.openLink. onCreate applies the theme, layout and toolbar, then
 * initTabs wires the tab clicks, syncs the selected tab with the list visibility and builds both
 * grids. Each grid fills itself once from the store as it is built. The static instance field
 * points at the live activity from the end of onCreate until that instance is destroyed.
 */
package com.sellanex.app.uis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sellanex.app.R;

import app.adapter.RankedServerAdapter;
import app.adapter.listener.OnItemClickListener;
import app.model2.RankedServer;
import app.model2.RankedServerStore;
import app.ui.base.BaseActivity;
import app.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;

public class MoreAppsActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Set to the activity at the end of onCreate and cleared when that instance is destroyed.
     */
    static MoreAppsActivity instance;

    /**
     * setupAppsList replaces this with the adapter it attaches to the recycler, so clicks and
     * setItems reach that later instance.
     */
    RankedServerAdapter appsAdapter = new RankedServerAdapter(this, new ArrayList<RankedServer>());
    RankedServerAdapter gamesAdapter = new RankedServerAdapter(this, new ArrayList<RankedServer>());

    /**
     * The two tab buttons and the two list containers; after any tab click exactly one container
     * is shown.
     */
    LinearLayout appsTab, gamesTab, appsList, gamesList;

    protected RecyclerView appsRecycler;
    protected RecyclerView gamesRecycler;

    private void setupAppsList() {
        appsRecycler = findViewById(R.id.recyclerView);
        // Three cells per row.
        appsRecycler.setLayoutManager(new GridLayoutManager(MoreAppsActivity.this, 3));
        appsRecycler.setHasFixedSize(true);
        List<RankedServer> apps = new ArrayList<>();
        appsAdapter = new RankedServerAdapter(activeContext, apps);
        appsRecycler.setAdapter(appsAdapter);
        appsAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The item is read from the adapter at click time, so the address matches whatever
                // list is currently set on it.
                IntentUtil.openLink(activeContext, appsAdapter.getItem(position).getAddress());
            }
        });
        // Runs after setAdapter, so the items reach the adapter the recycler actually shows.
        loadApps();
    }

    private void setupGamesList() {
        gamesRecycler = findViewById(R.id.recyclerView1);
        gamesRecycler.setLayoutManager(new GridLayoutManager(MoreAppsActivity.this, 3));
        gamesRecycler.setHasFixedSize(true);
        List<RankedServer> games = new ArrayList<>();
        gamesAdapter = new RankedServerAdapter(activeContext, games);
        gamesRecycler.setAdapter(gamesAdapter);
        gamesAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                IntentUtil.openLink(activeContext, gamesAdapter.getItem(position).getAddress());
            }
        });
        loadGames();
    }

    private void initTabs() {
        appsTab = findViewById(R.id.liAppsTab);
        gamesTab = findViewById(R.id.liGamesTab);
        appsList = findViewById(R.id.liAppsList);
        gamesList = findViewById(R.id.liGamesList);

        appsTab.setOnClickListener(v -> {
            appsList.setVisibility(View.VISIBLE);
            gamesList.setVisibility(View.GONE);
            updateTabSelection();
        });

        gamesTab.setOnClickListener(v -> {
            appsList.setVisibility(View.GONE);
            gamesList.setVisibility(View.VISIBLE);
            updateTabSelection();
        });

        // This runs before the grids exist, so the starting tab follows whatever visibility the
        // layout gives appsList.
        updateTabSelection();
        setupAppsList();
        setupGamesList();
    }

    private void updateTabSelection() {
        // Only appsList decides the state. If it is GONE or INVISIBLE, the games tab is selected
        // and gamesList is forced visible, so after this call the two lists never show together.
        if (appsList.getVisibility() == View.VISIBLE) {
            appsTab.setSelected(true);
            gamesTab.setSelected(false);
            gamesList.setVisibility(View.GONE);
        } else {
            appsTab.setSelected(false);
            gamesTab.setSelected(true);
            gamesList.setVisibility(View.VISIBLE);
        }
    }
    public static void start(Context context) {
        Intent intent = new Intent(context, MoreAppsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Copies group 0 into a new list, so the adapter does not hold the list returned by the store.
     */
    private void loadApps() {
        List<RankedServer> appList = new ArrayList<>();
        appList.addAll(RankedServerStore.getServersByGroup(0));
        appsAdapter.setItems(appList);
    }

    private void loadGames() {
        List<RankedServer> gameList = new ArrayList<>();
        gameList.addAll(RankedServerStore.getServersByGroup(1));
        gamesAdapter.setItems(gameList);
    }

    @Override
    protected void applyFadeTransition() {
        // The new screen slides in with top_in while the old one stays put.
        super.overridePendingTransition(R.anim.top_in, R.anim.anim_null);
    }


    @Override
    public void onRefresh() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation is set after the back handling so that it applies to this closing.
        overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySavedTheme();
        setContentView(R.layout.activity_tool_more_apps);
        setupToolbar(getString(R.string.more_apps));
        initTabs();

        // Assigned last, once the views and both grids are ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Clears the field only while it still points here, so a newer instance that has already
        // registered itself is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // The toolbar home button closes the screen with the same bottom_out exit as back.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
