package f;

import android.os.Bundle;

/**
 * Stand-in for Icepick (icepick.Icepick under its minified name): d saves and b restores the
 * fields a target marks with Icepick's @State. No class of the app marks any, so there is no
 * field to carry and both calls leave the bundle and the target as they are.
 */
public final class a {
    private a() {}

    public static void d(Object target, Bundle state) {
    }

    public static void b(Object target, Bundle state) {
    }
}
