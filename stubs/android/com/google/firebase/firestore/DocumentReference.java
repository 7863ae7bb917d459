/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (Firestore is not served by any registry here).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/**
 * Writes into the in-memory store at once; Firestore's set task completes only after the backend
 * commits.
 */
public class DocumentReference {
    private final FirebaseFirestore db;
    private final String path;
    final String id;

    DocumentReference(FirebaseFirestore db, String path, String id) {
        this.db = db;
        this.path = path;
        this.id = id;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + id + "/" + name);
    }

    /** Replaces the document's fields. */
    public Task<Void> set(Map<String, ?> data) {
        db.write(path, id, data);
        return Tasks.forResult(null);
    }
}
