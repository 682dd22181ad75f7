// Stand-in for Cloud Firestore: a snapshot listener of the in-memory store.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
