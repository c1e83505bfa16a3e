/*
 * Lets the user choose which internet-using apps are left out of the VPN, keeping the chosen
 * package names in excludedApps and persisting them through AppSelectionStore. onCreate builds the
 * views and loads the stored set into both excludedApps and the savedApps baseline. It then starts
 * a BackgroundTask that lists apps through PackageHelper, sorts them by package name ignoring
 * case, and hands the list and the set to AppSelectionAdapter. The title counts the apps not in
 * the set and is recomputed on each item tap. Leaving saves the set, except that a notice dialog
 * keeps the user on the screen when apps are loaded and none is left using the VPN.
 */
package com.sellanex.app.uis;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdSize;
import com.sellanex.app.R;

import de.blinkt.openvpn.core.VpnStatus;

import ads.cache.BannerAdWrapper;
import app.adapter.AppSelectionAdapter;
import app.model.AdType;
import app.model2.AdUnitStore;
import app.model2.AppInfo;
import app.model2.AppSelectionStore;
import app.ui.base.BaseActivity;
import app.ui.dialog.MessageDialog;
import app.util.BackgroundTask;
import app.util.PackageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class SplitTunnelActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private AppSelectionAdapter appsAdapter;
    /**
     * The package names shown as unselected. The same instance is handed to the adapter in
     * refreshList and is what saveSelection persists.
     */
    private Set<String> excludedApps;
    /**
     * A copy of the stored set as last loaded; hasUnsavedChanges compares excludedApps against it.
     */
    private Set<String> savedApps;
    /**
     * Starts as AppSelectionStore.getAppInfoList and is cleared and refilled in place after each
     * successful load.
     */
    private List<AppInfo> appList;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView appsRecycler;
    /**
     * Kept so a later refresh can tell whether a load is still running.
     */
    private BackgroundTask loadTask;

    private TextView titleView;
    private View adSpace;
    private SearchView searchView;
    private BannerAdWrapper bannerAd;

    @Override
    public void onRefresh() {
        startLoading();
    }

    private void startLoading() {
        // A new load starts only when no task exists yet or the last one has finished, so pulling
        // to refresh during a load starts nothing extra.
        if (this.loadTask == null || !this.loadTask.isRunning()) {
            this.loadTask =
                    new BackgroundTask() {
                        @Override
                        public Object doWork() {
                            try {
                                List<AppInfo> list = PackageHelper.listInternetApps(activeContext,
                                        new PackageHelper.AppCallback() {
                                            @Override
                                            public void onAppFound(final AppInfo info) {
                                                // Each app found puts its package name into the
                                                // header title as progress, posted to the UI thread
                                                // before it touches the title view.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        setTitle(info.getPackageName());
                                                    }
                                                });
                                            }
                                        });

                                // An empty list skips sorting.
                                if (list.size() > 0) {
                                    Collections.sort(list, new Comparator<AppInfo>() {
                                        // Orders package names ignoring case. At the first
                                        // position whose characters differ even after folding to
                                        // upper and then lower case, the difference of those
                                        // characters decides; if one name is a prefix of the
                                        // other, the shorter one sorts first. For "com.b" against
                                        // "com.A", 'b' and 'A' differ as upper case ('B', 'A') and
                                        // as lower case ('b', 'a'), giving 1, so "com.A" comes
                                        // first. "com.app" against "com.APP.x" matches for 7
                                        // characters and returns 7 - 9 = -2.
                                        public int compare(AppInfo one, AppInfo two) {
                                            String str1 = one.getPackageName();
                                            String str2 = two.getPackageName();

                                            int len1 = str1.length();
                                            int len2 = str2.length();
                                            int lim = Math.min(len1, len2);
                                            char chars1[] = str1.toCharArray();
                                            char chars2[] = str2.toCharArray();

                                            int k = 0;
                                            while (k < lim) {
                                                char ch1 = chars1[k];
                                                char ch2 = chars2[k];
                                                if (ch1 != ch2) {
                                                    ch1 = Character.toUpperCase(ch1);
                                                    ch2 = Character.toUpperCase(ch2);
                                                    if (ch1 != ch2) {
                                                        ch1 = Character.toLowerCase(ch1);
                                                        ch2 = Character.toLowerCase(ch2);
                                                        if (ch1 != ch2) {
                                                            return ch1 - ch2;
                                                        }
                                                    }
                                                }
                                                k++;
                                            }

                                            return len1 - len2;
                                        }
                                    });
                                }

                                return list;

                            } catch (Exception e) {
                                // Any failure while listing yields an empty list, which onSuccess
                                // copies into appList, leaving the screen with no apps.
                                return new ArrayList<>();
                            }
                        }

                        @Override
                        public boolean isRunning() {
                            return super.isRunning();
                        }
                    };

            // onStart turns the spinner on; onSuccess replaces the contents of appList and
            // redraws; onError redraws with the list already held.
            this.loadTask.setCallback(new BackgroundTask.TaskCallback() {
                @Override
                public void onError() {
                    refreshList();
                }

                public void onStart() {
                    swipeRefresh.setRefreshing(true);
                }

                public void onSuccess(Object result) {
                    swipeRefresh.setRefreshing(false);
                    List<AppInfo> list = (List<AppInfo>) result;
                    appList.clear();
                    appList.addAll(list);
                    refreshList();
                }
            });

            this.loadTask.start();
        }
    }

    /**
     * Loads the stored package set into both the working selection and the baseline that
     * hasUnsavedChanges compares against. A null stored set leaves both sets as they were.
     */
    private void loadSavedSelection() {
        Set<String> set = AppSelectionStore.getPackageSet(this.activeContext);

        if (set != null) {
            excludedApps.clear();
            excludedApps.addAll(set);
            savedApps.clear();
            savedApps.addAll(set);
        }
    }

    /**
     * Counts the loaded apps that are not in excludedApps. With 10 apps and 3 package names in the
     * set, this returns 7. It returns 0 when the adapter has no items.
     */
    private int countSelectedApps() {
        int total = this.appsAdapter.getTotalCount();
        if (total <= 0) {
            return 0;
        } else {
            // Only loaded apps count; the set may still name apps no longer installed.
            int unselected = 0;
            for (AppInfo app : this.appList) {
                if (this.excludedApps.contains(app.getPackageName())) {
                    unselected++;
                }
            }
            return total - unselected;
        }
    }

    private void initBannerAd() {
        // The adSpace view is hidden and the banner goes into R.id.banner instead, using the ad
        // unit at index 8 for the banner type.
        adSpace.setVisibility(View.GONE);

        bannerAd = new BannerAdWrapper(activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 8), AdSize.SMART_BANNER);
        bannerAd.setContainer(findViewById(R.id.banner));
        bannerAd.load();
    }

    @Override
    public void onBackPressed() {
        try {
            // Search focus is dropped before deciding how to leave.
            searchView.clearFocus();

            // When apps are loaded and none is left using the VPN, only the dialog is shown:
            // nothing is saved and the activity stays open.
            if (countSelectedApps() == 0 && appsAdapter.getItems().size() > 0) {
                showNoAppDialog();
            } else if(hasUnsavedChanges()) {
                saveSelection();
                finish();
            }else {
                saveSelection();
                super.onBackPressed();
            }

        } catch (Throwable th) {
            super.onBackPressed();
            overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySavedTheme();

        super.setContentView(R.layout.activity_spdtun);

        setupToolbar(getString(R.string.split_tunneling));

        // The views, both sets and the adapter must exist before reloadApps, because the task
        // callbacks use swipeRefresh, appList and appsAdapter.
        initViews();

        reloadApps();
    }

    @Override
    public void onDestroy() {
        List<AppInfo> list = this.appList;
        if (list != null) {
            list.size();
        }
        // The banner is released only if it was created.
        if(bannerAd != null){
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            // Any item other than home goes to the superclass.
            if (menuItem.getItemId() != android.R.id.home) {
                return super.onOptionsItemSelected(menuItem);
            }
            // The home button follows the same save and dialog rules as back. For home this
            // returns true even when an exception is thrown.
            onBackPressed();
        } catch (Exception unused) {
        }
        return true;
    }

    @Override
    protected void onPause() {
        if(bannerAd != null){
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(bannerAd != null){
            bannerAd.resume();
        }
        super.onResume();
    }

    public void refreshList() {
        // Stops the spinner, gives the adapter the current list and set, then updates the title
        // and the header.
        swipeRefresh.setRefreshing(false);
        appsAdapter.setData(appList, excludedApps);
        updateUi();
    }

    public void reloadApps() {
        startLoading();
    }

    private void saveSelection() {
        if(excludedApps != null){
            // Written with the application context; a null set is never stored.
            AppSelectionStore.setPackageSet(getApplicationContext(), excludedApps);
        }
    }

    private void styleSearchText(SearchView searchView, int textSizeSp){
        try {
            // Looks up the search text view by resource name. When that finds no view, it walks
            // fixed positions in the hierarchy: child 0 of the SearchView, then its child 2, then
            // that view's child 1, then that view's child 0.
            int searchTextId = searchView.getContext().getResources().getIdentifier("app:id/search_src_text", null, null);
            AutoCompleteTextView searchText = searchView.findViewById(searchTextId);
            if (searchText == null) {
                // Fall back to the view hierarchy when the id lookup finds nothing
                LinearLayout searchBarBox = (LinearLayout) searchView.getChildAt(0);
                LinearLayout inputTextViewbox = (LinearLayout) searchBarBox.getChildAt(2);
                LinearLayout inputTextViewInsidebox = (LinearLayout) inputTextViewbox.getChildAt(1);
                searchText = (AutoCompleteTextView)inputTextViewInsidebox.getChildAt(0);
            }
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        } catch (Exception ex) {
            // The same walk is retried if anything above throws. An exception at this point is not
            // caught and reaches initViews.
            LinearLayout searchBarBox = (LinearLayout) searchView.getChildAt(0);
            LinearLayout inputTextViewbox = (LinearLayout) searchBarBox.getChildAt(2);
            LinearLayout inputTextViewInsidebox = (LinearLayout) inputTextViewbox.getChildAt(1);
            AutoCompleteTextView searchText = (AutoCompleteTextView)inputTextViewInsidebox.getChildAt(0);
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
    }

    private void initViews() {
        // Both sets start empty and are filled from storage just below.
        excludedApps = new ArraySet<>();
        savedApps = new ArraySet<>();
        // Loaded here, before the app list, so a back press during the load saves the stored set.
        loadSavedSelection();
        appList = AppSelectionStore.getAppInfoList();

        swipeRefresh = findViewById(R.id.containerSwipe);
        appsRecycler = findViewById(R.id.recyclerView);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);

        titleView = findViewById(R.id.app_header_title);
        adSpace = findViewById(R.id.adSpace);

        // Created with no data; refreshList supplies the list and the set.
        appsAdapter = new AppSelectionAdapter(activeContext, null);
        appsAdapter.setOnItemClickListener(new AppSelectionAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Only the title and the header are refreshed here.
                updateUi();
            }
        });

        // A vertical list with the default item animations.
        appsRecycler.setLayoutManager(new LinearLayoutManager(activeContext, LinearLayoutManager.VERTICAL, false));
        appsRecycler.setItemAnimator(new DefaultItemAnimator());
        appsRecycler.setAdapter(appsAdapter);

        searchView = findViewById(R.id.searchView);

        int textSizeSp = 13;
        styleSearchText(searchView, textSizeSp);

        // The search field is expanded at once, and 300 ms later its focus is cleared, so the
        // screen does not open with the field focused.
        searchView.onActionViewExpanded();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.clearFocus();
            }
        }, 300);

        // Only a submitted query filters the adapter; typing does nothing, and both return false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String str) {
                SplitTunnelActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Filtering runs on the UI thread with the submitted text.
                        appsAdapter.filter(str);
                    }
                });
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Banner setup comes last, after the header and list views exist.
        initBannerAd();
    }

    /**
     * Only when VpnStatus.isVPNActive() is true. It works as a set comparison: true if the sizes differ or some
     * excluded package is missing from savedApps. When excludedApps is empty, it is true only if
     * savedApps is not.
     */
    private boolean hasUnsavedChanges(){
        if(VpnStatus.isVPNActive()){
            int excludedSize = excludedApps.size();
            int savedSize = savedApps.size();
            if(excludedSize > 0) {
                if (excludedSize != savedSize) {
                    return true;
                } else {
                    for (String pack: excludedApps) {
                        if(!savedApps.contains(pack)){
                            return true;
                        }
                    }
                }
            } else return savedSize > 0;
        }
        return false;
    }

    private void showNoAppDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setTitle(activeContext.getString(R.string.string_notice));
        builder.setMessage(activeContext.getString(R.string.no_app_selected));
        builder.setButtonText(activeContext.getString(R.string.string_ok));
        // Closing the dialog runs an empty callback, so the user stays on this screen to pick an
        // app.
        builder.setCloseCallback(new MessageDialog.ButtonCallback() {
            @Override
            public void onClick() {

            }
        });
        builder.show();
    }

    public void setTitle(String name) {
        titleView.setText(name);
    }

    public void updateTitle() {
        // Formats the n_app_using_vpn string with countSelectedApps; with 5 loaded apps all
        // excluded, the count shown is 0.
        setTitle(String.format(getString(R.string.n_app_using_vpn),countSelectedApps()));
    }

    public void updateUi() {
        if(excludedApps.size() > 0 && excludedApps.size() != appsAdapter.getItems().size()
                && excludedApps.size() >= appsAdapter.getItems().size()){
            excludedApps.size();
            appsAdapter.getItems().size();
        }
        // Recomputes the count title and makes the list header visible; the header stays shown
        // once this has run.
        updateTitle();
        findViewById(R.id.app_list_header).setVisibility(View.VISIBLE);
    }
}
