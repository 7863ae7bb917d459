/*
 * Stand-in for com.google.firebase.firestore.QuerySnapshot (Firestore is not served by any registry here).
 */
package com.google.firebase.firestore;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<DocumentSnapshot> {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    public int size() {
        return documents.size();
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>(changes);
    }

    @Override
    public Iterator<DocumentSnapshot> iterator() {
        return getDocuments().iterator();
    }

    /** Maps each document's fields onto the class's fields of the same names. */
    public <T> List<T> toObjects(Class<T> clazz) {
        // Gson fills the class's declared fields by name, private ones included, and ignores
        // @PropertyName and setters, unlike Firestore's own mapper, which honors them.
        Gson gson = new Gson();
        List<T> objects = new ArrayList<>();
        for (DocumentSnapshot document : documents)
            objects.add(gson.fromJson(gson.toJsonTree(document.fields), clazz));
        return objects;
    }
}
