/*
 * Shared constants: a 30-minute interval in milliseconds (1000*60*30 = 1,800,000) plus a
 * preferences file name and its keys.
 */
package com.nordetor.google_ads.ads;

public class PBSDFPDEFINES {
    public static int      TIMETOUPDATE                         = (1000*60*30);

    public static String   SP_PREF_SPACE               			= "pbs_dfp_vars";
    public static String   SP_PREF_UNIQUE_ID       				= "pref_unique_id";

    public static String SP_PREF_TIME_LASTUPDATE_COORD = "time_update_coord";
}
