/*
 * Drives one interstitial unit through load and then show. initAd creates the platform ad object,
 * the request methods start a load, and the show methods display the ad once it has loaded. One
 * callback field carries load and dismissal results, and the request and show calls replace it, so
 * only the most recent listener hears an outcome. When the ad unit id is empty, no platform object
 * is created, and the request and show calls either report failure or return quietly.
 */
package ads.cache;

import android.content.Context;
import android.text.TextUtils;

import app.listeners.LoadingStateAdapter;
import app.listeners.StateListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

/**
 * Wraps one interstitial ad unit. The current callback hears onAdLoaded with the load
 * result, onAdDone(false) on close and onAdDone(true) on click.
 */
public class InterstitialAdWrapper {

    private InterstitialAd proxy = null;
    private Context context = null;
    private String adUnitId = null;
    private StateListener callback = null;

    /**
     * Forwards each platform event to whatever callback is set when the event fires, not to the
     * one that was set when the load began.
     */
    com.google.android.gms.ads.AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            if (callback != null) {
                callback.onAdLoaded(true);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError i) {
            super.onAdFailedToLoad(i);

            if (callback != null) {
                callback.onAdLoaded(false);
            }
        }


        @Override
        public void onAdClosed() {
            super.onAdClosed();

            if (callback != null) {
                callback.onAdDone(false);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();

            if (callback != null) {
                callback.onAdDone(true);
            }
        }


    };

    public InterstitialAdWrapper(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * Must run before any request. Calling it again replaces the platform object, which drops any
     * ad already loaded.
     */
    public void initAd() {
        if (TextUtils.isEmpty(adUnitId)) {
            proxy = null;
            return;
        }

        proxy = new InterstitialAd(context);
        proxy.setAdUnitId(adUnitId);
        proxy.setAdListener(adListener);

    }

    public boolean isAdLoaded() {
        return proxy != null && proxy.isLoaded();
    }

    /**
     * Preloads without a listener. It is skipped while a load is pending or an ad is ready, and it
     * clears the callback so that an earlier listener does not hear this load's result.
     */
    public void requestAd() {

        if(proxy==null){
            return;
        }

        if(proxy.isLoading() || proxy.isLoaded()){
            return;
        }

        setCallback(null);
        AdRequest adRequest = new AdRequest.Builder().build();
        proxy.loadAd(adRequest);
    }

    /**
     * With no platform object, the callback hears false at once. A null callback during a pending
     * load leaves the stored callback unchanged.
     */
    public void requestAdWithCallback(StateListener callback) {

        if (proxy == null) {
            if(callback==null){
                return;
            }

            callback.onAdLoaded(false);
            return;
        }

        // A finished load is reported as true at once; a pending one tells this callback when it
        // ends.
        if(proxy.isLoading() || proxy.isLoaded()){
            if(callback==null){
                return;
            }

            if(proxy.isLoading()){
                setCallback(callback);
                return;
            }

            callback.onAdLoaded(true);
            return;
        }

        // Starting a new load replaces the stored callback, so this caller hears the result.
        setCallback(callback);

        AdRequest adRequest = new AdRequest.Builder().build();
        proxy.loadAd(adRequest);
    }

    /**
     * Tries to show once the load attempt ends either way. If nothing loaded, showIfLoaded reports
     * onAdDone(false).
     */
    public void showWhenLoaded(final StateListener listener) {
        requestAdWithCallback(new LoadingStateAdapter(){

            @Override
            public void onAdLoaded(boolean success) {
                showIfLoaded(listener);
            }
        });
    }

    /**
     * When cond is false, onAdDone(false) is called on the listener directly, so the listener must
     * be non-null in that case.
     */
    public void showIfEnabled(boolean cond, final StateListener listener){
        if(cond){
            showWhenLoaded(listener);
        }else{
            listener.onAdDone(false);
        }
    }

    public void setCallback(StateListener callback) {
        this.callback = callback;
    }

    /**
     * Clears the callback before showing, so the close and click events of this display reach no
     * listener. When nothing is loaded, the current callback hears onAdDone(false) instead.
     */
    public void show() {

        if(isAdLoaded()){

            setCallback(null);
            proxy.show();

        }else{
            if(callback!=null){
                callback.onAdDone(false);
            }
        }
    }

    /**
     * Unlike show, this installs the listener before showing, so it hears onAdDone when the ad is
     * closed or clicked.
     */
    public void showIfLoaded(StateListener listener) {
        if(proxy==null){
            if(listener==null){
                return;
            }

            listener.onAdDone(false);
            return;
        }

        if(proxy.isLoaded()){

            setCallback(listener);
            proxy.show();

        }else{
            if(listener==null){
                return;
            }

            listener.onAdDone(false);
        }
    }
}
