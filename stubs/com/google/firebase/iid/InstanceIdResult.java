/*
 * Stand-in for Firebase's InstanceIdResult: what FirebaseInstanceId.getInstanceId() gives.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
