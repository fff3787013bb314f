/*
 * Callback handed an integer position; its Void result can only be null.
 */
package com.elvenia.revise.callback;

public interface IndexCallback {
    Void onIndex(int position);
}
