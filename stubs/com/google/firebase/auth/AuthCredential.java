// Stand-in for Firebase Auth: a credential of one provider ("password", "google.com" or "facebook.com").
package com.google.firebase.auth;

public class AuthCredential {

    final String provider;
    /** The e-mail for "password"; the ID token for "google.com"; the access token for "facebook.com". */
    final String token;
    final String password;

    AuthCredential(String provider, String token, String password) {
        this.provider = provider;
        this.token = token;
        this.password = password;
    }
}
