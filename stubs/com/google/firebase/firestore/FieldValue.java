// Stand-in for Cloud Firestore: a value that the in-memory store works out when it writes.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public class FieldValue {

    final List<Object> elementos;

    private FieldValue(List<Object> elementos) {
        this.elementos = elementos;
    }

    /** Adds to an array field the elements that it does not hold yet. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Arrays.asList(elements));
    }
}
