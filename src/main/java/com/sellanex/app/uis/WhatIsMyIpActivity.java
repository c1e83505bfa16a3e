/*
 * Shows the device's IP addresses together with location data from a geolocation lookup. onCreate
 * binds every text view with a "..." placeholder and loads a banner ad, then requests a GeoIpInfo
 * through ConfigFetcher using the stored user agent and endpoint. On success, showInfo fills the
 * location fields from the response and takes the time zone and the IPv6, public and local address
 * fields from NetworkUtils. The seen and IPv4 fields get the response's query value. The banner is
 * paused, resumed and destroyed along with the activity.
 */
package com.sellanex.app.uis;

import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.sellanex.app.R;

import ads.cache.BannerAdWrapper;
import app.api.ConfigCallback;
import app.api.ConfigFetcher;
import app.model.AdType;
import app.model2.AdUnitStore;
import app.model2.GeoIpInfo;
import app.settings2.StorageSettings;
import app.ui.base.BaseActivity;
import app.util.NetworkUtils;

public class WhatIsMyIpActivity extends BaseActivity {

    protected TextView publicIpText, localIpText, seenIpText, ipv4Text, ipv6Text;
    protected TextView latitudeText, longitudeText, cityText, regionText, countryText, continentText, timeZoneText;
    private BannerAdWrapper bannerAd;

    /**
     * Wraps ConfigFetcher.fetchConfig and passes both the error and the success result straight
     * through to the given callback.
     */
    public static void requestIpInfo(String apiToken, String secondaryToken, final ConfigCallback callback) {
        ConfigFetcher.fetchConfig(apiToken, secondaryToken, new ConfigCallback() {
            @Override
            public void onError(String error) {
                callback.onError(error);
            }

            @Override
            public void onSuccess(GeoIpInfo info) {
                callback.onSuccess(info);
            }
        });
    }

    private void loadBanner(){
        // Uses the ad unit id for the banner type at index 7, shown inside R.id.banner.
        bannerAd = new BannerAdWrapper(activeContext, AdUnitStore.getAdUnitId(AdType.BANNER, 7), AdSize.SMART_BANNER);
        bannerAd.setContainer(findViewById(R.id.banner));
        bannerAd.load();
    }

    private void bindViews(){
        publicIpText = findViewById(R.id.textIP1);
        localIpText = findViewById(R.id.textIP2);
        seenIpText = findViewById(R.id.textIP3);

        ipv4Text = findViewById(R.id.textIPv4);
        ipv6Text = findViewById(R.id.textIPv6);
        latitudeText = findViewById(R.id.textLatitude);
        longitudeText = findViewById(R.id.textLongitude);
        cityText = findViewById(R.id.textCity);
        regionText = findViewById(R.id.textRegion);
        countryText = findViewById(R.id.textCountry);
        continentText = findViewById(R.id.textContinent);
        timeZoneText = findViewById(R.id.textTimeZone);

        // The placeholders stay until showInfo runs.
        publicIpText.setText("...");
        localIpText.setText("...");
        seenIpText.setText("...");
        ipv4Text.setText("...");
        ipv6Text.setText("...");
        latitudeText.setText("...");
        longitudeText.setText("...");
        cityText.setText("...");
        regionText.setText("...");
        countryText.setText("...");
        continentText.setText("...");
        timeZoneText.setText("...");

        // The banner is loaded only after all views are bound.
        loadBanner();
    }

    private void showInfo(GeoIpInfo entry){
        // Each group sits in its own try, so a failure in one still lets the later ones run.
        // Inside this first block, a getter that throws leaves the remaining location fields on
        // their placeholders.
        try {
            latitudeText.setText(entry.getLat());
            longitudeText.setText(entry.getLon());
            cityText.setText(entry.getCity());
            countryText.setText(entry.getCountry());
            regionText.setText(entry.getRegion());
            continentText.setText(entry.getContinent());
            // The time zone comes from the device through NetworkUtils, not from the response.
            timeZoneText.setText(NetworkUtils.getTimeZoneId());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            ipv6Text.setText(NetworkUtils.getIpAddress(false));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            // If the public IP lookup throws, the stack trace is printed and the field keeps its
            // placeholder.
            publicIpText.setText(NetworkUtils.getPublicIp());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            localIpText.setText(NetworkUtils.getLocalIp());
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // seenIpText and ipv4Text both show the query value. These lines sit outside any try, so an
        // exception here reaches the callback.
        seenIpText.setText(entry.getQuery());
        ipv4Text.setText(entry.getQuery());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit uses bottom_out while the screen below stays put.
        overridePendingTransition(R.anim.anim_null, R.anim.bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySavedTheme();
        super.setContentView(R.layout.activity_tool_wmip);
        // A question mark is appended to the toolbar title.
        setupToolbar(getString(R.string.what_is_my_ip) + "?");

        bindViews();

        // The user agent goes into the apiToken parameter and the endpoint into
        // secondaryToken. On error nothing is shown, and every field keeps its "..." placeholder.
        requestIpInfo(StorageSettings.getGeoIpUserAgent(), StorageSettings.getGeoIpEndpoint(), new ConfigCallback() {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccess(GeoIpInfo info) {
                showInfo(info);
            }
        });
    }

    @Override
    protected void onPause() {
        // bannerAd is null only if loadBanner never ran.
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

    @Override
    protected void onDestroy() {
        if(bannerAd != null){
            bannerAd.destroy();
        }
        super.onDestroy();
    }
}
