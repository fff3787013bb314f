package com.elvenia.revise.activity;

import android.util.Log;

import com.elvenia.revise.api.UserApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Once the device instance id is ready, registers by phone name; on failure it logs and registers
 * with the empty token of an absent one, so the reply still closes the caller's loading dialog.
 */
final class PhoneRegisterListener implements OnCompleteListener<InstanceIdResult> {
    final SignInActivity activity;
    final String name;
    final String password;
    final com.elvenia.revise.callback.DoneCallback callback;

    PhoneRegisterListener(SignInActivity activity, String name, String password, com.elvenia.revise.callback.DoneCallback callback) {
        this.activity = activity;
        this.name = name;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void onComplete(Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            Log.w("gidf", "getInstanceId failed", task.getException());
            UserApi.companion.signIn(activity.getApplicationContext(), name, password, new PhoneRegisterResponseCallback(this), true, "");
        } else {
            // A missing result or token becomes an empty string so the request is still sent.
            String token = null;
            InstanceIdResult result = task.getResult();
            if (result != null) {
                token = result.getToken();
            }
            if (token == null) {
                token = "";
            }
            // The true flag marks this as a mobile registration.
            UserApi.companion.signIn(activity.getApplicationContext(), name, password, new PhoneRegisterResponseCallback(this), true, token);
        }
    }

}
