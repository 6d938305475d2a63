/*
 * Stand-in for the IMA SDK, which no registry reachable here serves: no network, no ad server. An
 * app builds against the real SDK instead.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    private final AdEventType type;

    public AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    /**
     * Lacks some of the SDK's event types, such as CLICKED and LOG.
     */
    public enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        SKIPPED,
        STARTED,
        PAUSED,
        RESUMED,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETED,
        ALL_ADS_COMPLETED
    }
}
