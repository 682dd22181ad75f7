// Stand-in for Firebase Storage (firebase-storage is not served here): files put to it are
// kept in a folder of the app's files.
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instancia;

    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instancia == null || instancia.app != app) instancia = new FirebaseStorage(app);
        return instancia;
    }

    public StorageReference getReference() {
        return new StorageReference(app.getApplicationContext(),
                new File(app.getApplicationContext().getFilesDir(), "firebase-storage"));
    }
}
