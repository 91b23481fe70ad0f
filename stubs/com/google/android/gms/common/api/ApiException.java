// Stand-in for the gms ApiException: the failure of a sign-in that did not give an account.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
