// Stand-in for the Facebook SDK's AppInviteDialog (share service, not rebuilt): it can never be shown.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static boolean canShow() {
        return false;
    }

    public static void show(Fragment fragment, AppInviteContent content) {
    }
}
