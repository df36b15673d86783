// Stand-in for Firebase Auth: a malformed e-mail (ERROR_INVALID_EMAIL) or a wrong password (ERROR_WRONG_PASSWORD).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
