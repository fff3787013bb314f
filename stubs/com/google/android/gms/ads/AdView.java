package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the Mobile Ads banner view (ad services are not rebuilt): a layout that loads nothing,
 *  so it stays empty and takes no room, as a banner does before its ad comes. */
public final class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Unlike the SDK, this does not check that the size and unit id were set first.
     */
    public void loadAd(AdRequest request) {
    }
}
