/*
 * Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: no network, no ad
 * server. An app builds against the real SDK instead.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * Lacks the SDK's isLoaded() and show(), so nothing is ever displayed.
 */
public class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private AppEventListener appEventListener;
    private PublisherAdRequest lastRequest;

    public PublisherInterstitialAd(Context context) {
    }

    /** No ad server can be reached: the load answers on the main looper with no fill. */
    public void loadAd(PublisherAdRequest request) {
        // No check that an ad unit ID was set, where the SDK throws IllegalStateException.
        lastRequest = request;
        if (adListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
    }

    public AppEventListener getAppEventListener() {
        return appEventListener;
    }

    public PublisherAdRequest getLastRequest() {
        return lastRequest;
    }
}
