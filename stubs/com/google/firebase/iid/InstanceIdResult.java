package com.google.firebase.iid;

/** Stand-in for Firebase's InstanceIdResult: the push token of this install. */
public interface InstanceIdResult {
    String getToken();
}
