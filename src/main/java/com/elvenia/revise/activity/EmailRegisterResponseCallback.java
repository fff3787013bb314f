/*
 * Passes the sign-in reply of the email path back to the activity, with isMobile false and the
 * DoneCallback held by the listener that made the request.
 */
package com.elvenia.revise.activity;

import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.callback.DataCallback;

public final class EmailRegisterResponseCallback implements DataCallback {
    final EmailRegisterListener listener;

    EmailRegisterResponseCallback(EmailRegisterListener listener) {
        this.listener = listener;
    }

    @Override
    public Void onData(ApiRequest request) {
        listener.activity.handleSignInResponse(request, false, listener.callback);
        return null;
    }
}
