// Stand-in for Firebase Auth: the account does not exist (ERROR_USER_NOT_FOUND) or does not match.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
