package com.elvenia.revise.account2;

import android.view.View;

import com.elvenia.revise.activity.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * A single shared, stateless listener that forwards to MainActivity's back handling; it throws if
 * there is no activity instance.
 */
final class BackButtonListener implements View.OnClickListener {
    public final static BackButtonListener instance = new BackButtonListener();

    @Override
    public final void onClick(View view) {
        final MainActivity activity = MainActivity.Companion.getInstance();
        if (activity == null) {
            Intrinsics.throwNpe();
        }

        activity.onBackPressed();
    }
}
