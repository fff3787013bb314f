package androidx.multidex;

import android.app.Application;

/**
 * Stand-in for the multidex application base (androidx.multidex.MultiDexApplication). On API 21+
 * the runtime loads every dex file itself, so it is a plain Application.
 */
public class MultiDexApplication extends Application {
}
