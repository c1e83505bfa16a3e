/*
 * Owns a single banner view for one ad unit and size. The caller supplies a container through
 * setContainer, then load creates a fresh AdView inside it and requests an ad. pause, resume and
 * destroy act on the last view that load created, and destroyAndReload tears that view down and
 * builds a replacement in the same container.
 */
package ads.cache;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class BannerAdWrapper {

    private Context context = null;
    private String adUnitId = null;
    private LinearLayout container = null;
    private AdSize adSize = null;
    private AdView adView = null;

    /**
     * Only stores the arguments; no view exists until load runs.
     */
    public BannerAdWrapper(Context context, String adUnitId, AdSize adSize) {
        // this listener is never attached to the ad view
        new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        };
        this.context = context;
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }

    /**
     * Returns false with no side effects if the container, context or ad unit id is missing, so
     * setContainer must be called first. Each successful call adds another view to the container,
     * and only the newest is kept in adView for pause, resume and destroy.
     */
    public boolean load() {

        if (container == null) {
            return false;
        }

        if (context == null) {
            return false;
        }

        if (TextUtils.isEmpty(adUnitId)) {
            return false;
        }

        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        container.addView(adView);
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        this.adView = adView;

        return true;
    }

    /**
     * Exceptions are caught and printed, so teardown never throws to the caller. adView keeps its
     * reference after destroy, which is why destroyAndReload can still test it.
     */
    public void destroy() {
        try {
            if (adView != null) {
                adView.destroy();
            }

            if (container != null) {
                container.removeAllViews();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Does nothing unless load has created a view. A destroyed view cannot load, so a new one
     * takes its place in the container.
     */
    public void destroyAndReload() {
        if(adView!=null){
            destroy();
            load();
        }
    }

    /**
     * Returns this so the call can be chained before load.
     */
    public BannerAdWrapper setContainer(LinearLayout container) {
        this.container = container;
        return this;
    }
}
