// Stand-in for the Google Mobile Ads SDK that never fills an ad.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad that never loads. isLoading is true from loadAd until the no-fill failure is
 * posted; isLoaded is always false and show does nothing.
 */
public final class InterstitialAd {

    private String adUnitId;
    private AdListener listener;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        AdListener.postNoFill(listener, new Runnable() {
            @Override
            public void run() {
                loading = false;
            }
        });
    }

    public void show() {
    }
}
