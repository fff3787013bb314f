/*
 * Completion callback that pops back from the current screen through the MainActivity reached from
 * BaseFragment's companion; onDone returns null because its Void result carries nothing.
 */
package com.elvenia.revise.account;

import com.elvenia.revise.activity.MainActivity;
import com.elvenia.revise.callback.DoneCallback;
import com.elvenia.revise.paper.BaseFragment;

public final class NavigateBackAction implements DoneCallback {
    NavigateBackAction() {
    }

    @Override
    public Void onDone() {
        MainActivity activity = BaseFragment.companion.getActivity();

        activity.onBackPressed();
        return null;
    }
}
