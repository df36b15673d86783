// Stand-in for Firebase Auth: a password under 6 characters (ERROR_WEAK_PASSWORD); an invalid credential, as in Firebase.
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    public FirebaseAuthWeakPasswordException(String errorCode, String message) {
        super(errorCode, message);
    }
}
