// Stand-in for Google Sign-In's GoogleSignInAccount (sign-in service, not rebuilt): a type only, never produced.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public interface GoogleSignInAccount {
    String getDisplayName();

    String getEmail();

    Uri getPhotoUrl();
}
