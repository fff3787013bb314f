/*
 * Callback handed one String result; its Void return type allows only null.
 */
package com.elvenia.revise.callback;

public interface StringCallback {
    Void onString(String result);
}
