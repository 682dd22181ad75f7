// Stand-in for Cloud Firestore: a query on one collection of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final String campoOrden;
    private final Direction direccion;

    Query(FirebaseFirestore firestore, String path, String campoOrden, Direction direccion) {
        this.firestore = firestore;
        this.path = path;
        this.campoOrden = campoOrden;
        this.direccion = direccion;
    }

    /** As on the service, documents without the field are left out. */
    public Query orderBy(String field, Direction direction) {
        // Replaces any earlier ordering, where Firestore adds each orderBy as a further sort key.
        return new Query(firestore, path, field, direction);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(leer());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.registrar(new FirebaseFirestore.Escucha() {
            @Override public boolean observa(String cambiado) { return esHijo(cambiado); }
            @Override public void avisar() { listener.onEvent(leer(), null); }
        });
    }

    private boolean esHijo(String doc) {
        return doc.startsWith(path + "/") && doc.indexOf('/', path.length() + 1) < 0;
    }

    private QuerySnapshot leer() {
        List<DocumentSnapshot> docs = new ArrayList<>();
        synchronized (firestore) {
            for (String doc : firestore.documentos.keySet()) {
                if (!esHijo(doc)) continue;
                DocumentSnapshot snapshot = firestore.leer(doc);
                if (campoOrden == null || snapshot.get(campoOrden) != null) docs.add(snapshot);
            }
        }
        if (campoOrden != null) {
            // Fields of differing types throw ClassCastException here, where Firestore orders them
            // by type.
            docs.sort((a, b) -> {
                @SuppressWarnings("unchecked")
                int c = ((Comparable<Object>) a.get(campoOrden)).compareTo(b.get(campoOrden));
                return direccion == Direction.ASCENDING ? c : -c;
            });
        }
        return new QuerySnapshot(docs);
    }
}
