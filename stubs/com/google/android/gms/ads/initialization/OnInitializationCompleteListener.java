package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Mobile Ads initialization listener
 * (com.google.android.gms.ads.initialization.OnInitializationCompleteListener):
 * onInitializationComplete(status) is told that initialization has finished.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
