/* Stand-in for the Facebook SDK's ShareContent (stubs/, see README): what every share carries. */
package com.facebook.share.model;

public abstract class ShareContent {
    private final ShareHashtag shareHashtag;

    ShareContent(ShareHashtag shareHashtag) {
        this.shareHashtag = shareHashtag;
    }

    public ShareHashtag getShareHashtag() {
        return shareHashtag;
    }
}
