/*
 * Sends the device-registration reply to handleRegisterResponse with the listener's callback,
 * which in the OAuth flow opens the main activity on a 200 reply.
 */
package com.elvenia.revise.activity;

import com.elvenia.revise.errors.ApiRequest;
import com.elvenia.revise.callback.DataCallback;

public final class TokenLoginResponseCallback implements DataCallback {
    final TokenLoginListener listener;

    TokenLoginResponseCallback(TokenLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public Void onData(ApiRequest request) {
        listener.activity.handleRegisterResponse(request, listener.callback);
        return null;
    }
}
