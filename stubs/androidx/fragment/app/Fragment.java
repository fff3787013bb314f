package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for androidx.fragment.app.Fragment: the framework's android.app.Fragment, which holds
 * every other member the app calls, with the two require calls added.
 */
public class Fragment extends android.app.Fragment {
    public final Context requireContext() {
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        }
        return context;
    }

    public final Bundle requireArguments() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalStateException("Fragment " + this + " does not have any arguments.");
        }
        return arguments;
    }
}
