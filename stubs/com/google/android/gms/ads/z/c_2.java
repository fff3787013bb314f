package com.google.android.gms.ads.z;

/**
 * Stand-in for the Mobile Ads initialization listener (OnInitializationCompleteListener, known
 * here only by its minified name): a(status) is told that initialization has finished.
 */
public interface c_2 {
    void a(b_2 status);
}
