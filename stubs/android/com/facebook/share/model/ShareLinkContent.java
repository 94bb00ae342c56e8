// Stand-in for the Facebook SDK's ShareLinkContent (share service, not rebuilt).
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    /**
     * Every setter here drops its value; the SDK's builder stores it.
     */
    public static class Builder {
        public Builder setContentTitle(String title) {
            return this;
        }

        public Builder setContentDescription(String description) {
            return this;
        }

        public Builder setContentUrl(Uri url) {
            return this;
        }

        public Builder setImageUrl(Uri url) {
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent();
        }
    }
}
