// Stand-in for a Firebase user: what a provider's credential named, or an anonymous user with a
// new uid and no email.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;
    private final String idToken = UUID.randomUUID().toString();
    private final FirebaseUserMetadata metadata = new FirebaseUserMetadata();

    FirebaseUser(String uid, String email, String displayName) {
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

    public String getPhoneNumber() {
        return null;
    }

    public String getProviderId() {
        return "firebase";
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public FirebaseUserMetadata getMetadata() {
        return metadata;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return new Task<>(new GetTokenResult(idToken), null);
    }
}
