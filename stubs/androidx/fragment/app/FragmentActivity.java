package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for androidx.fragment.app.FragmentActivity: an Activity whose fragments the
 * framework's fragment manager holds.
 */
public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        // A new wrapper each call. AndroidX returns the same manager.
        return new FragmentManager(getFragmentManager());
    }
}
