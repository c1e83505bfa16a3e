/*
 * Full-screen activity that shows one interstitial ad and then closes. onCreate reads an integer
 * type from the launching intent and asks AdUnitStore for the matching interstitial unit. With no
 * unit it finishes at once; otherwise it loads the ad, and the listener shows it when loaded and
 * finishes on load failure or close.
 */
package com.sellanex.app.uis;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import app.model.AdType;
import app.model2.AdUnitStore;

public class Bi extends Activity {

    private InterstitialAd interstitialAd;

    private void loadInterstitial(String adUnitId) {

        // A fresh ad object is made for each load; the listener reads this field to show it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adUnitId);

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                finish();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Intent resultIntent = new Intent();
                // Closing reports RESULT_CANCELED with an empty intent; a load failure finishes
                // without setting a result, which the caller also receives as canceled.
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags must be set before content is added, so they come ahead of
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to type 22 when the caller passes no type.
        int type = intent.getIntExtra("type", 22);
        String adUnitId = AdUnitStore.getAdUnitId(AdType.INTER, type);
        if (TextUtils.isEmpty(adUnitId)) {
            finish();
        } else {
            loadInterstitial(adUnitId);
        }
    }
}
