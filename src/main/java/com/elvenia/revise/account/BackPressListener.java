/*
 * Shared, stateless click handler that forwards a view click to the running MainActivity's
 * back-press handling, and throws NullPointerException when no activity instance exists.
 */
package com.elvenia.revise.account;

import android.view.View;

import com.elvenia.revise.activity.MainActivity;

final class BackPressListener implements View.OnClickListener {
   public static final BackPressListener instance = new BackPressListener();

   @Override
   public void onClick(View it) {
      MainActivity activity = MainActivity.Companion.getInstance();
      if (activity != null) {
         activity.onBackPressed();
      } else {
         throw new NullPointerException();
      }
   }
}
