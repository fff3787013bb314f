/*
 * Callback handed an ApiRequest; its Void return type means implementations return null.
 */
package com.elvenia.revise.callback;

import com.elvenia.revise.errors.ApiRequest;

public interface DataCallback {
    Void onData(ApiRequest request);
}
