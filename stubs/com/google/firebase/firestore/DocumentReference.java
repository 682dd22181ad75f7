// Stand-in for Cloud Firestore: a document of the in-memory store (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        // This stub reads the in-memory store at once and returns a task that is already complete.
        // Firestore's get() completes asynchronously after reading the server or cache.
        return Tasks.forResult(firestore.leer(path));
    }

    /** Fails, as the service does, when the document does not exist. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return firestore.runTransaction(t -> {
            t.update(this, field, value, moreFieldsAndValues);
            return null;
        });
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.runTransaction(t -> {
            t.update(this, data);
            return null;
        });
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.registrar(new FirebaseFirestore.Escucha() {
            @Override public boolean observa(String cambiado) { return cambiado.equals(path); }
            @Override public void avisar() { listener.onEvent(firestore.leer(path), null); }
        });
    }
}
