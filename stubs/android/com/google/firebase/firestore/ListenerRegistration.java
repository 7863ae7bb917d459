/*
 * Stand-in for com.google.firebase.firestore.ListenerRegistration (Firestore is not served by any registry
 * here): removes the snapshot listener that it was returned for.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
