/*
 * Shared click listener that closes the current screen by calling onBackPressed on MainActivity's
 * single instance.
 */
package com.elvenia.revise.account2;

import android.view.View;

import com.elvenia.revise.activity.MainActivity;

final class BackButtonListener implements View.OnClickListener {
   public static final BackButtonListener instance = new BackButtonListener();

   @Override
   public void onClick(View view) {
      MainActivity activity = MainActivity.Companion.getInstance();
      activity.onBackPressed();
   }
}
