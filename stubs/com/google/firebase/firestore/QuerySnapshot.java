// Stand-in for Cloud Firestore: the documents a query found in the in-memory store.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {

    private final List<DocumentSnapshot> documentos;

    QuerySnapshot(List<DocumentSnapshot> documentos) {
        this.documentos = documentos;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documentos;
    }
}
