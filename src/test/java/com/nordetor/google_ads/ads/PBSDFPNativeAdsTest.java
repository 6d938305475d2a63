/*
 * Checks that PBSDFPNativeAds is a singleton and builds a native ad loader for the given unit with
 * the device's publisher id. It also checks that each loaded ad or failure reaches every
 * registered NativeAdsBannerListener exactly once. The loaded callbacks are driven directly on the
 * last loader built, while failures come from the load itself once the main looper is idled.
 */
package com.nordetor.google_ads.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PBSDFPNativeAdsTest {

    @Test
    public void nativeAdsAndErrorsReachEachListenerOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-2");
        // Clearing the singleton makes getInstance build a fresh one for this test.
        PBSDFPNativeAds.sInstance = null;
        PBSDFPNativeAds ads = PBSDFPNativeAds.getInstance(app);
        assertSame(ads, PBSDFPNativeAds.getInstance(app));
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        PBSDFPNativeAds.NativeAdsBannerListener firstListener = first.as(PBSDFPNativeAds.NativeAdsBannerListener.class);
        ads.addBannerListener(firstListener);
        // The repeated add is ignored, so first records each event once, just as second does after
        // being added once.
        ads.addBannerListener(firstListener);
        ads.addBannerListener(second.as(PBSDFPNativeAds.NativeAdsBannerListener.class));

        ads.getNativeAdd("/1/app/native");
        AdLoader loader = AdLoader.getLastLoaded();
        assertEquals("/1/app/native", loader.getAdUnitId());
        assertEquals(PBSDFPPpIDHelper.getIdentifier(app), loader.getLastRequest().getPublisherProvidedId());
        loader.getAppInstallAdLoadedListener().onAppInstallAdLoaded(new NativeAppInstallAd());
        loader.getContentAdLoadedListener().onContentAdLoaded(new NativeContentAd());
        // Each load also ends in failure code 3 once the main looper runs, and that failure
        // reaches every listener after the two loaded ads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onAppInstallAdLoaded", "onContentAdLoaded", "onAdFailedToLoad 3"), first.drain());
        assertEquals(Arrays.asList("onAppInstallAdLoaded", "onContentAdLoaded", "onAdFailedToLoad 3"), second.drain());

        ads.removeBannerListener(firstListener);
        // A second load after first is removed reaches only second, and only with its failure.
        ads.getNativeAdd("/1/app/native");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), first.drain());
        assertEquals(Collections.singletonList("onAdFailedToLoad 3"), second.drain());
    }
}
