// Plain stand-in for the Facebook SDK, a sign-in service that cannot be had (Graph API 2.4, publish_actions and Open
// Graph sharing are gone): only the members the app calls. Login answers with a local token; a share is kept in
// <files>/facebook/shares/ where a run can read it.
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent {
    private final String previewPropertyName;
    private final ShareOpenGraphAction action;

    private ShareOpenGraphContent(Builder b) {
        previewPropertyName = b.previewPropertyName;
        action = b.action;
    }

    public ShareOpenGraphAction getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "preview=" + previewPropertyName + "\n" + action;
    }

    public static final class Builder {
        private String previewPropertyName;
        private ShareOpenGraphAction action;

        public Builder setPreviewPropertyName(String name) {
            this.previewPropertyName = name;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
