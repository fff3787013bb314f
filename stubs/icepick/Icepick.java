package icepick;

import android.os.Bundle;

/**
 * Stand-in for Icepick (icepick.Icepick): saveInstanceState saves and restoreInstanceState restores
 * the fields a target marks with Icepick's @State. No class of the app marks any, so there is no
 * field to carry and both calls leave the bundle and the target as they are.
 */
public final class Icepick {
    private Icepick() {}

    public static void saveInstanceState(Object target, Bundle state) {
    }

    public static void restoreInstanceState(Object target, Bundle state) {
    }
}
