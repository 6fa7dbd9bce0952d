// Stand-in for the Facebook SDK (com.facebook.GraphResponse).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        // The response code is fixed at 200 and the error at null here.
        return "{Response:  responseCode: 200, graphObject: " + object + ", error: null}";
    }
}
