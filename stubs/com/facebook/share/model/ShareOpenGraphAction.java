// Stand-in for the Facebook SDK: an Open Graph action, its type and properties by name.
package com.facebook.share.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShareOpenGraphAction {
    final String actionType;
    final Map<String, Object> properties;

    private ShareOpenGraphAction(String actionType, Map<String, Object> properties) {
        this.actionType = actionType;
        this.properties = properties;
    }

    public static class Builder {
        private String actionType;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject value) {
            properties.put(key, value);
            return this;
        }

        public Builder putString(String key, String value) {
            properties.put(key, value);
            return this;
        }

        public ShareOpenGraphAction build() {
            // The action shares this builder's map, so later puts reach it; the SDK copies at
            // build.
            return new ShareOpenGraphAction(actionType, properties);
        }
    }
}
