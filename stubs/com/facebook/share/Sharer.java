// Stand-in for the Facebook SDK: the outcome of a share.
package com.facebook.share;

public interface Sharer {
    class Result {
        final String postId;

        public Result(String postId) {
            this.postId = postId;
        }
    }
}
