package c.o;

import android.app.Application;

/**
 * Stand-in for the multidex application base (androidx.multidex.MultiDexApplication under its
 * minified name). On API 21+ the runtime loads every dex file itself, so it is a plain Application.
 */
public class b_2 extends Application {
}
