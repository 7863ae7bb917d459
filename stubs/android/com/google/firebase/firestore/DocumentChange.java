/*
 * Stand-in for com.google.firebase.firestore.DocumentChange (Firestore is not served by any registry here).
 * The stand-in reports only added documents.
 */
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED }

    private final DocumentSnapshot document;

    DocumentChange(DocumentSnapshot document) {
        this.document = document;
    }

    public Type getType() {
        return Type.ADDED;
    }

    public DocumentSnapshot getDocument() {
        return document;
    }
}
