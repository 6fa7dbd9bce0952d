// Stand-in for the Facebook SDK (com.facebook.GraphRequest): the "me" request answers, on the main
// looper, the stand-in account's profile read from a small settings file (see StandInAccount).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /**
     * The token is ignored here; the real request sends it to the Graph API to say whose profile
     * to read.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = readProfile();
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    /** The profile with the asked "fields" (all when none are asked); a missing key leaves its field out. */
    private JSONObject readProfile() {
        Properties account = StandInAccount.load();
        String fields = parameters.getString("fields");
        // With no "fields" parameter this stub returns every profile field it knows, where the
        // Graph API returns only a default few.
        List<String> asked = Arrays.asList((fields == null ? "id,first_name,last_name,email,gender,birthday,work" : fields).split(","));
        JSONObject me = new JSONObject();
        try {
            for (String key : new String[]{"id", "first_name", "last_name", "email", "gender", "birthday"}) {
                if (asked.contains(key) && account.getProperty(key) != null) me.put(key, account.getProperty(key));
            }
            JSONObject work = new JSONObject();
            if (account.getProperty("employer") != null) work.put("employer", new JSONObject().put("name", account.getProperty("employer")));
            if (account.getProperty("location") != null) work.put("location", new JSONObject().put("name", account.getProperty("location")));
            if (asked.contains("work") && work.length() > 0) me.put("work", new JSONArray().put(work));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return me;
    }
}
