package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Mobile Ads full-screen ad (ad services are not rebuilt): it never loads, so
 * isLoaded() stays false and show() shows nothing.
 */
public final class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
