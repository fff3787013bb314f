/*
 * Click listener that sends a tap to the main activity's back handling, as if the system back key
 * were pressed.
 */
package com.elvenia.revise.account;

import android.view.View;

import com.elvenia.revise.activity.MainActivity;

final class BackButtonListener implements View.OnClickListener {
    public static final BackButtonListener instance = new BackButtonListener();

    @Override
    public void onClick(View it) {
        MainActivity activity = MainActivity.Companion.getInstance();

        activity.onBackPressed();
    }
}
