/*
 * No-argument completion callback; its Void return type allows only null.
 */
package com.elvenia.revise.callback;

public interface DoneCallback {
    Void onDone();
}
