// Stand-in for Firebase Auth: the e-mail or credential already belongs to another account
// (ERROR_EMAIL_ALREADY_IN_USE, ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
