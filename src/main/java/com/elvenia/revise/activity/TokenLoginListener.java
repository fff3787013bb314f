package com.elvenia.revise.activity;

import android.util.Log;

import com.elvenia.revise.api.UserApi;
import com.elvenia.revise.model.AuthSession;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Refreshes the current member's session with the device instance id, or with the empty token of an
 * absent one if the id can't be had; requires currentMember to be set beforehand.
 */
final class TokenLoginListener<TResult> implements OnCompleteListener<InstanceIdResult> {
    final SignInActivity activity;
    final com.elvenia.revise.callback.DoneCallback callback;

    TokenLoginListener(SignInActivity activity, com.elvenia.revise.callback.DoneCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onComplete(Task<InstanceIdResult> task) {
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

            UserApi.Companion api = UserApi.companion;
            SignInActivity signIn = this.activity;
            // Throws if no member was set before the refresh was requested.
            AuthSession member = this.activity.getCurrentMember();
            String uid = member.getUid();
            AuthSession sameMember = this.activity.getCurrentMember();

            api.registerDevice(signIn, uid, sameMember.getAccessToken(), token, new TokenLoginResponseCallback(this));

        }
    }
}
