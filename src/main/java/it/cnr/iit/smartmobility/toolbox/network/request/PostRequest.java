/*
 * Sends a form-encoded POST through Volley, which calls getParams to build the body from the map
 * given at construction; every constructor call also puts the form content type into one static
 * header map shared by all instances.
 */
package it.cnr.iit.smartmobility.toolbox.network.request;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class PostRequest extends StringRequest {

    private Map<String, String> params;
    private static final Map<String, String> headers = new HashMap<>();

    public PostRequest(String url, Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        super(Request.Method.POST, url, listener, errorListener);
        this.params = params;
        headers.put("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    protected Map<String, String> getParams() {
        // params must not be null, because toString here would throw before Volley gets the map.
        Log.d("PostRequest", "POST params: " + params.toString());
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return super.getHeaders();
    }

}
