package com.elvenia.revise.paper;

import android.view.View;

import com.elvenia.revise.activity.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stateless listener shared as a singleton for the back button.
 */
final class BackClickListener implements View.OnClickListener {
    public static final BackClickListener INSTANCE = new BackClickListener();

    @Override
    public final void onClick(View view) {
        // Back navigation goes through the current MainActivity, which must be set when clicked.
        MainActivity activity = MainActivity.Companion.getActivity();
        if (activity == null) {
            Intrinsics.throwNpe();
        }

        activity.onBackPressed();
    }
}
