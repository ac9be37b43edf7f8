// Stand-in for the Facebook SDK 3.x Response: the JSON body or the error of a stand-in Request.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(final JSONObject body, FacebookRequestError error) {
        this.graphObject = (body == null) ? null : new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return body;
            }
        };
        this.error = error;
    }

    /**
     * Null when the request failed.
     */
    public GraphObject getGraphObject() {
        return graphObject;
    }

    /**
     * Null when the request succeeded.
     */
    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        String body = (graphObject == null) ? "null" : graphObject.getInnerJSONObject().toString();
        return "{Response: graphObject: " + body + ", error: " + error + "}";
    }
}
