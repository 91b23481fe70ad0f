// Stand-in for a Google account: its id token carries the account on to FirebaseAuth.
package com.google.android.gms.auth.api.signin;

import com.google.firebase.auth.AuthCredential;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String displayName) {
        this.id = id;
        this.idToken = AuthCredential.makeToken("google.com", id, email, displayName);
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
