package com.elvenia.revise.callback;

import k.a.a.b_2;

public interface ResponseCallback {
    /**
     * Called with the response object of a finished request.
     */
    Void onResponse(b_2 response);
}
