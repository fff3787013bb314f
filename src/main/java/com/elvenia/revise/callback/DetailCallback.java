/*
 * Callback handed ProfileInfo, a password string and a DoneCallback together in one call.
 */
package com.elvenia.revise.callback;

import com.elvenia.revise.model.ProfileInfo;

public interface DetailCallback {
    Void onDetail(ProfileInfo details, String password, DoneCallback callback);
}
