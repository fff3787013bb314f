package com.stringcare.library;

import android.content.Context;

/**
 * Stand-in for the StringCare library's SC (com.stringcare.library.SC; init is a member of its
 * Companion). No code of the app reveals a string through it, so its init has nothing to hide or
 * decode.
 */
public final class SC {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}

        public void init(Context context) {
        }
    }
}
