/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Firestore is not served by any
 * registry here); the in-memory stand-in never fails, so nothing throws it.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
}
