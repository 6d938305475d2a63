/*
 * Checks how PBSDFPAdDAO's preroll path builds a video ad request and routes ad events to
 * AdDAOPrerolListener callbacks. setUp clears the shared instance, fixes the Android ID and turns
 * Wi-Fi off, so the publisher id and the mobcon value in the tag are predictable. The first test
 * reads the tag URL from the loader's last request. The second test drives the loader's and the
 * manager's own listeners directly and reads what a Recorder proxy saw. It then uses reflection to
 * watch the private request field being cleared on completion.
 */
package com.nordetor.google_ads.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PBSDFPAdDAOPrerollTest {
    private PBSDFPAdDAO dao;
    /**
     * Passed through as it is; the first test checks that the request's display container holds
     * this exact object.
     */
    private final VideoAdPlayer player = new VideoAdPlayer() {
    };
    private FrameLayout container;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // getInstance returns any existing sInstance, so clearing it makes each test build a DAO
        // that sees this setup.
        PBSDFPAdDAO.sInstance = null;
        // A fixed Android ID makes the publisher id repeatable, and with Wi-Fi off the tag's
        // mobcon reads 3G,SDK.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-2");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        dao = PBSDFPAdDAO.getInstance(app);
        container = new FrameLayout(app);
    }

    @Test
    public void prerollAsksForItsTagWithPpidAndLanguage() {
        // The section "Economía" loses its accent and is appended to the prefix, giving
        // iu=/1/app/Economia.
        AdsLoader loader = dao.createVideoPreroll(player, container, "Economía", "/1/app/");

        String ppid = dao.getPublisherProvidedId();
        assertEquals(ppid, loader.getSettings().getPpid());
        // The settings take the default locale's language code, for example "en" on an English
        // locale.
        assertEquals(Locale.getDefault().getLanguage(), loader.getSettings().getLanguage());
        AdsRequest request = loader.getLastRequest();
        // cust_params is one escaped value: pos=pre&apid=<ppid>&mobcon=3G,SDK becomes
        // pos%3Dpre%26apid%3D<ppid>%26mobcon%3D3G%2CSDK, with =, & and the comma percent-encoded.
        assertEquals("http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/1/app/Economia&cust_params=pos%3Dpre%26apid%3D"
                + ppid + "%26mobcon%3D3G%2CSDK&output=xml_vast2&impl=s&gdfp_req=1&env=vp&unviewed_position_start=1",
                request.getAdTagUrl());
        assertSame(player, request.getAdDisplayContainer().getPlayer());
        assertSame(container, request.getAdDisplayContainer().getAdContainer());

        // The test tag ignores its "home" argument, asks for xml_vast3 and carries pruebas%3dtest
        // with a lowercase escape.
        assertEquals("http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/7811748/testpbs_app/testmraid&output=xml_vast3"
                + "&cust_params=pruebas%3dtest&impl=s&gdfp_req=1&env=vp&unviewed_position_start=1",
                dao.createTestVideoPreroll(player, container, "home").getLastRequest().getAdTagUrl());
    }

    @Test
    public void prerollEventsReachTheirCallbacksAndCompletionClearsTheRequest() throws Exception {
        final Recorder recorder = new Recorder();
        PBSDFPAdDAO.AdDAOPrerolListener listener = recorder.as(PBSDFPAdDAO.AdDAOPrerolListener.class);
        dao.addPrerolListener(listener);
        AdsLoader loader = dao.createTestVideoPreroll(player, container, "home");
        // Idling runs whatever the load posted to the main looper. The single error it yields is
        // checked by prefix only, because its message comes from the loader.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> errors = recorder.drain();
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).startsWith("onPrerolErrorListener "));

        // init records how many error and event listeners are registered at that moment, so "init
        // 1 1" proves the DAO adds exactly one of each before calling init.
        AdsManager manager = new AdsManager() {
            @Override
            public void init() {
                recorder.calls.add("init " + getAdErrorListeners().size() + " " + getAdEventListeners().size());
            }
        };
        // Calling the DAO's registered loaded listener plays out a successful load, and
        // onPrerolAdsManagerLoaded must come after init.
        loader.getAdsLoadedListeners().get(0).onAdsManagerLoaded(new AdsManagerLoadedEvent(manager));
        assertEquals(Arrays.asList("init 1 1", "onPrerolAdsManagerLoaded"), recorder.drain());

        AdEvent.AdEventListener events = manager.getAdEventListeners().get(0);
        // Every type except completion is fired in enum declaration order, and the expected list
        // below follows that order, so reordering or extending AdEvent.AdEventType changes it.
        for (AdEvent.AdEventType type : AdEvent.AdEventType.values()) {
            if (type != AdEvent.AdEventType.ALL_ADS_COMPLETED) {
                events.onAdEvent(new AdEvent(type));
            }
        }
        manager.getAdErrorListeners().get(0).onAdError(new AdErrorEvent(new AdError("broken")));
        assertEquals(Arrays.asList("onPrerolLoaded", "onPrerolPauseRequested", "onPrerolResumeRequested", "onPrerolSkipped",
                "onPrerolStarted", "onPrerolPaused", "onPrerolResumed", "onPrerolFirstdQuarter", "onPrerolSecondQuarter",
                "onPrerolThirdQuarter", "onPrerolCompleted", "onPrerolErrorListener broken"), recorder.drain());

        // request is private, so it is read by reflection, and renaming the field breaks this
        // test.
        Field request = PBSDFPAdDAO.class.getDeclaredField("request");
        request.setAccessible(true);
        assertNotNull(request.get(dao));
        // None of the earlier events or the error cleared the request; completion does, and it
        // also calls onPrerolDestroyAd.
        events.onAdEvent(new AdEvent(AdEvent.AdEventType.ALL_ADS_COMPLETED));
        assertNull(request.get(dao));
        assertEquals(Collections.singletonList("onPrerolDestroyAd"), recorder.drain());

        dao.removePrerolListener(listener);
        // The manager still holds the DAO's event listener, so this shows that removal stops
        // delivery inside the DAO.
        events.onAdEvent(new AdEvent(AdEvent.AdEventType.LOADED));
        assertEquals(Collections.emptyList(), recorder.drain());
    }
}
