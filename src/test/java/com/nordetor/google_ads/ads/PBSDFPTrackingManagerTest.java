/*
 * Checks PBSDFPTrackingManager, which relays GPS and network location fixes to subscribed
 * listeners and stays active while at least one listener is subscribed. simulate injects fixes
 * through the platform location manager, and PBSDFPAdDAOTest uses it too. fix gives each call a
 * new position. The second test shows network updates being switched on when GPS reports itself
 * unavailable, and off again when GPS is available.
 */
package com.nordetor.google_ads.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PBSDFPTrackingManagerTest {
    private ShadowLocationManager locationManager;
    private PBSDFPTrackingManager tracker;
    private Recorder recorder;
    private PBSDFPTrackingManager.PBSDFPTrackingManagerListener listener;

    /**
     * Shared by every test and by PBSDFPAdDAOTest. Each fix moves 0.01 degrees of latitude, about
     * 1.1 km, so it always clears the 10 metre update distance.
     */
    private static int fixes;

    /** A fix some way from the last, as updates are asked for every 10 metres. */
    static Location fix(String provider) {
        Location location = new Location(provider);
        location.setLatitude(40.4 + 0.01 * fixes++);
        location.setLongitude(-3.7);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Delivers a fix from its provider, as the device does. */
    static void simulate(Location location) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling lets anything the delivery posted to the main looper run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // A new tracker per test, so no subscriptions carry over.
        tracker = new PBSDFPTrackingManager(app);
        recorder = new Recorder();
        listener = recorder.as(PBSDFPTrackingManager.PBSDFPTrackingManagerListener.class);
    }

    @Test
    public void fixesReachSubscribersUntilTheLastOneLeaves() {
        // The network provider is enabled before init, so this tracker relays network fixes from
        // the start.
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Recorder other = new Recorder();
        PBSDFPTrackingManager.PBSDFPTrackingManagerListener otherListener = other.as(PBSDFPTrackingManager.PBSDFPTrackingManagerListener.class);
        tracker.subscribe(listener);
        // The repeated subscribe is ignored: gpsActivate and each position reach listener once.
        tracker.subscribe(listener);
        tracker.subscribe(otherListener);
        tracker.init();
        assertTrue(tracker.isActive());
        assertEquals(Collections.singletonList("gpsActivate"), recorder.drain());

        // A network fix calls setNetworkPosition and becomes getLocation's answer until a GPS fix
        // replaces it through setGPSPosition.
        simulate(fix(LocationManager.NETWORK_PROVIDER));
        assertEquals(Collections.singletonList("setNetworkPosition"), recorder.drain());
        assertEquals(LocationManager.NETWORK_PROVIDER, tracker.getLocation().getProvider());
        simulate(fix(LocationManager.GPS_PROVIDER));
        assertEquals(Collections.singletonList("setGPSPosition"), recorder.drain());
        assertEquals(LocationManager.GPS_PROVIDER, tracker.getLocation().getProvider());

        // Leaving while another listener remains keeps the tracker active, and other receives the
        // fourth fix alone.
        tracker.unsubscribe(listener);
        assertTrue(tracker.isActive());
        simulate(fix(LocationManager.GPS_PROVIDER));
        assertEquals(Collections.emptyList(), recorder.drain());
        assertEquals(Arrays.asList("gpsActivate", "setNetworkPosition", "setGPSPosition", "setGPSPosition"), other.drain());

        // The last unsubscribe stops the tracker, and later fixes from either provider reach
        // nobody.
        tracker.unsubscribe(otherListener);
        assertFalse(tracker.isActive());
        simulate(fix(LocationManager.GPS_PROVIDER));
        simulate(fix(LocationManager.NETWORK_PROVIDER));
        assertEquals(Collections.emptyList(), other.drain());
    }

    @Test
    public void gpsStatusSwitchesNetworkUpdatesOnAndOff() {
        tracker.subscribe(listener);
        tracker.init();
        // The network provider was off at init, so no network listener exists yet.
        assertNull(tracker.locationListenerNetwork);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Discards the gpsActivate that init sent.
        recorder.drain();

        // GPS becoming temporarily unavailable creates the network listener, and the next network
        // fix arrives.
        tracker.locationListenerGPS.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        simulate(fix(LocationManager.NETWORK_PROVIDER));
        assertEquals(Collections.singletonList("setNetworkPosition"), recorder.drain());

        // GPS being available again drops the network listener, so network fixes stop arriving.
        tracker.locationListenerGPS.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
        assertNull(tracker.locationListenerNetwork);
        simulate(fix(LocationManager.NETWORK_PROVIDER));
        assertEquals(Collections.emptyList(), recorder.drain());
    }
}
