/*
 * Passes the sign-in reply of the phone path back to the activity with isMobile true, so a 400
 * reply shows the phone-specific error message.
 */
package com.elvenia.revise.activity;

import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.callback.DataCallback;

public final class PhoneRegisterResponseCallback implements DataCallback {
    final PhoneRegisterListener listener;

    PhoneRegisterResponseCallback(PhoneRegisterListener listener) {
        this.listener = listener;
    }

    @Override
    public Void onData(ApiRequest request) {
        listener.activity.handleSignInResponse(request, true, listener.callback);
        return null;
    }
}
