/*
 * Runs the app's login screen, which signs a user in either with an email and password or through
 * Facebook. If a session already exists, it opens MainActivity straight away. Otherwise both paths
 * build a User and pass it to checkUser, which looks the user up on the server by email. A found
 * user gets the local password hash or Facebook token copied in, has its home and workplace
 * addresses stored, and is logged in. A Facebook user who is not found is sent to registration,
 * and an email user who is not found sees an error. A successful login saves the user and an
 * access token, then opens MainActivity. The loggingIn flag keeps a second login request from
 * starting while one is pending.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.Callback;
import it.cnr.iit.smartmobility.toolbox.LoginManager;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLogin extends Activity {

    /**
     * Used both as the log tag and as the request tag whose pending requests onPause cancels.
     */
    private final static String TAG = "SocialLogin";

    /**
     * Kept as a field so the Enter-key listener can pass the button to loginClicked as the view to
     * focus.
     */
    private Button loginButton;
    // email and password
    private AutoCompleteTextView emailText;
    private EditText passwordText;

    private LoadingView loadingView;

    // fb login
    private CallbackManager callbackManager;
    /**
     * Passed as read permissions in facebookClicked; email, user_birthday and user_work_history
     * back the email, birthday and work fields requested in readFacebookProfile.
     */
    private Collection<String> fbPermissions = Arrays.asList(
            "public_profile",
            "email",
            "user_birthday",
            "user_friends",
            "user_work_history",
            "public_profile",
            "user_likes"
    );

    // error msg
    private CoordinatorLayout mCoordinatorLayout;

    // user
    private boolean loggingIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a stored session no layout is inflated and no view fields are set; finish() removes
        // this screen so Back does not return to it.
        if (LoginManager.isLoggedIn(this)) {
            // User already logged
            startActivity(new Intent(this, MainActivity.class));
            finish();

        } else {
            // Sets up callbackManager before any Facebook result can reach onActivityResult, which
            // forwards to it.
            initFacebook();

            setContentView(R.layout.activity_social_login);

            emailText = (AutoCompleteTextView) findViewById(R.id.login_email);
            passwordText = (EditText) findViewById(R.id.login_password);
            mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
            loadingView = (LoadingView) findViewById(R.id.login_loading);

            loginButton = (Button) findViewById(R.id.login_button);

            // autocomplete email
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            // Only device account names that contain an email-shaped match (find, not a full
            // match) become suggestions; the HashSet drops duplicates, so suggestion order is not
            // fixed.
            Account[] accounts = AccountManager.get(this).getAccounts();
            Set<String> emailSet = new HashSet<>();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).find())
                    emailSet.add(account.name);
            }
            // The set is copied to an array sized exactly to it for the dropdown adapter.
            emailText.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, emailSet.toArray(new String[emailSet.size()])));

            // listeners
            passwordText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean pressed = false;
                    // Only Enter submits. Every other key returns false, so the field still
                    // handles it normally.
                    if (KeyEvent.KEYCODE_ENTER == keyCode) {
                        // Passes the button rather than the password field, so loginClicked moves
                        // focus to the button and hides the keyboard from its window.
                        loginClicked(loginButton);
                        pressed = true;
                    }
                    return pressed;
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginClicked(v);
                }
            });
        }

    }

    // --------------------- Life Cycle -----------------------

    @Override
    protected void onPause() {
        super.onPause();

        // Asks the shared networking instance to cancel requests tagged with TAG whenever this
        // screen is paused.
        Networking.getInstance(this).cancelAllRequest(TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult");
        // Hands the result of the Facebook login activity to callbackManager, which then calls one
        // of the callbacks registered in initFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------- Facebook ------------------------

    private void initFacebook() {
        callbackManager = CallbackManager.Factory.create();
        // Fully qualified to reach the Facebook SDK's singleton login manager, not the app's own
        // LoginManager imported above.
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // The loading view stays visible here; it is hidden later by checkUser or
                        // by the profile error path.
                        readFacebookProfile(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Facebook login canceled by the user.");
                        // Hiding here undoes the show() in facebookClicked when the user backs
                        // out.
                        loadingView.hide();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "Facebook login error: " + exception);
                        loadingView.hide();
                        handleError(R.string.error_failed_reading_fb_data);
                    }
                });
    }

    // ------------------ Callbacks - Clicks -------------------

    public void facebookClicked(View view) {
        loadingView.show();
        // Starts the Facebook login activity; its result comes back through onActivityResult.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, fbPermissions);
    }

    public void loginClicked(View v) {
        // close the keyboard
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Email is checked first, so at most one field error is set per click; only emptiness is
        // checked, not format.
        if (emailText.length() == 0) {
            emailText.setError(getString(R.string.error_missing_email));

        } else if (passwordText.length() == 0) {
            passwordText.setError(getString(R.string.error_missing_password));

        } else {
            loadingView.show();
            User user = new User();
            user.email = emailText.getText().toString();
            // The password is hashed here; checkUser later copies this hash, not the plain text,
            // onto the server user.
            user.password = Tools.md5(passwordText.getText().toString());
            checkUser(user);
        }
    }

    // ----------------------- Facebook -----------------------

    private void readFacebookProfile(final LoginResult loginResult) {

        // save token for later use
        final String accessToken = loginResult.getAccessToken().getToken();

        // Requests the logged-in Facebook user's own profile, limited to the fields set in the
        // parameters below.
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        Log.v("LoginActivity", response.toString());
                        User user = new User();
                        // A non-null socialToken is what marks this as a social user in checkUser
                        // and performLogin.
                        user.socialToken = accessToken;

                        // Each getString here throws JSONException when its field is absent. That
                        // leaves the block before checkUser runs, so the profile is not used and
                        // the error is shown.
                        try {
                            // Application-scoped ID for the user
                            user.socialId = object.getString("id");
                            user.email = object.getString("email");

                            String dob = object.getString("birthday");
                            // Expects month/day/year; for example "07/14/1990" parses to 14 July
                            // 1990. A ParseException leaves dob unset and the login carries on.
                            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                            try {
                                user.dob = dateFormat.parse(dob);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            user.firstname = object.getString("first_name");
                            user.lastname = object.getString("last_name");

                            // Any value other than male or female leaves gender at its default
                            // from User.
                            switch (object.getString("gender")) {
                                case "male":
                                    user.gender = 0;
                                    break;
                                case "female":
                                    user.gender = 1;
                                    break;
                            }

                            // optJSONArray avoids an exception when work is absent, but once an
                            // entry exists, both employer and location names are required; for
                            // example, employer "E" with location "L" gives "E,L".
                            if (object.optJSONArray("work") != null && object.getJSONArray("work").length() > 0) {
                                // workplace as "employer,location" of the first work entry
                                user.workplace = ((JSONObject) object.getJSONArray("work").
                                        get(0)).getJSONObject("employer")
                                        .getString("name") + "," +
                                        ((JSONObject) object.getJSONArray("work").
                                                get(0)).getJSONObject("location")
                                                .getString("name");
                            }

                            // Builds a 500 by 500 profile picture URL from the app-scoped id.
                            user.imageUrl = "https://graph.facebook.com/" + user.socialId
                                    + "/picture?width=500&height=500";

                            checkUser(user);

                        } catch (JSONException e) {
                            // Any missing field ends up here, so a partial profile is dropped and
                            // the spinner hidden.
                            e.printStackTrace();
                            loadingView.hide();
                            handleError(R.string.error_failed_reading_fb_data);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // These field names must match the keys read in onCompleted, or getString throws.
        parameters.putString("fields", "id,first_name,last_name,email,gender,birthday,work");
        request.setParameters(parameters);
        // Runs in the background; onCompleted is called later with the profile.
        request.executeAsync();
    }

    // -------------------------- User -----------------------------------
    public void registerClicked(View view) {
        loadingView.hide();
        // A null user tells PrivacyActivity this is the normal registration flow, with nothing
        // prefilled.
        register(null);
    }

    /**
     * Register NORMAL user flow: go to privacy and enter name, email and password
     */
    private void register(User user) {
        // move to Privacy, passing on the user for later finish registration
        Intent intent = new Intent(this, PrivacyActivity.class);
        // Keeps PrivacyActivity off the back stack once the user leaves it; this login screen
        // stays underneath.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Compiles only because User is Serializable or Parcelable, so the Facebook profile can
        // travel as an extra.
        intent.putExtra("user", user);
        startActivity(intent);
    }

    /*
     * User registration - Social flow: getting user's profile:
     * facebookClicked --> readFacebookProfile --> checkUser
     * Normal flow: loginClicked --> checkUser
     */

    /**
     * Checking if exists an user into S3D Platform with the email inserted
     *
     * @param user the user to look up by email
     */
    private void checkUser(final User user) {
        // Both login paths look the user up by email alone; the password or token is only checked
        // later by performLogin.
        LoginManager.getUserByEmail(this, user.email, new Callback<User, HttpError>() {
            @Override
            public void onSuccess(User userServer) {
                // user found: log in with the password typed, or the Facebook token
                userServer.password = user.password;
                // The server's other fields, such as address and workplace, are kept; only the
                // credentials come from the local user.
                userServer.socialToken = user.socialToken;
                getAddressesData(userServer);
            }

            @Override
            public void onError(HttpError error) {
                loadingView.hide();

                // Errors other than NOT_FOUND only hide the spinner and show no message.
                if (error == HttpError.NOT_FOUND) {
                    // A Facebook user with no account yet goes to registration carrying the
                    // profile read from Facebook.
                    if (null != user.socialToken) {
                        // social login -> go to register
                        register(user);

                    } else {
                        handleError(R.string.error_login_user_not_found);
                    }
                }
            }
        });
    }

    /**
     * addresses
     **/
    private void getAddressesData(User user) {
        // HOME
        Address homeStored = Tools.getUserHomeAddress(this);
        // Geocoding is skipped when the stored home description already equals the server address.
        if (homeStored == null || !homeStored.description.equals(user.address)) {
            // no stored home address, or it differs from the server one
            Address addr = Address.fromDescription(this, user.address);
            // If the description cannot be resolved, the previously stored home address, if any,
            // is kept.
            if (addr != null) {
                // server address validated, store it
                Tools.storeUserHomeAddress(this, addr);
            }
        }

        // The workplace is overwritten on every login with the server value, without coordinates.
        Tools.storeUserWorkplaceAddress(this, new Address(user.workplace, null));
        performLogin(user);
    }

    /**
     * SignIn or login S3D user.
     *
     * @param user the user to login or signin
     */
    private void performLogin(final User user) {

        // Maps the HTTP error to a message: UNAUTHORIZED to bad credentials, INTERNAL_SERVER_ERROR
        // and NETWORK_UNAVAILABLE to their own messages, and anything else to an unknown error.
        CustomRequest.HttpErrorListener errorListener = new CustomRequest.HttpErrorListener() {
            @Override
            public void onError(HttpError error) {
                Log.e(TAG, "Login error: " + error);
                // Clearing the flag lets the user retry; without it every later performLogin call
                // would be ignored.
                SocialLogin.this.loggingIn = false;
                loadingView.hide();
                int errorString = R.string.error_login_unknown;
                if (HttpError.UNAUTHORIZED == error)
                    errorString = R.string.error_login_credentials;
                else if (HttpError.INTERNAL_SERVER_ERROR == error)
                    errorString = R.string.error_internal_server;
                else if (HttpError.NETWORK_UNAVAILABLE == error) {
                    errorString = R.string.error_network_unavailable;
                }
                handleError(errorString);
            }
        };

        CustomRequest.ResponseListener responseListener = new CustomRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                SocialLogin.this.loggingIn = false;
                // The response is cast to User, so the login calls must deliver a User here.
                User user = (User) response;

                // save user and exit
                Log.d(TAG, "User " + user.toString() + " logged in successfully");
                user.save(SocialLogin.this);
                // A social token on the returned user is stored if present; otherwise the token
                // comes from its login device.
                AccessToken token = new AccessToken(user.socialToken == null ? user.loginDevice.accessToken : user.socialToken);
                token.storeToken(SocialLogin.this);
                startActivity(new Intent(SocialLogin.this, MainActivity.class));
                // Finishing keeps Back in MainActivity from returning to the login screen.
                finish();
            }
        };

        // A call made while a request is pending is ignored without feedback, and the spinner
        // stays shown until that request ends.
        if (!this.loggingIn) {
            this.loggingIn = true;
            Log.d(TAG, "performLogin");
            // The presence of a Facebook token chooses social login over email and password login.
            if (user.socialToken != null) {
                LoginManager.socialLogin(this, user, errorListener, responseListener);
            } else {
                LoginManager.simpleLogin(this, user, errorListener, responseListener);
            }
        }
    }

    /**
     * Error.
     */
    public void handleError(@StringRes int stringId) {
        // Shown inside the coordinator layout so the Snackbar sits correctly in this screen.
        Snackbar.make(mCoordinatorLayout, stringId, Snackbar.LENGTH_LONG).show();
    }

}
