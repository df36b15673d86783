// Stand-in for Firebase Auth: an account of the in-memory sign-in service.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    final String email;
    final String displayName;
    /** Null while the account has no "password" provider. */
    String password;
    /** Provider id -> the key that identifies the account there, in the order they were added. */
    final Map<String, String> providerKeys = new LinkedHashMap<>();

    FirebaseUser(FirebaseAuth auth, String uid, String email, String displayName) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Task<Void> delete() {
        return auth.delete(this);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return auth.reauthenticate(this, credential);
    }

    public Task<Void> updatePassword(String password) {
        return auth.updatePassword(this, password);
    }
}
