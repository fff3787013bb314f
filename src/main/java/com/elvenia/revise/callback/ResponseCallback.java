package com.elvenia.revise.callback;

import org.joda.time.DateTime;

public interface ResponseCallback {
    /**
     * Called with the date that was picked.
     */
    Void onResponse(DateTime date);
}
