package com.elvenia.revise.activity;

import android.util.Log;

import com.elvenia.revise.api.UserApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Once the device instance id is ready, registers by email; on failure it logs and registers with
 * the empty token of an absent one, so the reply still closes the caller's loading dialog.
 */
final class EmailRegisterListener implements OnCompleteListener<InstanceIdResult> {
    final SignInActivity activity;
    final String email;
    final String password;
    final com.elvenia.revise.callback.DoneCallback callback;

    EmailRegisterListener(SignInActivity activity, String email, String password, com.elvenia.revise.callback.DoneCallback callback) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w("gidf", "getInstanceId failed", task.getException());
            UserApi.companion.signIn(activity.getApplicationContext(), email, password, new EmailRegisterResponseCallback(this), false, "");
        } else {
            // A null result or token is sent as an empty string rather than aborting.
            String token = null;
            InstanceIdResult result = task.getResult();
            if (result != null) {
                token = result.getToken();
            }

            if (token == null) {
                token = "";
            }

            // The false flag marks this as an email registration.
            UserApi.companion.signIn(activity.getApplicationContext(), email, password, new EmailRegisterResponseCallback(this), false, token);
        }
    }
}
