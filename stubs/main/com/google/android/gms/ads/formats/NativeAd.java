// Stand-in for the Google Mobile Ads SDK that never fills an ad.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/** Holder of the native ad image type. No native ad exists in this stand-in. */
public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
