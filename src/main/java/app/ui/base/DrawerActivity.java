/*
 * Adds a navigation drawer on top of BaseActivity. setContentView wires the drawer to the toolbar
 * with a themed menu icon, reshapes the navigation panel, sets up the exit, close and clear-cache
 * buttons, and shows the nav_whatsapp item only when a usable preset exists. Picking a menu item
 * closes the drawer and runs its action 300 ms later; several actions first go through
 * AdManager.interstitial9 and navigate only from its onAdDone callback. Subclasses must pass
 * setContentView a layout containing drawer_layout, nav_view, toolbar and the header and button
 * views looked up here.
 */
package app.ui.base;

import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.sellanex.app.R;
import com.sellanex.app.uis.NtA;
import com.sellanex.app.uis.SpA;
import com.sellanex.app.uis.StA;
import com.sellanex.app.uis.WbA;

import app.model2.PresetServers;
import app.model2.ServerProfile;
import app.ui.dialog.NoticeDialog;
import app.util.IntentUtil;
import app.listeners.ConnectionStateAdapter;
import ads.cache.AdManager;
import app.settings2.AppSettings;
import app.settings2.CacheUtil;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

public class DrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    protected DrawerLayout drawerLayout;
    protected View headerView;
    protected TextView notificationBadge;
    /**
     * Created while the activity is constructed on the main thread, so the delayed menu actions
     * run on the UI thread.
     */
    protected Handler handler = new Handler();
    public View clearCacheButton;
    /**
     * Stays empty unless setContentView finds an allowed preset with a host; the nav_whatsapp
     * action passes it to IntentUtil.openInApp.
     */
    private String whatsappNumber = "";

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Captured as final so the delayed runnable can branch on it.
        final int itemId = menuItem.getItemId();
        ((DrawerLayout) this.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // The chosen action runs 300 ms after the drawer starts closing, while true is returned at
        // once to mark the item as selected.
        this.handler.postDelayed(
                new Runnable() {

                    @Override
                    public void run() {
                        if (itemId == R.id.nav_share) {
                            // The share text fills the format string with the app name in the
                            // first two slots and IntentUtil's default string in the third.
                            String shareAppTitle = getString(R.string.app_name); // here get your application title
                            String shareAppMessage = String.format(
                                    getString(R.string.string_format_share),
                                    shareAppTitle,
                                    shareAppTitle,
                                    IntentUtil.getDefaultString());
                            IntentUtil.startWithExtras(
                                    activeContext,
                                    getString(R.string.app_name),
                                    shareAppMessage);
                        } else if (itemId == R.id.nav_rate_us) {
                            NoticeDialog.showRateDialog(DrawerActivity.this);
                        } else if (itemId == R.id.nav_setting) {
                            // Gated by flag 2: once the ad flow reports done, a fresh ad is
                            // requested if that flag is still on, and only then StA opens, so the
                            // screen always follows the ad step. The privacy, terms and
                            // notification branches repeat this pattern with flags 4, 5 and 3.
                            AdManager.interstitial9
                                    .showIfEnabled(
                                            AdManager.isAdFlag9Enabled(2),
                                            new ConnectionStateAdapter() {
                                                @Override
                                                public void onAdDone(boolean isLoading) {
                                                    if (AdManager.isAdFlag9Enabled(2))
                                                        AdManager.interstitial9.requestAd();
                                                    startActivitySafely(StA.class);
                                                }
                                            });

                        } else if (itemId == R.id.nav_privacy) {
                            AdManager.interstitial9.showIfEnabled(AdManager.isAdFlag9Enabled(4), new ConnectionStateAdapter() {
                                @Override
                                public void onAdDone(boolean isLoading) {
                                    if (AdManager.isAdFlag9Enabled(4))
                                        AdManager.interstitial9.requestAd();
                                    // The privacy branch passes false to WbA.newIntent, while the
                                    // terms branch passes true to the same factory.
                                    startActivity(WbA.newIntent(activeContext, false));
                                }
                            });

                        } else if (itemId == R.id.nav_terms) {
                            AdManager.interstitial9.showIfEnabled(AdManager.isAdFlag9Enabled(5), new ConnectionStateAdapter() {
                                @Override
                                public void onAdDone(boolean isLoading) {
                                    if (AdManager.isAdFlag9Enabled(5))
                                        AdManager.interstitial9.requestAd();
                                    startActivity(WbA.newIntent(activeContext, true));
                                }
                            });

                        } else if (itemId == R.id.nav_feedback) {
                            IntentUtil.startChooser(activeContext);

                        } else if (itemId == R.id.nav_whatsapp) {
                            // Uses the host stored by setContentView; the menu item is hidden when
                            // no host was found.
                            IntentUtil.openInApp(activeContext, whatsappNumber, "Hi, Example Team!");

                        } else if (itemId == R.id.nav_notification) {
                            AdManager.interstitial9
                                    .showIfEnabled(
                                            AdManager.isAdFlag9Enabled(3),
                                            new ConnectionStateAdapter() {
                                                @Override
                                                public void onAdDone(boolean isLoading) {
                                                    if (AdManager.isAdFlag9Enabled(3))
                                                        AdManager.interstitial9.requestAd();
                                                    NtA.start(activeContext);
                                                }
                                            });

                        }
                    }
                },
                300L);
        return true;
    }

    /**
     * Called by the drawer's exit button; empty here so each subclass decides what exit does.
     */
    protected void onExitClicked() {
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        // super assigns the toolbar field, which the drawer toggle below needs, so it has to run
        // first.
        super.setContentView(layoutResID);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle =
                new ActionBarDrawerToggle(
                        this,
                        drawerLayout,
                        toolbar,
                        R.string.navigation_drawer_open,
                        R.string.navigation_drawer_close);
        // With the built-in indicator off, the toggle shows the themed menu icon and hands toolbar
        // navigation clicks to the listener below, which opens or closes the drawer itself.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        actionBarDrawerToggle.setHomeAsUpIndicator(
                AppSettings.isDarkTheme()
                        ? R.drawable.ic_menu_drawer
                        : R.drawable.ic_menu_drawer_gray);
        actionBarDrawerToggle.setToolbarNavigationClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DrawerActivity.this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                            DrawerActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            DrawerActivity.this.drawerLayout.openDrawer(GravityCompat.START);
                        }
                    }
                });
        // Registering the toggle as a drawer listener and syncing it keeps the toolbar icon
        // matched to the drawer state.
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Menu selections are delivered back to onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        // adjust NavigationView shape
        MaterialShapeDrawable appBarBackground = (MaterialShapeDrawable) navigationView.getBackground();
        // Rebuilds the panel background's shape from its current model and changes only the two
        // right corners, each with corner family 0 (rounded) and a size of 32 px. The cast
        // requires the background to be a MaterialShapeDrawable.
        ShapeAppearanceModel.Builder builder = appBarBackground.getShapeAppearanceModel().toBuilder();
        float topRightCut = 32;
        float bottomRightCut = 32;
        builder.setTopRightCorner(0, topRightCut);
        builder.setBottomRightCorner(0, bottomRightCut);
        appBarBackground.setShapeAppearanceModel(builder.build());

        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_notification);
        // The notification item's action view serves as a badge that subclasses can fill in.
        notificationBadge = (TextView) menuItem.getActionView();
        // The first header view holds the close icon and the version text wired below.
        headerView = navigationView.getHeaderView(0);

        // disable icon tint color
        navigationView.setItemIconTintList(null);

        View buttonExit = navigationView.findViewById(R.id.buttonExit);
        View.OnClickListener clickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DrawerActivity.this.onExitClicked();
                    }
                };
        buttonExit.setOnClickListener(clickListener);

        headerView
                .findViewById(R.id.imageClose)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes the drawer only when it is open, so a tap on an already
                                // closed drawer does nothing.
                                if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
                            }
                        });
        clearCacheButton = navigationView.findViewById(R.id.buttonClearCacheExit);
        clearCacheButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the cache, then finishes this screen and starts SpA in its place
                        // through replaceWith.
                        CacheUtil.clearCache(activeContext);
                        replaceWith(SpA.class);
                    }
                });
        TextView versionText = headerView.findViewById(R.id.textAppVersion);
        String appVersion = "4.0.0";
        // Shows the localized label followed by a space and a fixed version string.
        versionText.setText(getString(R.string.string_version) + " " + appVersion);

        boolean isWhatsUpServerNameEnabled = false;
        // The nav_whatsapp item is shown only when a preset exists, is allowed and has a non-empty
        // host; that host becomes whatsappNumber. Otherwise the number stays empty and the item is
        // hidden.
        ServerProfile serverProfile = PresetServers.findWhatsAppPreset();
        if (serverProfile != null && serverProfile.isAllowed() && !TextUtils.isEmpty(serverProfile.getHost())) {
            isWhatsUpServerNameEnabled = true;
            whatsappNumber = serverProfile.getHost();
        }
        MenuItem menuItemWhatsUp = navigationView.getMenu().findItem(R.id.nav_whatsapp);
        menuItemWhatsUp.setVisible(isWhatsUpServerNameEnabled);
    }
}
