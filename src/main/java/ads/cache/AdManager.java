/*
 * Builds and holds the app-wide ad objects in static fields. initAds creates one interstitial
 * wrapper for each numbered INTER slot and one native wrapper for each numbered NATIVE slot, each
 * tied to the ad unit id that AdUnitStore returns for that type and number, then prepares each one
 * for loading. Callers read the static fields directly, so initAds must run before any of them is
 * used; until then every field is null. The three flag checks read on/off switches from
 * PresetServers entries whose names are built from a prefix and a placement id.
 */
package ads.cache;

import android.content.Context;

import app.model.AdType;
import app.model2.AdUnitStore;
import app.model2.PresetServers;
import app.model2.ServerProfile;

import ss.OLOApplication;

public class AdManager {

    /**
     * Each field name carries the slot number passed to AdUnitStore, so interstitial9 holds slot 9
     * and interstitial20 holds slot 20. Every call to initAds replaces all of these fields with
     * new wrappers.
     */
    public static InterstitialAdWrapper interstitial1 = null;
    public static InterstitialAdWrapper interstitial2 = null;
    public static InterstitialAdWrapper interstitial3 = null;
    public static InterstitialAdWrapper interstitial9 = null;
    public static InterstitialAdWrapper interstitial4 = null;
    public static InterstitialAdWrapper interstitial5 = null;
    public static InterstitialAdWrapper interstitial6 = null;
    public static InterstitialAdWrapper interstitial20 = null;

    public static NativeAdWrapper nativeAd1 = null;
    public static NativeAdWrapper nativeAd2 = null;
    public static NativeAdWrapper nativeAd3 = null;


    /**
     * Every wrapper is constructed before any is initialized. initAd and buildLoader only set up
     * objects and start no request, so no ad is fetched here. A slot whose id is empty still gets
     * a wrapper, but that wrapper has no platform object or loader, so its requests report
     * failure.
     */
    public static void initAds() {

        Context context = OLOApplication.instance.getAppContext();

        // interstitials
        interstitial1 = new InterstitialAdWrapper(context, AdUnitStore.getAdUnitId(AdType.INTER, 1));
        interstitial2 = new InterstitialAdWrapper(context, AdUnitStore.getAdUnitId(AdType.INTER, 2));
        interstitial3 = new InterstitialAdWrapper(context, AdUnitStore.getAdUnitId(AdType.INTER, 3));
        interstitial9 = new InterstitialAdWrapper(context, AdUnitStore.getAdUnitId(AdType.INTER, 9));
        interstitial4 = new InterstitialAdWrapper(context, AdUnitStore.getAdUnitId(AdType.INTER, 4));
        interstitial5 = new InterstitialAdWrapper(context, AdUnitStore.getAdUnitId(AdType.INTER, 5));
        interstitial6 = new InterstitialAdWrapper(context, AdUnitStore.getAdUnitId(AdType.INTER, 6));
        interstitial20 = new InterstitialAdWrapper(context, AdUnitStore.getAdUnitId(AdType.INTER, 20));

        interstitial1.initAd();
        interstitial2.initAd();
        interstitial3.initAd();
        interstitial9.initAd();
        interstitial4.initAd();
        interstitial5.initAd();
        interstitial6.initAd();
        interstitial20.initAd();

        // natives
        nativeAd1 = new NativeAdWrapper(context, AdUnitStore.getAdUnitId(AdType.NATIVE, 1));
        nativeAd2 = new NativeAdWrapper(context, AdUnitStore.getAdUnitId(AdType.NATIVE, 2));
        nativeAd3 = new NativeAdWrapper(context, AdUnitStore.getAdUnitId(AdType.NATIVE, 3));

        nativeAd1.buildLoader();
        nativeAd2.buildLoader();
        nativeAd3.buildLoader();

    }

    /**
     * A placement counts as enabled only when an entry named, for example, ad_flag_20_3 for
     * placeId 3 exists, is allowed, and has a host string other than "0". A missing or disallowed
     * entry gives false.
     */
    public static boolean isAdFlag20Enabled(int placeId){
        ServerProfile profile = PresetServers.findServerByName("ad_flag_20_" + placeId);
        if(profile!=null && profile.isAllowed()){
            return !"0".equals(profile.getHost());
        }
        return false;
    }

    /**
     * Same rule as isAdFlag20Enabled, with the ad_flag_2_ prefix.
     */
    public static boolean isAdFlag2Enabled(int placeId){
        ServerProfile profile = PresetServers.findServerByName("ad_flag_2_" + placeId);
        if(profile!=null && profile.isAllowed()){
            return !"0".equals(profile.getHost());
        }
        return false;
    }

    /**
     * Same rule again, with the ad_flag_9_ prefix.
     */
    public static boolean isAdFlag9Enabled(int placeId){
        ServerProfile profile = PresetServers.findServerByName("ad_flag_9_" + placeId);
        if(profile!=null && profile.isAllowed()){
            return !"0".equals(profile.getHost());
        }
        return false;
    }


}
