/*
 * Stand-in for the IMA SDK, which no registry reachable here serves: no network, no ad server. An
 * app builds against the real SDK instead.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Lacks start(), and init() does nothing, so no ad event ever reaches these listeners.
 */
public class AdsManager {
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();
    private final List<AdEvent.AdEventListener> adEventListeners = new ArrayList<>();

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public List<AdErrorEvent.AdErrorListener> getAdErrorListeners() {
        return adErrorListeners;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        adEventListeners.add(listener);
    }

    public List<AdEvent.AdEventListener> getAdEventListeners() {
        return adEventListeners;
    }

    /** With no ad server there is no ad to prepare. */
    public void init() {
    }
}
