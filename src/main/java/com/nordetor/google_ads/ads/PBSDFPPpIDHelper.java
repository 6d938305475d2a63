/*
 * Supplies one identifier string for the device, cached in a static field after the first lookup.
 * The first call reads it from private shared preferences. If it is absent there, the code picks a
 * raw device identifier, hashes it with MD5 into lowercase hex, and commits the result so later
 * runs reuse the same value. The raw identifier is the Android ID; the telephony device ID is used
 * when that is missing or rejected, and the Wi-Fi MAC address when that is also null.
 */
package com.nordetor.google_ads.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PBSDFPPpIDHelper
{
    /**
     * Process-wide cache; null until getIdentifier first resolves it, after which preferences are
     * no longer read.
     */
    private static String identifier;

    public static String getIdentifier(Context mContext)
    {
        if (identifier == null)
        {
            SharedPreferences sharedPrefs = mContext.getSharedPreferences(PBSDFPDEFINES.SP_PREF_SPACE, Context.MODE_PRIVATE);
            identifier = sharedPrefs.getString(PBSDFPDEFINES.SP_PREF_UNIQUE_ID, null);
            if (identifier == null)
            {
                identifier = md5(getAndroidDeviceId(mContext));
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PBSDFPDEFINES.SP_PREF_UNIQUE_ID, identifier);
                // commit writes synchronously, so the stored value is on disk before the
                // identifier is returned.
                editor.commit();
            }
        }
        Log.d("PBSDFPPpIDHelper", "Identifier: "+ identifier);
        return identifier;
    }

    private static String md5(String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            String retorno = hexString.toString();
            // An MD5 digest is 16 bytes, which gives 32 hex characters, so this branch is the one
            // normally taken.
            if (retorno.length() == 32)
                return retorno;
            else
                return (retorno+retorno).substring(32);
        }
        catch (NoSuchAlgorithmException e)
        {
            // If MD5 is unavailable, the raw device identifier is returned unhashed.
            return s;
        }
    }

    private static String getAndroidDeviceId(Context mContext)
    {
        String deviceId = getAndroidId(mContext);
        // The Android ID is rejected when it is null or equals this one fixed value; the fallback
        // is the telephony ID, then the MAC address.
        if ((deviceId == null) || (deviceId.equalsIgnoreCase("9774d56d682e549c")))
        {
            Log.v("PBSDFPPpIDHelper", "Error  Android ID: "+deviceId);
            deviceId = getIMEI(mContext);
            if (deviceId == null)
            {
                deviceId = getMacAddress(mContext);
            }
        }
        Log.v("PBSDFPPpIDHelper", "Calculating UniqueID: "+deviceId);
        return deviceId;
    }

    private static String getIMEI(Context mContext)
    {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    private static String getAndroidId(Context mContext)
    {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getMacAddress(Context mContext)
    {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        return wInfo.getMacAddress();
    }

}
