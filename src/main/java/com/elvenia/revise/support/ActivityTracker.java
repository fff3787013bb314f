/*
 * Tracks, across all of the app's activities, how many resumes and stops have happened in order to
 * judge whether the app is in the foreground. Only the resumed and stopped events change the
 * counts.
 */
package com.elvenia.revise.support;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private int resumeCount;
    private int stopCount;

    public boolean isForeground() {
        // True while resumes outnumber stops, so 3 resumes and 2 stops count as foreground.
        return resumeCount > stopCount;
    }

    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        resumeCount++;
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        stopCount++;
        // Equal counts right after a stop are logged as the app going to the background.
        String msg = resumeCount == stopCount ? "application is being backgrounded: true" : "application is being backgrounded: false";
        Log.w("test", msg);
    }
}
