package com.nordetor.google_ads.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class implements NativeAds loading for app install and content ads.
 */
public class PBSDFPNativeAds {
    private static final String TAG = "NativeAd";
    public static PBSDFPNativeAds sInstance;
    private static final String DFP_AD_UNIT_ID = "/6499/example/native";
    private Context mContext;
    private CopyOnWriteArrayList<NativeAdsBannerListener> bannerListeners;
    private String publisherProvidedId;

    /**
     * Method that allow to get or create a singleton of this class.
     *
     * @param p_sContext this must be a application context to allocate a singleton per app, never
     *                   a normal context from an activity.
     * @return return the instance of this class for further actions.
     */
    public static PBSDFPNativeAds getInstance(Context p_sContext) {
        // The first call fixes the context and publisher-provided id; later calls return that
        // instance and ignore their argument.
        if (sInstance == null) {
            sInstance = new PBSDFPNativeAds();
            sInstance.mContext = p_sContext;
            //Init the listeners
            sInstance.bannerListeners = new CopyOnWriteArrayList<>();
            sInstance.publisherProvidedId = PBSDFPPpIDHelper.getIdentifier(p_sContext);
        }
        return sInstance;
    }

    /**
     * Method to add a banner listener instance.
     *
     * @param p_sBanner the listener to be attached.
     */
    public void addBannerListener(NativeAdsBannerListener p_sBanner) {
        // Duplicates are checked with equals(), so a listener added twice stays registered once
        // and is notified once per load.
        if (sInstance.bannerListeners != null && !sInstance.bannerListeners.contains(p_sBanner)) {
            sInstance.bannerListeners.add(p_sBanner);
        }
    }

    /**
     * Method to remove a banner listener instance.
     *
     * @param p_sBanner the listener to be removed.
     */
    public void removeBannerListener(NativeAdsBannerListener p_sBanner) {
        // Removes only the first equal entry; since adds reject duplicates, that clears the
        // listener fully.
        if (sInstance.bannerListeners != null && sInstance.bannerListeners.contains(p_sBanner)) {
            sInstance.bannerListeners.remove(p_sBanner);
        }
    }

    /**
     * Method to retrieve an AppInstallAd or a ContentAd for the given ad unit.
     *
     * @param p_sAdUnitId       is the adUnit Id for testing or production.
     */
    public void getNativeAdd(final String p_sAdUnitId) {
        // Any exception thrown while building or starting the request is only logged, so listeners
        // get no onAdFailedToLoad call for it.
        try {
            Log.d(TAG, "refreshAd: " + p_sAdUnitId);
            refreshNativeAdd(p_sAdUnitId);

        } catch (Exception ex) {
            Log.e(TAG, "ERROR getNativeAdd : " + ex.getMessage());
        }
    }

    /**
     * Method to request the Google DFP service to retrieve NativeAds asynchronously.
     *
     * @param p_sAdUnitId is the adUnit Id for testing or production.
     */
    public void refreshNativeAdd(final String p_sAdUnitId) {
        // Uses the context stored by the first getInstance call, not one supplied per request.
        AdLoader.Builder builder = new AdLoader.Builder(mContext,p_sAdUnitId);

        // Register callback to be invoked when a native app install ad is loaded.
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd p_sNativeApp) {
                retrieveNativeAppInstallAd(p_sNativeApp);
            }
        });

        // Register callback to be invoked when a native content ad is loaded.
        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd p_sNativeContent) {
                retrieveNativeContentAd(p_sNativeContent);
            }
        });

        // Use the onAdFailedToLoad method to retrieve possible error codes.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The SDK error code is forwarded unchanged to every listener.
                retrieveNativeErrorCode(errorCode);
            }
        }).build();

        // Request the ad.
        adLoader.loadAd(new PublisherAdRequest.Builder().setPublisherProvidedId(publisherProvidedId).build());
    }

    /**
     * Method to deliver the NativeAppInstallAd reference to the NativeListener implementor instance.
     *
     * @param p_sNativeAppInstallAd is the reference of the app install ad.
     */
    public void retrieveNativeAppInstallAd(final NativeAppInstallAd p_sNativeAppInstallAd) {
        if (sInstance.bannerListeners != null) {
            // Every registered listener receives the same ad object, in the order the listeners
            // were added; null entries are skipped.
            for (NativeAdsBannerListener listener : bannerListeners) {
                if (listener != null) {
                    listener.onAppInstallAdLoaded(p_sNativeAppInstallAd);
                }
            }
        }
    }

    /**
     * Method to deliver the p_sNativeContentAd reference to the NativeListener implementor instance.
     *
     * @param p_sNativeContentAd is the reference of the content ad.
     */
    public void retrieveNativeContentAd(final NativeContentAd p_sNativeContentAd) {
        if (sInstance.bannerListeners != null) {
            // Like the app install path, all listeners share one content ad instance.
            for (NativeAdsBannerListener listener : bannerListeners) {
                if (listener != null) {
                    listener.onContentAdLoaded(p_sNativeContentAd);
                }
            }
        }
    }

    /**
     * Method to deliver the error code to the NativeListener implementor instance.
     *
     * @param p_sErrorCode the error code.
     */
    public void retrieveNativeErrorCode(final int p_sErrorCode) {
        if (sInstance.bannerListeners != null) {
            // With no listeners registered, the failure is dropped without any log.
            for (NativeAdsBannerListener listener : bannerListeners) {
                if (listener != null) {
                    listener.onAdFailedToLoad(p_sErrorCode);
                }
            }
        }
    }

    /**
     * NativeAds listener that should be implemented.
     */
    public interface NativeAdsBannerListener {
        /**
         * Method to declare AppInstallAd getter from DFP ads loading.
         *
         * @param p_sNativeAppInstallAd is the reference of the app install ad.
         */
        void onAppInstallAdLoaded(NativeAppInstallAd p_sNativeAppInstallAd);

        /**
         * Method to declare content getter from DFP ads loading.
         *
         * @param p_sNativeContentAd is the reference of the content ad.
         */
        void onContentAdLoaded(NativeContentAd p_sNativeContentAd);


        /**
         * Method to retrieve the error code when an ad fails to load.
         *
         * @param p_sErrorCode the error code.
         */
        void onAdFailedToLoad(int p_sErrorCode);

    }
}
