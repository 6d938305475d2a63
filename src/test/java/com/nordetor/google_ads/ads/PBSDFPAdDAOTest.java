/*
 * Exercises PBSDFPAdDAO's banner, interstitial, location and connection logic under Robolectric.
 * Every test starts from a fresh singleton and a fixed Android ID, and compares against the
 * publisher id that PBSDFPPpIDHelper gives for that ID. Listener callbacks are captured by
 * Recorder proxies and read with drain(). Load failures are read back from the "AdDAO" log tag.
 * Location tests reach the private track field by reflection and feed fixes through
 * PBSDFPTrackingManagerTest.simulate. Tests that expect callbacks delivered through the main
 * looper call idle() before reading them.
 */
package com.nordetor.google_ads.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PBSDFPAdDAOTest {
    /**
     * Ends in a slash, and the test banner and test interstitial use it as their whole unit id,
     * whatever section they are given.
     */
    private static final String TEST_UNIT = "/7811748/testpbs_app/testmraid/";

    private Application app;
    private String ppid;
    private Recorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PBSDFPAdDAO.sInstance = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-2");
        // Computed by the helper itself, so the checks hold whichever identifier the helper has
        // cached or stored.
        ppid = PBSDFPPpIDHelper.getIdentifier(app);
        recorder = new Recorder();
    }

    /**
     * The GPS feature must be declared before getInstance builds the DAO, since without it the DAO
     * has no tracker; declaring it once an instance exists changes nothing.
     */
    private PBSDFPAdDAO gpsDevice() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        return PBSDFPAdDAO.getInstance(app);
    }

    /**
     * Reads the private track field, which is null when the device has no GPS feature.
     */
    static PBSDFPTrackingManager track(PBSDFPAdDAO dao) throws Exception {
        java.lang.reflect.Field track = PBSDFPAdDAO.class.getDeclaredField("track");
        track.setAccessible(true);
        return (PBSDFPTrackingManager) track.get(dao);
    }

    /**
     * The DAO's custom targeting (apid, mobcon, pos) travels in the AdMob extras bundle.
     */
    private static Bundle extras(PublisherAdRequest request) {
        return request.getNetworkExtras(AdMobExtras.class).getExtras();
    }

    /**
     * The DAO keeps time_update_coord, the time of the last saved fix in milliseconds, in this
     * file.
     */
    private SharedPreferences preferences() {
        return app.getSharedPreferences("pbs_dfp_vars", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Load failures reach no listener, so they are read back from messages logged under "AdDAO"
     * that contain "Error".
     */
    private static List<String> errorLog() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdDAO")) {
            if (item.msg.contains("Error")) {
                errors.add(item.msg);
            }
        }
        return errors;
    }

    @Test
    public void getInstanceGivesOneInstanceThatTracksOnlyOnAGpsDevice() throws Exception {
        PBSDFPAdDAO dao = PBSDFPAdDAO.getInstance(app);
        assertSame(dao, PBSDFPAdDAO.getInstance(app));
        assertEquals(ppid, dao.getPublisherProvidedId());
        assertNull(track(dao));

        // Clearing the singleton lets the next getInstance build a DAO that sees the GPS feature.
        PBSDFPAdDAO.sInstance = null;
        PBSDFPTrackingManager track = track(gpsDevice());
        assertTrue(track.isActive());
        // The DAO subscribes itself and is the tracker's only listener.
        assertEquals(Collections.singletonList(PBSDFPAdDAO.sInstance), track.listeners);
    }

    @Test
    public void firstGpsFixIsSavedAndStopsTrackingUntilThirtyMinutesHavePassed() throws Exception {
        PBSDFPAdDAO dao = gpsDevice();
        PBSDFPTrackingManager track = track(dao);

        // One GPS fix is enough: the DAO saves its time and stops the tracker.
        PBSDFPTrackingManagerTest.simulate(PBSDFPTrackingManagerTest.fix(LocationManager.GPS_PROVIDER));

        long saved = preferences().getLong("time_update_coord", 0);
        // The saved time is the wall clock at the fix, so it must be less than a minute old.
        assertTrue(System.currentTimeMillis() - saved < 60000);
        assertFalse(track.isActive());
        PublisherAdView view = dao.createBanner("home", AdSize.BANNER);
        // The banner request takes the saved fix, and building the banner does not restart
        // tracking.
        assertEquals(LocationManager.GPS_PROVIDER, view.getLastRequest().getLocation().getProvider());
        assertFalse(track.isActive());

        // With the last fix 29 minutes old, getLocation keeps tracking off. At 31 minutes it
        // restarts the tracker and subscribes the DAO again, so the cut-off lies between the two.
        preferences().edit().putLong("time_update_coord", System.currentTimeMillis() - 29 * 60000).commit();
        dao.getLocation();
        assertFalse(track.isActive());
        preferences().edit().putLong("time_update_coord", System.currentTimeMillis() - 31 * 60000).commit();
        dao.getLocation();
        assertTrue(track.isActive());
        assertTrue(track.listeners.contains(dao));
    }

    @Test
    public void trackingIsUnsubscribedOnlyAfterBothNoArgumentRemovers() throws Exception {
        PBSDFPAdDAO dao = gpsDevice();
        PBSDFPTrackingManager track = track(dao);
        PBSDFPAdDAO.AdDAOBannerListener banner = recorder.as(PBSDFPAdDAO.AdDAOBannerListener.class);
        PBSDFPAdDAO.AdDAOInterstitialListener interstitial = recorder.as(PBSDFPAdDAO.AdDAOInterstitialListener.class);
        dao.addBannerListener(banner);
        dao.addInterstitialListener(interstitial);

        // Removing the listeners by reference does not touch tracking, and neither does one
        // no-argument remover alone.
        dao.removeBannerListener(banner);
        dao.removeInterstitialListener(interstitial);
        dao.removeBannerListener();
        assertTrue(track.listeners.contains(dao));
        // Only after both no-argument removers does the DAO leave the tracker, which then has no
        // listener and stops.
        dao.removeInterstitialListener();
        assertFalse(track.listeners.contains(dao));
        assertFalse(track.isActive());

        // After the no-argument remover, adding is a no-op.
        dao.addBannerListener(banner);
        // A fresh banner's loaded event reaches nothing, which shows that the add above was
        // ignored.
        dao.createBanner("home", AdSize.BANNER).getAdListener().onAdLoaded();
        assertEquals(Collections.emptyList(), recorder.drain());
    }

    @Test
    public void bannersCarryTheirUnitSizesAndRequest() {
        PBSDFPAdDAO dao = PBSDFPAdDAO.getInstance(app);

        PublisherAdView view = dao.createBanner("Economía", "/1/app/", AdSize.BANNER);
        assertEquals("/1/app/Economia", view.getAdUnitId());
        assertArrayEquals(new AdSize[]{AdSize.BANNER}, view.getAdSizes());
        PublisherAdRequest request = view.getLastRequest();
        assertEquals(ppid, request.getPublisherProvidedId());
        // There is no location here, because this device has no GPS feature and so no tracker.
        assertNull(request.getLocation());
        // The publisher id is sent twice, as the request's id and as the apid extra; pos is absent
        // unless a target is given.
        assertEquals(ppid, extras(request).getString("apid"));
        assertTrue(extras(request).containsKey("mobcon"));
        assertFalse(extras(request).containsKey("pos"));

        // The one-argument form uses the section as the whole unit id, with no prefix.
        assertEquals("home", dao.createBanner("home", AdSize.BANNER).getAdUnitId());
        assertEquals("top", extras(dao.createBannerWithTarget("home", AdSize.BANNER, "top").getLastRequest()).getString("pos"));
        AdSize[] sizes = {AdSize.BANNER, new AdSize(300, 250)};
        PublisherAdView sized = dao.createBannerWithTargetAndSizes("home", sizes, "bottom");
        assertArrayEquals(sizes, sized.getAdSizes());
        assertEquals("bottom", extras(sized.getLastRequest()).getString("pos"));
        assertEquals(TEST_UNIT, dao.createTestBanner("home", AdSize.BANNER).getAdUnitId());
    }

    @Test
    public void bannerEventsReachEachListenerOnceAndLoadFailuresAreOnlyLogged() {
        PBSDFPAdDAO dao = PBSDFPAdDAO.getInstance(app);
        PBSDFPAdDAO.AdDAOBannerListener listener = recorder.as(PBSDFPAdDAO.AdDAOBannerListener.class);
        dao.addBannerListener(listener);
        // Adding the same listener twice keeps one entry, so each event is recorded once.
        dao.addBannerListener(listener);
        PublisherAdView view = dao.createBanner("Economía", "/1/app/", AdSize.BANNER);

        AdListener ads = view.getAdListener();
        // The four ad events give one show and two hides, in this order. The failed load that the
        // banner met when it was created reaches no listener.
        ads.onAdLoaded();
        ads.onAdOpened();
        ads.onAdClosed();
        ads.onAdLeftApplication();
        AppEventListener events = view.getAppEventListener();
        // App event names match regardless of case. "log" forwards its data in an alert, and an
        // unknown name such as "other" gives nothing.
        events.onAppEvent("Show", "x");
        events.onAppEvent("close", "x");
        events.onAppEvent("log", "hello");
        events.onAppEvent("other", "x");
        idle();
        assertEquals(Arrays.asList("onShowBanner", "onHideBanner", "onHideBanner", "onShowBanner", "onHideBanner",
                "onAlertBanner Banner onAppEvent (log, hello)"), recorder.drain());
        // Code 3 reads as (No fill), and the message ends with the full unit id.
        assertEquals(Collections.singletonList("Banner Error: (No fill): /1/app/Economia"), errorLog());

        dao.removeBannerListener(listener);
        ads.onAdLoaded();
        assertEquals(Collections.emptyList(), recorder.drain());

        // A listener that removes itself from its callback leaves the next one its event.
        dao.addBannerListener(new PBSDFPAdDAO.AdDAOBannerListener() {
            public void onAlertBanner(PublisherAdView adView, String message) {}
            public void onShowBanner(PublisherAdView adView) { dao.removeBannerListener(this); }
            public void onHideBanner(PublisherAdView adView) {}
        });
        // The recorder comes after the self-removing listener, so it is the one that would miss
        // onShowBanner if removal shifted the list during dispatch.
        dao.addBannerListener(listener);
        ads.onAdLoaded();
        assertEquals(Collections.singletonList("onShowBanner"), recorder.drain());
    }

    @Test
    public void errorCodesAreLoggedWithTheirReasons() {
        PBSDFPAdDAO dao = PBSDFPAdDAO.getInstance(app);
        AdListener banner = dao.createBanner("home", AdSize.BANNER).getAdListener();
        // Codes 0 to 3 map to Internal error, Invalid request, Network Error and No fill, and any
        // other code, here 99, is Unknown error. Banner messages put a colon after "Error" and
        // interstitial ones do not, so 2 gives "Banner Error: (Network Error): home".
        for (int code : new int[]{0, 1, 2, 3, 99}) {
            banner.onAdFailedToLoad(code);
        }
        AdListener interstitial = dao.createInterstitial("inter").getAdListener();
        for (int code : new int[]{0, 1, 2, 3, 99}) {
            interstitial.onAdFailedToLoad(code);
        }
        // The main looper is never idled here, and the list holds exactly the ten direct failures.
        assertEquals(Arrays.asList("Banner Error: (Internal error): home", "Banner Error: (Invalid request): home",
                "Banner Error: (Network Error): home", "Banner Error: (No fill): home", "Banner Error: (Unknown error): home",
                "Interstitial Error (Internal error): inter", "Interstitial Error (Invalid request): inter",
                "Interstitial Error (Network Error): inter", "Interstitial Error (No fill): inter",
                "Interstitial Error (Unknown error): inter"), errorLog());
    }

    @Test
    public void interstitialsCarryTheirUnitAndRequest() {
        PBSDFPAdDAO dao = PBSDFPAdDAO.getInstance(app);

        PublisherInterstitialAd ad = dao.createInterstitial("Economía", "/1/app/");
        // Interstitial units are built like banner units: the accent is stripped and the section
        // is appended to the prefix.
        assertEquals("/1/app/Economia", ad.getAdUnitId());
        PublisherAdRequest request = ad.getLastRequest();
        assertEquals(ppid, request.getPublisherProvidedId());
        assertEquals(ppid, extras(request).getString("apid"));
        assertTrue(extras(request).containsKey("mobcon"));
        assertFalse(extras(request).containsKey("pos"));

        assertEquals("home", dao.createInterstitial("home").getAdUnitId());
        assertEquals(TEST_UNIT, dao.createTestInterstitial("home").getAdUnitId());
    }

    @Test
    public void interstitialEventsReachEachListenerOnce() {
        PBSDFPAdDAO dao = PBSDFPAdDAO.getInstance(app);
        PBSDFPAdDAO.AdDAOInterstitialListener listener = recorder.as(PBSDFPAdDAO.AdDAOInterstitialListener.class);
        dao.addInterstitialListener(listener);
        // The duplicate add is ignored here, as it is for banners.
        dao.addInterstitialListener(listener);
        PublisherInterstitialAd ad = dao.createInterstitial("home");

        ad.getAdListener().onAdLoaded();
        ad.getAdListener().onAdClosed();
        AppEventListener events = ad.getAppEventListener();
        // "show" and "CLOSE" match as "Show" and "close" do for banners. "log" alerts with its
        // bare data, "hello", rather than a formatted message.
        events.onAppEvent("show", "x");
        events.onAppEvent("CLOSE", "x");
        events.onAppEvent("log", "hello");
        // alertInterstitial passes its text straight to onAlertInterstitial, and the expected list
        // then ends with one more onHideInterstitial.
        dao.alertInterstitial("message");
        idle();
        assertEquals(Arrays.asList("onShowInterstitial", "onHideInterstitial", "onShowInterstitial", "onHideInterstitial",
                "onAlertInterstitial hello", "onAlertInterstitial message", "onHideInterstitial"), recorder.drain());

        dao.removeInterstitialListener(listener);
        ad.getAdListener().onAdLoaded();
        assertEquals(Collections.emptyList(), recorder.drain());
    }

    @Test
    public void interstitialThatLeftTheAppHidesNothingUntilTheNextIsCreated() {
        PBSDFPAdDAO dao = PBSDFPAdDAO.getInstance(app);
        dao.addInterstitialListener(recorder.as(PBSDFPAdDAO.AdDAOInterstitialListener.class));
        AdListener first = dao.createInterstitial("home").getAdListener();

        // Once the ad has left the app, its close hides nothing.
        first.onAdLeftApplication();
        first.onAdClosed();
        idle();
        assertEquals(Collections.emptyList(), recorder.drain());

        // The left-app state belongs to the DAO, not to the ad: creating another interstitial
        // resets it, and the first ad's close then reports a hide.
        dao.createInterstitial("next");
        first.onAdClosed();
        assertEquals(Collections.singletonList("onHideInterstitial"), recorder.drain());
    }

    @Test
    public void connectionStateAndMobcon() {
        PBSDFPAdDAO dao = PBSDFPAdDAO.getInstance(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isOnline is true only for an active network that is connected; a disconnected one, or
        // none at all, gives false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(dao.isOnline());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(dao.isOnline());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(dao.isOnline());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // isWifiConnected follows the Wi-Fi switch: the active network is null at this point, yet
        // enabling Wi-Fi gives true and mobcon reads WIFI,SDK, while disabling it gives 3G,SDK.
        wifi.setWifiEnabled(true);
        assertTrue(PBSDFPAdDAO.isWifiConnected());
        assertEquals("WIFI,SDK", extras(dao.createBanner("home", AdSize.BANNER).getLastRequest()).getString("mobcon"));
        wifi.setWifiEnabled(false);
        assertFalse(PBSDFPAdDAO.isWifiConnected());
        assertEquals("3G,SDK", extras(dao.createInterstitial("home").getLastRequest()).getString("mobcon"));
    }

    @Test
    public void percentEscapes() throws Exception {
        // The one-argument form encodes in UTF-8: é becomes two bytes, %C3%A9, and a space becomes
        // %20, not +.
        assertEquals("a%20%C3%A9", PBSDFPAdDAO.stringByAddingPercentEscapesUsingEncoding("a é"));
        // URL delimiters such as /, ?, = and & are left as they are.
        assertEquals("/a?b=1&c=2", PBSDFPAdDAO.stringByAddingPercentEscapesUsingEncoding("/a?b=1&c=2"));
        // In ISO-8859-1, é is the single byte %E9, and the quote, percent sign, newline and DEL
        // character are escaped as well.
        assertEquals("%E9%22%25%0A%7F", PBSDFPAdDAO.stringByAddingPercentEscapesUsingEncoding("é\"%\n\u007f", "ISO-8859-1"));
    }
}
