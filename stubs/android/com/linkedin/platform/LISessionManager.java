// Stand-in for LinkedIn's LISessionManager (sign-in service, not rebuilt): there is never a session to clear.
package com.linkedin.platform;

import android.content.Context;

public class LISessionManager {
    private static final LISessionManager instance = new LISessionManager();

    public static LISessionManager getInstance(Context context) {
        return instance;
    }

    public void clearSession() {
    }
}
