// Stand-in for the Facebook SDK's LoginManager (sign-in service, not rebuilt): every login ends as cancelled.
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Calls onCancel at once; the SDK opens Facebook's login screen first.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        if (callback != null) callback.onCancel();
    }

    public void logOut() {
    }
}
