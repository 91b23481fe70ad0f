// Stand-in for Facebook's CallbackManager. The login host answers the LoginButton's request with a
// result intent whose extras "id", "email" and "name" name the account; the manager hands the
// result to the callback that the button registered.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;
import com.google.firebase.auth.AuthCredential;

public class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    private FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (data == null || data.getStringExtra("id") == null) {
            callback.onError(new FacebookException("The login returned no account"));
        } else {
            // The token is built from the result's extras here; the real SDK gets it from
            // Facebook.
            callback.onSuccess(new LoginResult(new AccessToken(AuthCredential.makeToken("facebook.com",
                    data.getStringExtra("id"), data.getStringExtra("email"), data.getStringExtra("name")))));
        }
        return true;
    }
}
