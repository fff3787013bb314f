package com.elvenia.revise.callback;

import org.joda.time.DateTime;

public interface ResponseCallback {
    /**
     * Called with the response object of a finished request.
     */
    Void onResponse(DateTime response);
}
