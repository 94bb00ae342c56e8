// Stand-in for Google Sign-In's GoogleSignInResult (sign-in service, not rebuilt): always a failed sign-in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    public boolean isSuccess() {
        return false;
    }

    public GoogleSignInAccount getSignInAccount() {
        return null;
    }
}
