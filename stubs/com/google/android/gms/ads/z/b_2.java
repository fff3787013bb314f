package com.google.android.gms.ads.z;

/**
 * Stand-in for the Mobile Ads initialization status (InitializationStatus, known here only by its
 * minified name); nothing reads it.
 */
public interface b_2 {
}
