package d.c.a;

import android.os.Bundle;

/**
 * Stand-in for the saved-state bridge's SavedStateHandler (minified name): a saves a target's
 * state into a bundle, b restores it from one.
 */
public interface d_2 {
    void a(Object target, Bundle state);

    void b(Object target, Bundle state);
}
