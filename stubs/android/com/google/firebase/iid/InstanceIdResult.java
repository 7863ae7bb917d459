/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase is not served by any registry here).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
