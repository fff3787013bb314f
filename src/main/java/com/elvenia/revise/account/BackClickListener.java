package com.elvenia.revise.account;

import android.view.View;

import com.elvenia.revise.activity.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * A stateless back handler shared as a single instance. It sends back navigation to the current
 * main activity and throws if there is none.
 */
final class BackClickListener implements View.OnClickListener {
   public static final BackClickListener INSTANCE;
   public static final BackClickListener instance;

   @Override
   public final void onClick(View it) {
      MainActivity activity = MainActivity.Companion.getInstance();
      if (activity == null) {
         Intrinsics.throwNpe();
         throw null;
      } else {
         activity.onBackPressed();
      }
   }

   static {
      BackClickListener listener = new BackClickListener();
      INSTANCE = listener;
      instance = listener;
   }
}
