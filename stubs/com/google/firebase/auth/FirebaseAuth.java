// Stand-in for Firebase Authentication (a sign-in service, not served here): a plain stand-in
// that reads the uid claim of a custom token and checks no signature.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

public class FirebaseAuth {

    private static FirebaseAuth instancia;

    private final FirebaseApp app;
    private FirebaseUser usuario;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instancia == null || instancia.app != app) instancia = new FirebaseAuth(app);
        return instancia;
    }

    /** A custom token is a JWT; the user is the one its uid claim names. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        try {
            String[] partes = token.split("\\.");
            if (partes.length != 3) throw new IllegalArgumentException("not a JWT");
            JSONObject claims = new JSONObject(new String(Base64.decode(partes[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            String uid = claims.getString("uid");
            if (uid.isEmpty()) throw new IllegalArgumentException("empty uid");
            usuario = new FirebaseUser(uid);
            return Tasks.forResult(new AuthResult(usuario));
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException(
                    "The custom token format is incorrect: " + e.getMessage(), e));
        }
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return usuario;
    }

    public void signOut() {
        usuario = null;
    }
}
