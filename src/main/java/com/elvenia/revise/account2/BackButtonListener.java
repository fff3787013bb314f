package com.elvenia.revise.account2;

import android.view.View;

import com.elvenia.revise.activity.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * A single shared click listener that sends a back press to the current MainActivity. It throws if
 * no activity instance is registered.
 */
final class BackButtonListener implements View.OnClickListener {
   public static final BackButtonListener INSTANCE;
   public static final BackButtonListener instance;


   @Override
   public final void onClick(View view) {
      MainActivity activity = MainActivity.Companion.getInstance();
      if(activity == null) {
         Intrinsics.throwNpe();
      }

      activity.onBackPressed();
   }

   static {
      BackButtonListener listener = new BackButtonListener();
      INSTANCE = listener;
      instance = listener;
   }
}
