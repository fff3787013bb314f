/*
 * Stateless click handler that turns any click into back navigation on the main activity, shared
 * through one static instance.
 */
package com.elvenia.revise.paper;

import android.view.View;

import com.elvenia.revise.activity.MainActivity;

final class BackClickListener implements View.OnClickListener {
    public static final BackClickListener instance = new BackClickListener();

    @Override
    public void onClick(View it) {
        MainActivity activity = MainActivity.Companion.getInstance();
        activity.onBackPressed();
    }

}
