/*
 * Stand-in for com.google.firebase.FirebaseApp (Firebase is not served by any registry here).
 * The stand-ins below need no configuration, so initializing hands back the one app of the process.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
