/*
 * Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: no network, no ad
 * server. An app builds against the real SDK instead.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    /**
     * Static, with no counterpart in the SDK; each loadAd call overwrites it and keeps that loader
     * reachable until the next load.
     */
    private static AdLoader lastLoaded;

    private final String adUnitId;
    private final NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdLoadedListener;
    private final NativeContentAd.OnContentAdLoadedListener contentAdLoadedListener;
    private final AdListener adListener;
    private PublisherAdRequest lastRequest;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.appInstallAdLoadedListener = builder.appInstallAdLoadedListener;
        this.contentAdLoadedListener = builder.contentAdLoadedListener;
        this.adListener = builder.adListener;
    }

    /** No ad server can be reached: the load answers on the main looper with no fill. */
    public void loadAd(PublisherAdRequest request) {
        lastRequest = request;
        lastLoaded = this;
        // Without an AdListener the load ends silently, and the native-ad listeners are never
        // called, unlike the SDK, which calls them on fill.
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    /** The loader that loaded last, so that a caller can play the ad server's part. */
    public static AdLoader getLastLoaded() {
        return lastLoaded;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public NativeAppInstallAd.OnAppInstallAdLoadedListener getAppInstallAdLoadedListener() {
        return appInstallAdLoadedListener;
    }

    public NativeContentAd.OnContentAdLoadedListener getContentAdLoadedListener() {
        return contentAdLoadedListener;
    }

    public PublisherAdRequest getLastRequest() {
        return lastRequest;
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallAdLoadedListener;
        private NativeContentAd.OnContentAdLoadedListener contentAdLoadedListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.appInstallAdLoadedListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            this.contentAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
