/*
 * Loads one native ad unit and renders it into a layout that the caller's activity already holds.
 * buildLoader prepares a loader whose listeners store the delivered ad and report success or
 * failure to the current callback. requestAdWithCallback starts a load. bindActivity then finds
 * the ad view in the activity, fills it from the stored ad, and marks the ad as used by clearing
 * the loaded flag. That flag, not the stored ad, decides whether a new load is needed, and the
 * stored ad is released only when a new one arrives or destroyAd runs.
 */
package ads.cache;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.listeners.StateListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.sellanex.app.R;

public class NativeAdWrapper {

    Context context;
    private AdLoader adLoader = null;
    private Activity activity = null;
    private UnifiedNativeAd nativeAd = null;

    /**
     * True from a successful load until a bind, a failed load or destroyAd.
     */
    boolean adLoaded = false;
    private String adUnitId = null;

    /**
     * Replaced each time a load starts, including with null when requestAd starts it, and not
     * cleared after it fires.
     */
    StateListener callback;

    public NativeAdWrapper(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * Looks up the ad view by id in the bound activity instead of inflating a layout, so the
     * activity's layout must contain that view. If a child id is absent, the exception is printed
     * and the partly bound view is still returned.
     */
    private UnifiedNativeAdView inflateAdView() {
        UnifiedNativeAdView adView = activity.findViewById(R.id.ad_view);

        try {
            adView.findViewById(R.id.ad_media).setVisibility(View.VISIBLE);
            adView.setMediaView(adView.findViewById(R.id.ad_media));
            // Images that the media view adds later are scaled with center cropping to fill its
            // bounds while keeping their aspect ratio.
            adView.getMediaView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof ImageView) {
                        ImageView imageView = (ImageView) child;
                        imageView.setAdjustViewBounds(true);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adView;
    }

    /**
     * Body and icon are hidden with INVISIBLE, so their space is kept. Star rating and advertiser
     * use GONE, so the layout closes up around them.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        NativeAd.Image icon = nativeAd.getIcon();
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }


        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Registers the view with the ad only after every asset view holds its content.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Each call replaces the loader. With an empty ad unit id the loader stays null, which makes
     * requestAdWithCallback report failure and bindActivity return early.
     */
    public void buildLoader() {

        adLoader = null;

        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // The ad is stored for bindActivity, replacing and releasing an earlier one, and the
                // flag is set before the callback so the callback sees isAdLoaded true.
                if (nativeAd != null) {
                    nativeAd.destroy();
                }
                nativeAd = unifiedNativeAd;
                adLoaded = true;

                if (callback != null) {
                    callback.onAdLoaded(true);
                }
            }
        });

        AdListener adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                // Clearing the flag means the next request starts a new load.
                adLoaded = false;

                if (callback != null) {
                    callback.onAdLoaded(false);
                }
            }
        };

        builder.withAdListener(adListener);

        adLoader = builder.build();
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void requestAd() {
        requestAdWithCallback(null);
    }

    /**
     * A load already in progress is reported as false rather than waited on, and this callback is
     * not stored, so it hears nothing more. An ad that is loaded but not yet bound is reported as
     * true without a new request.
     */
    public void requestAdWithCallback(StateListener callback) {

        if (adLoader == null || adLoader.isLoading()) {
            if (callback != null) {
                callback.onAdLoaded(false);
            }

            return;
        }

        if (adLoaded) {
            if (callback != null) {
                callback.onAdLoaded(true);
            }

            return;
        }

        setCallback(callback);

        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
    }

    /**
     * Releases the stored ad and clears the flag but keeps the loader, so a later request can load
     * again.
     */
    public void destroyAd() {

        try {
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }

            adLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity is stored even when no ad is ready, but an ad that arrives later is not
     * rendered automatically, so bindActivity must be called again after that load.
     */
    public void bindActivity(Activity activity) {

        if (adLoader == null) {
            return;
        }

        this.activity = activity;

        if (nativeAd != null && activity != null) {
            UnifiedNativeAdView adView = inflateAdView();
            populateAdView(nativeAd, adView);

            // Marks the ad as consumed so that the next request loads a new one, while the ad
            // object itself stays stored.
            setAdLoaded(false);
        }
    }

    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    public void setCallback(StateListener callback) {
        this.callback = callback;
    }

}
