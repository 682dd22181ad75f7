// Stand-in for Firebase Authentication: the result of a sign-in.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser usuario;

    AuthResult(FirebaseUser usuario) {
        this.usuario = usuario;
    }

    public FirebaseUser getUser() {
        return usuario;
    }
}
