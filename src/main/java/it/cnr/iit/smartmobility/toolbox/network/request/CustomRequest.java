/*
 * Wraps one Volley HTTP request whose settings are collected by the nested Builder and fixed into
 * final fields by build(). When Volley sends the request, getBody turns the stored body into bytes
 * according to its runtime type. When the reply arrives, parseNetworkResponse decodes JSON with
 * the response Gson only if a ResponseListener was set, and deliverResponse hands the result to
 * whichever success listener is present. Failures go through a Volley error listener that build()
 * creates to translate Volley errors into HttpError values for an HttpErrorListener. Builders are
 * obtained only from the get, post, put and delete factories.
 */
package it.cnr.iit.smartmobility.toolbox.network.request;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.toolbox.network.HttpError;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose body, headers and listeners are configured through its {@link Builder}.
 */
public class CustomRequest extends Request {
    private static final String TAG = "CustomRequest";

    /**
     * May be null when the builder set no content type; getBodyContentType returns it unchanged.
     */
    private final String bodyContentType;
    /**
     * A byte[] or String is sent as is, and any other object is serialized to JSON by bodyGson.
     * When it is null, Volley's form-encoded params are used instead.
     */
    private final Object body;

    /**
     * This is the builder's own HashMap, passed by reference, so header setters called on the
     * builder after build() also change this request.
     */
    private final Map<String, String> headers;
    /**
     * Null unless setParams was called; it is only consulted when body is null.
     */
    private final Map<String, String> params;

    /**
     * The builder clears one of these when it sets the other, so at most one is non-null; both may
     * be null.
     */
    private final ResponseListener responseListener;
    private final SuccessListener successListener;

    private final Gson bodyGson;
    /**
     * Kept separate so request serialization and response parsing can use different
     * configurations; setGson makes them the same instance.
     */
    private final Gson responseGson;

    /**
     * The target type for responseGson. The builder's default TypeToken<Object> makes Gson produce
     * maps, lists, strings, doubles and booleans rather than a specific class.
     */
    private final Type returnType;

    private CustomRequest(int method, String url, Response.ErrorListener listener,
                  Map<String, String> headers, String bodyContentType, Object body,
                  Map<String, String> params, ResponseListener responseListener,
                  SuccessListener successListener, Type returnType,
                  Gson bodyGson, Gson responseGson) {
        // Volley keeps the error listener; the success side is handled in deliverResponse.
        super(method, url, listener);

        this.headers = headers;
        this.bodyContentType = bodyContentType;
        this.body = body;
        this.params = params;
        this.responseListener = responseListener;
        this.successListener = successListener;
        this.returnType = returnType;
        this.bodyGson = bodyGson;
        this.responseGson = responseGson;
    }

    /**
     * Receives the parsed object, or the raw JSON string when Gson returned null.
     */
    public interface ResponseListener {
        void onResponse(Object response);
    }

    /**
     * Notified with no payload, because nothing is parsed when only this listener is set.
     */
    public interface SuccessListener {
        void onSuccess();
    }

    /**
     * Receives the HttpError that the build() wrapper derives from a Volley error.
     */
    public interface HttpErrorListener {
        void onError(HttpError error);
    }

    /**
     * Returns the live map, not a copy.
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    /**
     * Chooses the payload by the runtime type of body: byte[] first, then String, then anything
     * else through Gson. With no body, Volley's default encodes params, and it returns null when
     * params is null or empty.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] payload = null;

        if (body != null) {

            if (body instanceof byte[]) {
                Log.d(TAG, "BODY is byte[]: " + body);

                try {
                    BufferedReader r = new BufferedReader(
                            new InputStreamReader(
                                    new ByteArrayInputStream((byte[]) body)));
                    // Only the first line is decoded, purely for the debug log. Any failure is
                    // logged and does not stop the bytes from being sent.
                    String myBody = r.readLine();

                    Log.d(TAG, "Body to string:\n" + myBody);

                } catch (Exception e) {
                    Log.e(TAG, "can't format: " + e.getMessage());
                }

                payload = (byte[]) body;

            } else if (body instanceof String) {
                Log.d(TAG, "BODY is String: " + body);

                // getBytes() uses the platform default charset.
                payload = ((String) body).getBytes();
            } else {

                // Gson serializes any other type; for example, a map holding "a" to 1 becomes
                // {"a":1}.
                String json = bodyGson.toJson(body);
                Log.d(TAG, "JSON BODY: " + json);

                payload = json.getBytes();
            }
        } else {
            payload = super.getBody();
        }

        return payload;
    }

    @Override
    public String getBodyContentType() {
        return bodyContentType;
    }

    /**
     * Runs on a Volley worker thread. The cache entry is parsed before the try, so every success
     * carries it. Without a ResponseListener the body is never decoded and a null result is
     * delivered, which deliverResponse turns into a SuccessListener call.
     */
    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        String json = null;
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);

        Response result = null;
        try {
            if (responseListener != null) {
                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                // Gson returns null for an empty or "null" body. The raw text is then delivered
                // instead, so a ResponseListener may receive a String rather than an object of
                // returnType.
                Object obj = responseGson.fromJson(json, returnType);

                if (obj != null) {
                    result = Response.success(obj, cacheEntry);
                } else {
                    result = Response.success(json, cacheEntry);
                }

            } else {
                result = Response.success(null, cacheEntry);
            }
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JSON syntax exception: " + e.getMessage());
            Log.d(TAG, "JSON response: " + json);

            // The VolleyError keeps the network response, so build()'s listener maps it by that
            // response's status code. For example, a 200 with bad JSON reaches the
            // HttpErrorListener as HttpError.getError(200).
            result = Response.error(new VolleyError(response));

        } catch (JsonParseException e) {
            Log.e(TAG, "JSON parsing exception: " + e.getMessage());
            Log.d(TAG, "JSON response: " + json);

            result = Response.error(new VolleyError(response));

        } catch (Exception e) {
            // Catches any other failure, such as an unsupported charset name in the response
            // headers.
            Log.e(TAG, "Error parsing response: " + e.getMessage());
            Log.d(TAG, "JSON response: " + json);

            result = Response.error(new VolleyError(response));
        }

        return result;
    }

    /**
     * Called on Volley's delivery thread, the main thread by default. A ResponseListener takes
     * precedence, and when neither listener is set the response is dropped.
     */
    @Override
    protected void deliverResponse(Object response) {
        if (responseListener != null) {
            responseListener.onResponse(response);
        } else if (successListener != null) {
            successListener.onSuccess();
        }
    }

    /**
     * Request is used raw here, so compareTo takes Object. Anything that is not a Request sorts
     * after, and Requests follow Volley's priority-then-sequence order.
     */
    @Override
    public int compareTo(Object o) {
        if(!(o instanceof Request)) return 1;
        return super.compareTo((Request) o);
    }

    public static class Builder {
        /**
         * Shared no-op used when no HttpErrorListener was set, so failures are then dropped
         * without any report from this class.
         */
        private static final Response.ErrorListener EmptyErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // do nothing
            }
        };

        private static final String HEADER_ACCEPT = "Accept";
        private static final String HEADER_CONTENT_TYPE = "Content-Type";
        private static final String CONTENT_TYPE_JSON = "application/json";
        private static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
        private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";

        /**
         * A body content type with charset, used by setJsonContentType; the plain
         * CONTENT_TYPE_JSON value goes into the headers instead.
         */
        private static final String JSON_CONTENT_TYPE =
                "application/json; charset=utf-8";
        private static final String BODY_CONTENT_ENCODING = "utf-8";

        private HttpErrorListener errorListener;

        private String bodyContentType = null;
        private Object body = null;
        /**
         * Starts empty so the header setters can put into it directly; build() hands this same
         * instance to the request.
         */
        private Map<String, String> headers = new HashMap<>();
        private Map<String, String> params = null;

        private ResponseListener responseListener = null;
        private SuccessListener successListener = null;

        /**
         * The default parse target; the anonymous TypeToken subclass captures the generic type.
         */
        private Type returnType = new TypeToken<Object>(){}.getType();

        private Gson bodyGson = new Gson();
        private Gson responseGson = new Gson();

        private int method;
        private String url;

        /**
         * Private, so every builder starts from one of the method factories below.
         */
        private Builder(int method, String url) {
            this.method = method;
            this.url = url;
        }

        public static Builder get(String url) {
            return new Builder(Method.GET, url);
        }

        public static Builder post(String url) {
            return new Builder(Method.POST, url);
        }

        public static Builder put(String url) {
            return new Builder(Method.PUT, url);
        }

        public static Builder delete(String url) {
            return new Builder(Method.DELETE, url);
        }

        public Builder setErrorListener(HttpErrorListener l) {
            this.errorListener = l;
            return this;
        }

        /**
         * The two setListener overloads exclude each other: the last one called wins and clears
         * the other.
         */
        public Builder setListener(ResponseListener l) {
            this.responseListener = l;
            successListener = null;
            return this;
        }

        public Builder setListener(SuccessListener l) {
            this.successListener = l;
            responseListener = null;
            return this;
        }

        public Builder setBody(Object body) {
            this.body = body;
            return this;
        }

        public Builder setJsonContentType() {
            bodyContentType = JSON_CONTENT_TYPE;
            return this;
        }

        public Builder setTextContentType() {
            bodyContentType = CONTENT_TYPE_TEXT_PLAIN;
            return this;
        }

        public Builder setFormContentType() {
            bodyContentType = CONTENT_TYPE_FORM;
            return this;
        }

        public Builder setBodyContentType(String contentType) {
            this.bodyContentType = contentType;
            return this;
        }

        /**
         * The header setters share one map, so a later call with the same header name replaces the
         * earlier value. For example, setHeaderContentTypeJson followed by
         * setHeaderContentTypeTextPlain leaves text/plain.
         */
        public Builder setHeaderContentTypeJson() {
            headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_JSON);
            return this;
        }

        public Builder setHeaderContentTypeTextPlain() {
            headers.put(HEADER_CONTENT_TYPE, CONTENT_TYPE_TEXT_PLAIN);
            return this;
        }

        public Builder setHeaderAcceptJson() {
            headers.put(HEADER_ACCEPT, CONTENT_TYPE_JSON);
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setReturnType(Type returnType) {
            this.returnType = returnType;
            return this;
        }

        /**
         * Assigns one instance to both roles; a later setBodyGson or setResponseGson overrides
         * just that side.
         */
        public Builder setGson(Gson gson) {
            // it's the same thing
            this.responseGson = gson;
            this.bodyGson = gson;
            return this;
        }

        public Builder setBodyGson(Gson gson) {
            this.bodyGson = gson;
            return this;
        }

        public Builder setResponseGson(Gson gson) {
            this.responseGson = gson;
            return this;
        }

        /**
         * Creates the Volley error listener here. The wrapper reads the builder's errorListener
         * field when an error arrives, not when build() runs, so a later setErrorListener on the
         * same builder changes which listener a built request calls.
         */
        public CustomRequest build() {
            Response.ErrorListener listener;
            if (errorListener == null) {
                listener = EmptyErrorListener;
            } else {
                listener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError err) {
                        // When a response exists, its status code decides the HttpError; a 404,
                        // for example, gives HttpError.getError(404). The body is logged using the
                        // platform default charset.
                        if (err.networkResponse != null) {
                            Log.e(TAG,
                                    String.format("[ERROR] %d %s%s",
                                            err.networkResponse.statusCode,
                                            new String(err.networkResponse.data),
                                            err.networkResponse.notModified ? " (NOT MODIFIED)" : ""));

                            errorListener.onError(HttpError.getError(err.networkResponse.statusCode));

                        } else {
                            Log.e(TAG, "[ERROR] " + err);

                            // Without a response, only connection and timeout failures count as
                            // NETWORK_UNAVAILABLE; every other error becomes UNKNOWN.
                            if (err instanceof NoConnectionError || err instanceof TimeoutError) {
                                errorListener.onError(HttpError.NETWORK_UNAVAILABLE);
                            } else {
                                errorListener.onError(HttpError.UNKNOWN);
                            }
                        }
                    }
                };
            }

            return new CustomRequest(method, url, listener, headers, bodyContentType, body,
                    params, responseListener, successListener, returnType, bodyGson, responseGson);
        }
    }
}
