// Stand-in for the Facebook SDK: what a game request dialog sends.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the recipients can be read back here, while the real class also has getters for the
 * message, title, filters and data.
 */
public class GameRequestContent {
    public enum Filters {APP_NON_USERS}

    private final String message;
    private final String title;
    private final Filters filters;
    private final List<String> recipients;
    private final String data;

    private GameRequestContent(Builder b) {
        message = b.message;
        title = b.title;
        filters = b.filters;
        recipients = b.recipients;
        data = b.data;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private String message;
        private String title;
        private Filters filters;
        private List<String> recipients = new ArrayList<>();
        private String data;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = new ArrayList<>(recipients);
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
