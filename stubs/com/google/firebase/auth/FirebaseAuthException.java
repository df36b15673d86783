// Stand-in for Firebase Auth: base of the sign-in errors, each with a Firebase error code.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
