/*
 * Handles the sign-in reply of the registration-dialog path: the activity processes it as an email
 * sign-in, then the registration dialog is dismissed whatever the outcome.
 */
package com.elvenia.revise.activity;

import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.callback.DataCallback;

public final class MemberRegisterResponseCallback implements DataCallback {
    final MemberRegisterListener listener;

    MemberRegisterResponseCallback(MemberRegisterListener listener) {
        this.listener = listener;
    }

    @Override
    public Void onData(ApiRequest request) {
        listener.activity.handleSignInResponse(request, false, listener.callback);
        listener.activity.getRegisterDialog().dismiss();
        return null;
    }
}
