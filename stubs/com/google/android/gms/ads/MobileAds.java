package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.z.b_2;
import com.google.android.gms.ads.z.c_2;

/**
 * Stand-in for the Mobile Ads SDK's entry point (ad services are not rebuilt): initialize does no
 * work and reports completion to its listener at once.
 */
public class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, c_2 listener) {
        listener.a(new b_2() {});
    }
}
