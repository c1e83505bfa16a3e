// Stand-in for the Google Mobile Ads SDK that never fills an ad.
package com.google.android.gms.ads;

/** An ad request. It carries nothing, since no request is ever sent. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
