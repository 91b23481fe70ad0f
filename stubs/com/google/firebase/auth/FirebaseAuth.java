// Stand-in for Firebase Auth: signs users in from the providers' credentials or anonymously and
// keeps the signed-in user for the process; AuthUI signs out.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString(), null, null));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = credential.account.getQueryParameter("uid");
        if (uid == null) {
            return new Task<>(null, new IllegalArgumentException("The credential names no account"));
        }
        return signIn(new FirebaseUser(uid, credential.account.getQueryParameter("email"),
                credential.account.getQueryParameter("name")));
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        return new Task<AuthResult>(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        }, null);
    }
}
