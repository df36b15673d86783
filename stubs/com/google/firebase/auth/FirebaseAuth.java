// Stand-in for Firebase Auth: a sign-in service that keeps its accounts in memory, in this process.
// E-mail/password accounts; Google accounts keyed by the ID token's "sub" claim (e-mail and name from
// its "email" and "name" claims) or by the whole token when it is not a JWT; Facebook accounts keyed
// by the access token. Listeners run on the main thread, through the real Task.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Each call runs at once under this object's lock and returns an already completed task, where
 * Firebase completes its tasks after a server round trip; failures use FirebaseAuthException codes
 * such as ERROR_WRONG_PASSWORD.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final List<FirebaseUser> accounts = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(weakPassword());
        }
        if (findByEmail(email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email.trim(), null);
        user.password = password;
        user.providerKeys.put(EmailAuthProvider.PROVIDER_ID, user.email);
        accounts.add(user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(true));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            return Tasks.forException(userNotFound());
        }
        if (user.password == null || !user.password.equals(password)) {
            return Tasks.forException(wrongPassword());
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(false));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            return signInWithEmailAndPassword(credential.token, credential.password);
        }
        // A Facebook account gets no e-mail or name, since only the access token is kept, whereas
        // Firebase takes both from the Facebook profile; so the e-mail collision check below can
        // only apply to Google tokens.
        ProviderAccount account = new ProviderAccount(credential);
        FirebaseUser user = findByProviderKey(credential.provider, account.key);
        if (user != null) {
            currentUser = user;
            return Tasks.forResult(new AuthResult(false));
        }
        if (account.email != null && findByEmail(account.email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                    "An account already exists with the same email address but different sign-in credentials."
                            + " Sign in using a provider associated with this email address."));
        }
        user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), account.email, account.name);
        user.providerKeys.put(credential.provider, account.key);
        accounts.add(user);
        currentUser = user;
        return Tasks.forResult(new AuthResult(true));
    }

    public synchronized Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        FirebaseUser user = findByEmail(email);
        List<String> providers = new ArrayList<>();
        if (user != null) {
            providers.addAll(user.providerKeys.keySet());
        }
        return Tasks.forResult(new ProviderQueryResult(providers));
    }

    /** Nothing is sent; the task fails as Firebase does for a malformed or unknown e-mail. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        if (findByEmail(email) == null) {
            return Tasks.forException(userNotFound());
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /**
     * Never asks for a recent sign-in, where Firebase may fail with ERROR_REQUIRES_RECENT_LOGIN;
     * deleting the signed-in user also signs it out.
     */
    synchronized Task<Void> delete(FirebaseUser user) {
        if (!accounts.remove(user)) {
            return Tasks.forException(userNotFound());
        }
        if (currentUser == user) {
            currentUser = null;
        }
        return Tasks.forResult(null);
    }

    synchronized Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        if (!accounts.contains(user)) {
            return Tasks.forException(userNotFound());
        }
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            if (!isValidEmail(credential.token)) {
                return Tasks.forException(invalidEmail());
            }
            FirebaseUser owner = findByEmail(credential.token);
            if (owner == null) {
                return Tasks.forException(userNotFound());
            }
            if (owner != user) {
                return Tasks.forException(userMismatch());
            }
            if (user.password == null || !user.password.equals(credential.password)) {
                return Tasks.forException(wrongPassword());
            }
            return Tasks.forResult(null);
        }
        String key = new ProviderAccount(credential).key;
        if (!key.equals(user.providerKeys.get(credential.provider))) {
            return Tasks.forException(userMismatch());
        }
        return Tasks.forResult(null);
    }

    /**
     * As with delete, no recent sign-in is needed; a user who had no password gains the "password"
     * provider keyed by its e-mail.
     */
    synchronized Task<Void> updatePassword(FirebaseUser user, String password) {
        if (!accounts.contains(user)) {
            return Tasks.forException(userNotFound());
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(weakPassword());
        }
        user.password = password;
        if (!user.providerKeys.containsKey(EmailAuthProvider.PROVIDER_ID) && user.email != null) {
            user.providerKeys.put(EmailAuthProvider.PROVIDER_ID, user.email);
        }
        return Tasks.forResult(null);
    }

    private FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (user.email != null && user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private FirebaseUser findByProviderKey(String provider, String key) {
        for (FirebaseUser user : accounts) {
            if (key.equals(user.providerKeys.get(provider))) {
                return user;
            }
        }
        return null;
    }

    private static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    private static FirebaseAuthException invalidEmail() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static FirebaseAuthException wrongPassword() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password.");
    }

    private static FirebaseAuthException weakPassword() {
        return new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]");
    }

    private static FirebaseAuthException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static FirebaseAuthException userMismatch() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                "The supplied credentials do not correspond to the previously signed in user.");
    }

    /** The key, e-mail and name that a Google or Facebook credential gives an account. */
    private static class ProviderAccount {
        String key;
        String email;
        String name;

        ProviderAccount(AuthCredential credential) {
            key = credential.token;
            if (!GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)) {
                return;
            }
            String[] parts = credential.token.split("\\.");
            if (parts.length < 2) {
                return;
            }
            try {
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                // A token that decodes but has no "sub" claim also stays keyed by its full text,
                // with no e-mail or name.
                String sub = claim(claims, "sub");
                if (sub != null) {
                    key = sub;
                    email = claim(claims, "email");
                    name = claim(claims, "name");
                }
            } catch (IllegalArgumentException | JSONException e) {
                // Not a JWT: the whole token stays the key.
            }
        }

        private static String claim(JSONObject claims, String name) {
            return claims.isNull(name) ? null : claims.optString(name);
        }
    }
}
