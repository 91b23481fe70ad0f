// Stand-in for Firebase's user metadata: when the user was made.
package com.google.firebase.auth;

public class FirebaseUserMetadata {
    private final long creationTimestamp = System.currentTimeMillis();

    @Override
    public String toString() {
        return "created " + creationTimestamp;
    }
}
