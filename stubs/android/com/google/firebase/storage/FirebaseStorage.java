/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage is not served by any registry
 * here): keeps the uploaded files in a folder under java.io.tmpdir and hands out file: download URLs.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private final File folder = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(new File(folder, path.replaceAll("[^A-Za-z0-9._-]", "_")));
    }
}
