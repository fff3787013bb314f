package com.elvenia.revise;

import androidx.multidex.MultiDexApplication;

import com.elvenia.revise.support.ActivityTracker;
import com.elvenia.revise.support.TypefaceHelper;
import com.livefront.bridge.Bridge;
import com.stringcare.library.SC;

import java.util.Objects;

public final class ReviseApplication extends MultiDexApplication
{
    private ActivityTracker activityTracker;

    /**
     * Throws NullPointerException if called before onCreate has created the tracker.
     */
    public boolean isInForeground()
    {
        return Objects.requireNonNull(activityTracker).isForeground();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        activityTracker = new ActivityTracker();

        // StringCare is set up before any of its protected strings is read.

        SC.Companion.init(this);

        net.danlew.android.joda.JodaTimeAndroid.init(this);

        registerActivityLifecycleCallbacks(activityTracker);

        // Saved instance state goes through Bridge, which hands each bundle to BundleCallbacks.

        Bridge.initialize(getApplicationContext(), new BundleCallbacks());

        TypefaceHelper.instance.applyAssetTypeface(this, "MONOSPACE", "Montserrat-Medium.otf");
    }
}
