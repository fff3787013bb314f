package com.google.android.gms.ads.initialization;

/**
 * Stand-in for the Mobile Ads initialization status
 * (com.google.android.gms.ads.initialization.InitializationStatus); nothing reads it.
 */
public interface InitializationStatus {
}
