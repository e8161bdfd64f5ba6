package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ads SDK's MobileAds (no ad service is reachable here): initialising does nothing.
 */
public class MobileAds {

    /**
     * Does nothing here; the real call initialises the Mobile Ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
