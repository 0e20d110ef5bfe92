/* Stand-in for the Facebook SDK's ShareVideoContent (stubs/, see README): a video post. */
package com.facebook.share.model;

public class ShareVideoContent extends ShareContent {
    private final String contentTitle;
    private final String contentDescription;
    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        super(builder.shareHashtag);
        contentTitle = builder.contentTitle;
        contentDescription = builder.contentDescription;
        video = builder.video;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public ShareVideo getVideo() {
        return video;
    }

    /**
     * Unlike the SDK's builder, this one has no setters for a preview photo or a content URL.
     */
    public static class Builder {
        private String contentTitle;
        private String contentDescription;
        private ShareHashtag shareHashtag;
        private ShareVideo video;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
