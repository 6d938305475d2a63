/*
 * Stand-in for the Google Mobile Ads SDK, which no registry reachable here serves: no network, no ad
 * server. An app builds against the real SDK instead.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
