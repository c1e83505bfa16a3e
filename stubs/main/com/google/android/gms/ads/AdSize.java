// Stand-in for the Google Mobile Ads SDK that never fills an ad.
package com.google.android.gms.ads;

/** A banner size, in dp (-1 is full width, -2 is automatic height). */
public final class AdSize {

    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
