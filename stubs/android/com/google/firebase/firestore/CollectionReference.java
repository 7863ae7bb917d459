/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (Firestore is not served by any registry here).
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path, id);
    }

    /** Stores the fields under a new random id. */
    public Task<DocumentReference> add(Map<String, ?> data) {
        DocumentReference document = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        db.write(path, document.id, data);
        return Tasks.forResult(document);
    }
}
