/*
 * Stand-in for the IMA SDK, which no registry reachable here serves: no network, no ad server. An
 * app builds against the real SDK instead.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdsLoader {
    private final ImaSdkSettings settings;
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();
    private final List<AdsLoadedListener> adsLoadedListeners = new ArrayList<>();
    private AdsRequest lastRequest;

    AdsLoader(ImaSdkSettings settings) {
        this.settings = settings;
    }

    public ImaSdkSettings getSettings() {
        return settings;
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        adsLoadedListeners.add(listener);
    }

    public List<AdsLoadedListener> getAdsLoadedListeners() {
        return adsLoadedListeners;
    }

    /** No ad server can be reached: the request answers on the main looper that no ad was returned. */
    public void requestAds(AdsRequest request) {
        lastRequest = request;
        // Every request fails, so the AdsLoadedListener list is never called, whereas the SDK
        // calls it when ads come back.
        final AdErrorEvent event = new AdErrorEvent(new AdError("No ad returned for " + request.getAdTagUrl()));
        new Handler(Looper.getMainLooper()).post(() -> {
            for (AdErrorEvent.AdErrorListener listener : adErrorListeners) {
                listener.onAdError(event);
            }
        });
    }

    public AdsRequest getLastRequest() {
        return lastRequest;
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
