package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (push services are not rebuilt): the push token is made once
 * per install and kept in the app's preferences; getInstanceId() hands it on in a finished Task.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return Tasks.forException(new IllegalStateException("No application is running"));
        }
        SharedPreferences preferences = application.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            // A random UUID here; Firebase gets its token from its servers.
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        String kept = token;
        return Tasks.forResult(() -> kept);
    }
}
