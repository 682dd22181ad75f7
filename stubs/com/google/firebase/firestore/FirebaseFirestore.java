// Stand-in for Cloud Firestore (firebase-firestore is not served here): a small in-memory
// document store that does the real work. Documents live in this process only.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instancia;

    private final FirebaseApp app;
    /** Document path ("chats/a_b/mensajes/x") -> its fields. */
    final Map<String, Map<String, Object>> documentos = new TreeMap<>();
    final List<Escucha> escuchas = new ArrayList<>();
    private final Handler principal = new Handler(Looper.getMainLooper());

    private FirebaseFirestore(FirebaseApp app) {
        this.app = app;
    }

    /** One store for each FirebaseApp, as the service keeps one database for each project. */
    public static synchronized FirebaseFirestore getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instancia == null || instancia.app != app) instancia = new FirebaseFirestore(app);
        return instancia;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public <T> Task<T> runTransaction(Transaction.Function<T> function) {
        Transaction transaction = new Transaction(this);
        try {
            T resultado = function.apply(transaction);
            transaction.aplicar();
            return Tasks.forResult(resultado);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    synchronized DocumentSnapshot leer(String path) {
        Map<String, Object> datos = documentos.get(path);
        return new DocumentSnapshot(path, datos == null ? null : new HashMap<>(datos));
    }

    /** Writes the documents and tells every listener that watches one of them. */
    synchronized void escribir(Map<String, Map<String, Object>> cambios) {
        documentos.putAll(cambios);
        for (Escucha escucha : new ArrayList<>(escuchas)) {
            for (String path : cambios.keySet()) {
                if (escucha.observa(path)) {
                    avisar(escucha);
                    break;
                }
            }
        }
    }

    /** Listeners are called on the main thread, as the service calls them. */
    void avisar(Escucha escucha) {
        principal.post(() -> {
            if (escuchas.contains(escucha)) escucha.avisar();
        });
    }

    ListenerRegistration registrar(Escucha escucha) {
        synchronized (this) { escuchas.add(escucha); }
        avisar(escucha);
        return () -> {
            synchronized (this) { escuchas.remove(escucha); }
        };
    }

    interface Escucha {
        boolean observa(String path);
        void avisar();
    }
}
