package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads listener: onAdClosed would follow a shown ad (none is ever shown). */
public abstract class AdListener {
    public void onAdClosed() {
    }
}
