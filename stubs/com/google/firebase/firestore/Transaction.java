// Stand-in for Cloud Firestore: reads the in-memory store and applies all its writes together.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore firestore;
    private final Map<String, Map<String, Object>> cambios = new HashMap<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    /**
     * Sees the store, not this transaction's own writes, where Firestore throws on a read after a
     * write.
     */
    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return firestore.leer(documentRef.path);
    }

    public Transaction set(DocumentReference documentRef, Map<String, Object> data) {
        Map<String, Object> doc = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) doc.put(e.getKey(), valor(null, e.getValue()));
        cambios.put(documentRef.path, doc);
        return this;
    }

    public Transaction update(DocumentReference documentRef, String field, Object value,
                              Object... moreFieldsAndValues) throws FirebaseFirestoreException {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        // A trailing odd argument is dropped here, where Firestore throws.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(documentRef, data);
    }

    public Transaction update(DocumentReference documentRef, Map<String, Object> data)
            throws FirebaseFirestoreException {
        Map<String, Object> doc = cambios.containsKey(documentRef.path)
                ? cambios.get(documentRef.path) : firestore.leer(documentRef.path).getData();
        if (doc == null) throw new FirebaseFirestoreException("No document to update: " + documentRef.path);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            // A dotted field name stays one key, where Firestore takes it as a nested path.
            doc.put(e.getKey(), valor(doc.get(e.getKey()), e.getValue()));
        }
        cambios.put(documentRef.path, doc);
        return this;
    }

    void aplicar() {
        if (!cambios.isEmpty()) firestore.escribir(cambios);
    }

    /** Dates are kept as Timestamps, as the service returns them. */
    private static Object valor(Object anterior, Object nuevo) {
        if (nuevo instanceof Date) return new Timestamp((Date) nuevo);
        if (nuevo instanceof FieldValue) {
            List<Object> lista = anterior instanceof List ? new ArrayList<>((List<?>) anterior) : new ArrayList<>();
            for (Object o : ((FieldValue) nuevo).elementos) if (!lista.contains(o)) lista.add(o);
            return lista;
        }
        return nuevo;
    }
}
