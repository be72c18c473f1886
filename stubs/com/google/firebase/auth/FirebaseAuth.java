// Stand-in for Firebase Auth's FirebaseAuth: users live in memory, each holding the provider ids
// (Google account "sub", Play Games player id) it was signed in or linked with.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private final List<FirebaseUser> users = new ArrayList<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** For tests: signs out and forgets every user. */
    public static void reset() {
        instance.users.clear();
        instance.currentUser = null;
    }

    /** For tests: a credential of any provider (such as apple.com) for the account with that id. */
    public static AuthCredential credential(String provider, String providerUid) {
        return new AuthCredential(provider, providerUid, null, null);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = holderOf(credential);
        if (user == null) {
            user = new FirebaseUser(credential);
            users.add(user);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    FirebaseUser holderOf(AuthCredential credential) {
        for (FirebaseUser user : users) {
            if (credential.providerUid.equals(user.providers.get(credential.provider))) {
                return user;
            }
        }
        return null;
    }
}
