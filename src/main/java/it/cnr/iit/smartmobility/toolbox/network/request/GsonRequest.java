/*
 * Sends one JSON request through Volley and decodes the reply into a chosen Java type, reporting
 * both outcomes to a single Callback. A static Gson set to the yyyy-MM-dd date pattern serializes
 * the content object once in the constructor and later parses the response body. Decoding uses the
 * explicit Type when one is given and otherwise the Class, so the constructors taking a Type suit
 * generic targets such as lists. Volley errors become HttpError values: mapped from the status
 * code when a response exists, UNKNOWN otherwise.
 */
package it.cnr.iit.smartmobility.toolbox.network.request;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.cnr.iit.smartmobility.toolbox.Callback;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
    private static final String TAG = "GsonRequest";

    private final static Map<String, String> headers;
    /**
     * Shared by all instances; Gson instances are thread-safe. Dates are written and read as
     * year-month-day only, so the time of day is dropped.
     */
    private final static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    private static final String BODY_CONTENT_TYPE =
            "application/json; charset=utf-8";
    private static final String BODY_CONTENT_ENCODING = "utf-8";

    private final Callback<T, HttpError> listener;
    private final Class<T> clazz;
    private final String jsonContent;
    private final Type type;

    static {
        // headers
        headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
    }

    /**
     * Unlike CustomRequest, a missing network response always maps to UNKNOWN, including
     * connection failures and timeouts.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Type type, Object content,
                       final Callback<T, HttpError> listener) {
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse == null) {
                    listener.onError(HttpError.UNKNOWN);
                } else {
                    listener.onError(HttpError.getError(error.networkResponse.statusCode));
                }
            }
        });

        this.listener = listener;
        this.clazz = clazz;
        this.type = type;
        // Serialized once here, so changes made to content after construction are not sent.
        this.jsonContent = content != null ? gson.toJson(content) : null;
    }

    /**
     * The convenience constructors fill either clazz or type and leave the other null.
     */
    public GsonRequest(int method, String url, Class<T> clazz,
                       final Callback<T, HttpError> listener) {

        this(method, url, clazz, null, null, listener);
    }

    public GsonRequest(int method, String url, Type type, final Callback<T, HttpError> listener) {
        this(method, url, null, type, null, listener);
    }


    public GsonRequest(int method, String url, Class<T> clazz, Object content,
                       final Callback<T, HttpError> listener) {

        this(method, url, clazz, null, content, listener);
    }

    public GsonRequest(int method, String url, Type type, Object content,
                       final Callback<T, HttpError> listener) {

        this(method, url, null, type, content, listener);
    }

    @Override
    public byte[] getBody() {
        try {
            // Null content yields a null body, so Volley sends none.
            return jsonContent != null ? jsonContent.getBytes(BODY_CONTENT_ENCODING) : null;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported utf-8 encoding: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        return BODY_CONTENT_TYPE;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // type wins whenever it is set; clazz is used only when type is null.
            if (type == null)
                result = Response.success(
                        gson.fromJson(json, clazz),
                        HttpHeaderParser.parseCacheHeaders(response));
            else if (type != null)
                result = Response.success(
                        gson.fromJson(json, type),
                        HttpHeaderParser.parseCacheHeaders(response));
            else result = Response.success(null, null);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing response: " + e.getMessage());
            // The VolleyError keeps the response, so the error listener reports HttpError.getError
            // with its status, for example 200 for an unparsable success body.
            result = Response.error(new VolleyError(response));
        }
        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        // Gson returns null for an empty body, so onSuccess may receive null.
        listener.onSuccess(response);
    }
}
