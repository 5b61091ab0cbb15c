// Stand-in for the Facebook SDK: the body of one Graph answer and, for a list, the request of its next page.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection {NEXT}

    private final JSONObject jsonObject;
    private final GraphRequest next;

    GraphResponse(JSONObject jsonObject, GraphRequest next) {
        this.jsonObject = jsonObject;
        this.next = next;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        return next;
    }
}
