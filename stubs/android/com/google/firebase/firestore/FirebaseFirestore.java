/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (Firestore is not served by any registry here).
 * Keeps every document in memory for the whole process, so two users in one run share one database, and
 * reports each added document to the snapshot listeners of the process on the main Looper.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    /** Collection path -> document id -> fields, in the order the documents were first written. */
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final Map<EventListener<QuerySnapshot>, Query> listeners = new LinkedHashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    /** A copy of the documents of one collection. */
    synchronized LinkedHashMap<String, Map<String, Object>> documents(String path) {
        LinkedHashMap<String, Map<String, Object>> docs = collections.get(path);
        return docs == null ? new LinkedHashMap<>() : new LinkedHashMap<>(docs);
    }

    synchronized void write(String path, String id, Map<String, ?> data) {
        LinkedHashMap<String, Map<String, Object>> docs = collections.get(path);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            collections.put(path, docs);
        }
        boolean added = !docs.containsKey(id);
        Map<String, Object> fields = new HashMap<>(data);
        docs.put(id, fields);
        if (!added)
            return;
        DocumentSnapshot document = new DocumentSnapshot(id, fields);
        for (Map.Entry<EventListener<QuerySnapshot>, Query> entry : listeners.entrySet()) {
            Query query = entry.getValue();
            if (query.path.equals(path) && query.matches(fields))
                deliver(entry.getKey(), new QuerySnapshot(query.run(), Collections.singletonList(new DocumentChange(document))));
        }
    }

    synchronized ListenerRegistration listen(Query query, final EventListener<QuerySnapshot> listener) {
        listeners.put(listener, query);
        List<DocumentSnapshot> documents = query.run();
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot document : documents)
            changes.add(new DocumentChange(document));
        deliver(listener, new QuerySnapshot(documents, changes));
        return () -> {
            synchronized (FirebaseFirestore.this) {
                listeners.remove(listener);
            }
        };
    }

    private void deliver(final EventListener<QuerySnapshot> listener, final QuerySnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onEvent(snapshot, null));
    }
}
