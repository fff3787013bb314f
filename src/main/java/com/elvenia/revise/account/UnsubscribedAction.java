/*
 * Callback passed with the unsubscribe success message; when run, it restarts the app through the
 * main activity and returns null.
 */
package com.elvenia.revise.account;

import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.paper.BaseFragment;

public final class UnsubscribedAction implements DoneCallback {
    UnsubscribedAction() {
    }

    @Override
    public Void onDone() {
        MainActivity activity = BaseFragment.companion.getActivity();

        activity.restartApp();
        return null;
    }
}
