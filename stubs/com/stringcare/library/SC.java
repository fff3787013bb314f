package com.stringcare.library;

import android.content.Context;

/**
 * Stand-in for the StringCare library's SC (SC.b is its companion, a(Context) its init). No code
 * of the app reveals a string through it, so its init has nothing to hide or decode.
 */
public final class SC {
    public static final Companion b = new Companion();

    public static final class Companion {
        private Companion() {}

        public void a(Context context) {
        }
    }
}
