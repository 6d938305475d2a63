/*
 * Checks how PBSDFPPpIDHelper derives the publisher-provided id. The id is a 32-digit hex digest,
 * the MD5 of the Android ID, or else derived from the IMEI, or else from the Wi-Fi MAC address. It
 * is saved under pref_unique_id and reused from there. The helper also caches the id in a static
 * field, so setUp, and each case that changes the device, clears both the cache and the
 * preferences before asking again.
 */
package com.nordetor.google_ads.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class PBSDFPPpIDHelperTest {
    private static final String ANDROID_ID = "android-id-2";
    private static final String IMEI = "356938035643809";
    private static final String MAC = "02:00:00:00:00:01";

    private Application app;

    /** Forgets the cached id and the stored one, as on a new device. */
    static void forgetIdentifier(Context context) throws Exception {
        java.lang.reflect.Field identifier = PBSDFPPpIDHelper.class.getDeclaredField("identifier");
        identifier.setAccessible(true);
        // The field is static, so set is given a null target.
        identifier.set(null, null);
        context.getSharedPreferences(PBSDFPDEFINES.SP_PREF_SPACE, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        forgetIdentifier(app);
    }

    @Test
    public void androidIdGivesItsMd5StoredInPreferences() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);

        String id = PBSDFPPpIDHelper.getIdentifier(app);

        assertEquals("cb55ab19ee46f8c2b2674e63689dad88", id);
        // The stored-id case below writes "pbs_dfp_vars" directly and relies on that being the
        // file the helper reads.
        assertEquals(id, app.getSharedPreferences("pbs_dfp_vars", Context.MODE_PRIVATE).getString("pref_unique_id", null));

        // Bytes below 0x10 keep their leading zero.
        forgetIdentifier(app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // Thirty-two digits show that each of the 16 digest bytes became two hex digits.
        assertEquals("e78692a5a4c2e30601da26f2fcac4c9f", PBSDFPPpIDHelper.getIdentifier(app));
    }

    @Test
    public void fallsBackToImeiThenMacAndReusesAStoredId() throws Exception {
        // READ_PHONE_STATE lets the helper read the device id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(IMEI);
        // The one listed Android ID counts as none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With the Android ID rejected, the IMEI is used.
        assertEquals("af2d48f2495881aed1737bb21017f9b6", PBSDFPPpIDHelper.getIdentifier(app));

        forgetIdentifier(app);
        // With no device id either, the MAC address from the Wi-Fi connection info is used.
        shadowOf(telephony).setDeviceId(null);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress(MAC);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        assertEquals("664af1a949e673a78e2e548696f69cd8", PBSDFPPpIDHelper.getIdentifier(app));

        forgetIdentifier(app);
        // A stored id wins over every device source and is returned as it is, unhashed.
        app.getSharedPreferences("pbs_dfp_vars", Context.MODE_PRIVATE).edit().putString("pref_unique_id", "stored").commit();
        assertEquals("stored", PBSDFPPpIDHelper.getIdentifier(app));
    }
}
