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
    public final boolean isInForeground()
    {
        return Objects.requireNonNull(activityTracker).isForeground();
    }

    @Override
    public void onCreate()
    {
        // Application.

        super.onCreate();

        // Activity tracker.

        activityTracker = new ActivityTracker();

        // StringCare.

        SC.Companion.init(this);

        // Library setup.

        net.danlew.android.joda.JodaTimeAndroid.init(this);

        // Register activity tracker.

        registerActivityLifecycleCallbacks(activityTracker);

        // Bundle callbacks.

        Bridge.initialize(getApplicationContext(), new BundleCallbacks());

        // Typeface helper.

        TypefaceHelper.instance.applyAssetTypeface(this, "MONOSPACE", "Montserrat-Medium.otf");
    }
}
