// Stand-in for the Facebook SDK's ShareDialog (share service, not rebuilt): it can never be shown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public void show(ShareLinkContent content) {
    }
}
