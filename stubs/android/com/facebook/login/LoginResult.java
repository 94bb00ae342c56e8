// Stand-in for the Facebook SDK's LoginResult (sign-in service, not rebuilt): never produced.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {
    public AccessToken getAccessToken() {
        return null;
    }
}
