package com.elvenia.revise.activity;

import android.util.Log;

import com.elvenia.revise.api.UserApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Refreshes the current member's session with the device instance id, or with the empty token of an
 * absent one if the id can't be had; requires currentMember to be set beforehand.
 */
final class TokenLoginListener implements OnCompleteListener<InstanceIdResult> {
    final SignInActivity activity;
    final com.elvenia.revise.callback.DoneCallback callback;

    TokenLoginListener(SignInActivity activity, com.elvenia.revise.callback.DoneCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w("gidf", "getInstanceId failed", task.getException());
            UserApi.companion.registerDevice(activity, activity.getCurrentMember().getUid(), activity.getCurrentMember().getAccessToken(), "", new TokenLoginResponseCallback(this));
        } else {
            // A missing token is sent as an empty string.
            String token = null;
            InstanceIdResult result = task.getResult();
            if (result != null) {
                token = result.getToken();
            }

            if (token == null) {
                token = "";
            }

            // Throws if no member was set before the refresh was requested.
            UserApi.companion.registerDevice(activity, activity.getCurrentMember().getUid(), activity.getCurrentMember().getAccessToken(), token, new TokenLoginResponseCallback(this));
        }
    }
}
