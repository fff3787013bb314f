/*
 * DoneCallback that does nothing; used as the OAuth dialog's second callback.
 */
package com.elvenia.revise.activity;

import com.elvenia.revise.callback.DoneCallback;

public final class EmptyCallback implements DoneCallback {

    @Override
    public Void onDone() {
        return null;
    }
}
