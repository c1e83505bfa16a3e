// Stand-in for the Google Mobile Ads SDK that never fills an ad.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Ad events, all empty by default. Only failures are ever delivered: a load ends with both
 * onAdFailedToLoad(int) and onAdFailedToLoad(LoadAdError), code 3 (no fill), on the main thread.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    /** The old form of onAdFailedToLoad(LoadAdError), called first with the same code. */
    @Deprecated
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    /**
     * Posts the end of a load to the main thread: first done runs (it clears the loader's
     * loading state), then the listener, if any, hears the no-fill failure.
     */
    static void postNoFill(final AdListener listener, final Runnable done) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                done.run();
                if (listener != null) {
                    LoadAdError error = LoadAdError.noFill();
                    listener.onAdFailedToLoad(error.getCode());
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }
}
