// Stand-in for FirebaseUI's AuthUI: the provider names, and sign-out and delete of the user that
// the FirebaseAuth stand-in keeps.
package com.firebase.ui.auth;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class AuthUI {
    public static final String EMAIL_PROVIDER = "password";
    public static final String PHONE_VERIFICATION_PROVIDER = "phone";
    public static final String GOOGLE_PROVIDER = "google.com";
    public static final String FACEBOOK_PROVIDER = "facebook.com";
    public static final String TWITTER_PROVIDER = "twitter.com";
    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return new Task<>(null, null);
    }

    /**
     * Only signs out here; FirebaseUI's delete also deletes the signed-in user's account.
     */
    public Task<Void> delete(Context context) {
        return signOut(context);
    }

    public static class IdpConfig {
        public static class Builder {
            public Builder(String providerId) {
            }

            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
