// Stand-in for a Firebase credential: the provider's token, which names the account as a query
// string (uid, email, name) made by the provider's stand-in.
package com.google.firebase.auth;

import android.net.Uri;

public class AuthCredential {
    final Uri account;

    AuthCredential(String token) {
        account = Uri.parse("account://?" + token);
    }

    public static String makeToken(String provider, String id, String email, String name) {
        Uri.Builder token = new Uri.Builder().appendQueryParameter("uid", provider + ":" + id);
        if (email != null) token.appendQueryParameter("email", email);
        if (name != null) token.appendQueryParameter("name", name);
        return token.build().getEncodedQuery();
    }
}
