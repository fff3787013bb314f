package com.elvenia.revise.activity;

import android.util.Log;

import com.elvenia.revise.api.UserApi;
import com.elvenia.revise.model.ProfileInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Registers a member from the registration dialog using its email; on instance-id failure it logs
 * and registers with the empty token of an absent one, so the reply still closes the loading dialog.
 */
final class MemberRegisterListener implements OnCompleteListener<InstanceIdResult> {
    final SignInActivity activity;
    final ProfileInfo member;
    final String password;
    final com.elvenia.revise.callback.DoneCallback callback;

    MemberRegisterListener(SignInActivity activity, ProfileInfo member, String password, com.elvenia.revise.callback.DoneCallback callback) {
        this.activity = activity;
        this.member = member;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w("gidf", "getInstanceId failed", task.getException());
            UserApi.companion.signIn(activity.getApplicationContext(), member.getEmail(), password, new MemberRegisterResponseCallback(this), false, "");
        } else {
            // An absent token is replaced by an empty string so registration still proceeds.
            String token = null;
            InstanceIdResult result = task.getResult();
            if (result != null) {
                token = result.getToken();
            }

            if (token == null) {
                token = "";
            }

            // Only the member's email and the password are sent; other profile fields are not
            // passed here.
            UserApi.companion.signIn(activity.getApplicationContext(), member.getEmail(), password, new MemberRegisterResponseCallback(this), false, token);
        }
    }
}
