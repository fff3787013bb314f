package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the Mobile Ads banner size: the adaptive banner size for a width in dp. */
public final class AdSize {
    private AdSize() {}

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The width is ignored here, unlike the SDK, which sizes the banner from it.
        return new AdSize();
    }
}
