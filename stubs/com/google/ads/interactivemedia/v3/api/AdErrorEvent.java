/*
 * Stand-in for the IMA SDK, which no registry reachable here serves: no network, no ad server. An
 * app builds against the real SDK instead.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError error;

    public AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
