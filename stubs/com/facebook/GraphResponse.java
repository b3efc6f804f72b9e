// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final String error;

    GraphResponse(JSONObject object, String error) {
        this.object = object;
        this.error = error;
    }

    /** null when the request failed. */
    public JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + ", object: " + object + "}";
    }
}
