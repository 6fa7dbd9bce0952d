// Stand-in for the Facebook SDK (com.facebook.login.LoginManager): the login succeeds, on the main
// looper, with a token it makes for the stand-in account (see com.facebook.StandInAccount); an
// account file saying cancel=true stands for a user who closes the login dialog instead.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandInAccount;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Boolean.parseBoolean(StandInAccount.load().getProperty("cancel"))) {
                    if (callback != null) callback.onCancel();
                    return;
                }
                currentToken = new AccessToken(UUID.randomUUID().toString().replace("-", ""), StandInAccount.load().getProperty("id"));
                if (callback != null) callback.onSuccess(new LoginResult(currentToken));
            }
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
