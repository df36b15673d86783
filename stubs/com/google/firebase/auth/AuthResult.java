// Stand-in for Firebase Auth: the result of a sign-in or of an account creation.
package com.google.firebase.auth;

public class AuthResult {

    private final AdditionalUserInfo additionalUserInfo;

    AuthResult(boolean newUser) {
        this.additionalUserInfo = new AdditionalUserInfo(newUser);
    }

    public AdditionalUserInfo getAdditionalUserInfo() {
        return additionalUserInfo;
    }
}
