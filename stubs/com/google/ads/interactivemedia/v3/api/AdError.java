/*
 * Stand-in for the IMA SDK, which no registry reachable here serves: no network, no ad server. An
 * app builds against the real SDK instead.
 */
package com.google.ads.interactivemedia.v3.api;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
