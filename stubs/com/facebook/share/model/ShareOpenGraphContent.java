// Stand-in for the Facebook SDK: an Open Graph share; its preview is the action property it names.
package com.facebook.share.model;

public class ShareOpenGraphContent {
    private final String previewPropertyName;
    private final ShareOpenGraphAction action;

    private ShareOpenGraphContent(String previewPropertyName, ShareOpenGraphAction action) {
        this.previewPropertyName = previewPropertyName;
        this.action = action;
    }

    /** Null when the content can be shared, else what is wrong with it. */
    public String problem() {
        if (action == null || action.actionType == null) {
            return "Open Graph action type is missing";
        }
        if (!(action.properties.get(previewPropertyName) instanceof ShareOpenGraphObject)) {
            return "Preview property " + previewPropertyName + " is not an object of the action";
        }
        return null;
    }

    public static class Builder {
        private String previewPropertyName;
        private ShareOpenGraphAction action;

        public Builder setPreviewPropertyName(String previewPropertyName) {
            this.previewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            this.action = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(previewPropertyName, action);
        }
    }
}
