/*
 * Keeps the server access token as a lazily loaded process-wide instance backed by shared
 * preferences. currentToken reads the stored value once and caches it. invalidate drops the cache
 * so the next call reads preferences again, and storeToken persists a token without touching the
 * cache.
 */
package it.cnr.iit.smartmobility.toolbox;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class to handle server generated tokens
 */
public class AccessToken {

    private static final String SP_KEY_TOKEN = "token";

    private static final String TAG = AccessToken.class.getSimpleName();

    private static AccessToken instance;

    private String token;

    public AccessToken(String token) {
        this.token = token;
    }


    /**
     * Returns null while nothing is stored; once cached, the instance is kept even if storeToken
     * later writes another value, until invalidate is called.
     */
    public static AccessToken currentToken(Context context) {
        if (instance == null) {
            String storedToken = Tools.readPreferences(context).getString(AccessToken.SP_KEY_TOKEN, null);
            if (storedToken != null) instance = new AccessToken(storedToken);
        }
        return instance;
    }

    public String getToken() {
        return token;
    }

    /**
     * Forces the current token to be invalidated
     */
    public static void invalidate() {
        instance = null;
    }

    public void storeToken(Context context) {
        SharedPreferences.Editor editor = Tools.writePreferences(context);
        editor.putString(SP_KEY_TOKEN, token); // store admin token
        editor.commit();
    }
}
