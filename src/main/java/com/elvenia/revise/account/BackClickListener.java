/*
 * Stateless click listener that hands every tap to the back handling of the MainActivity instance,
 * so back buttons can share one object.
 */
package com.elvenia.revise.account;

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
