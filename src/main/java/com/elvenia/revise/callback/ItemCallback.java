/*
 * Callback handed one AuthSession; its Void return type means implementations return null.
 */
package com.elvenia.revise.callback;

import com.elvenia.revise.model.AuthSession;

public interface ItemCallback {
    Void onItem(AuthSession session);
}
