// Stand-in for Cloud Firestore: a copy of one document of the in-memory store.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String path;
    private final Map<String, Object> datos;

    DocumentSnapshot(String path, Map<String, Object> datos) {
        this.path = path;
        this.datos = datos;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public boolean exists() {
        return datos != null;
    }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return datos;
    }

    public Object get(String field) {
        return datos == null ? null : datos.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) get(field);
    }
}
