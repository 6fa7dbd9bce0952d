/*
 * Runs a three-slide registration wizard. A pager shows the account, info and preferences
 * fragments, and the next button checks the current slide's form and copies its fields into a
 * shared User before moving on. On the last slide the User is posted to a plain or social register
 * endpoint. On success the chosen addresses are stored and the user is logged in; the returned
 * user and access token are saved, a profile image may be uploaded, and the main screen opens. The
 * activity also owns a Google Places client and forwards its connection events, along with image
 * pick and crop results, to the info slide.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.Places;
import com.soundcloud.android.crop.Crop;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.LoginManager;
import it.cnr.iit.smartmobility.toolbox.RegisterViewPager;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.ZoomOutPageTransformer;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.RegisterFragment;
import it.cnr.iit.smartmobility.ui.fragment.GoogleErrorDialogFragment;
import it.cnr.iit.smartmobility.ui.fragment.RegisterFragmentAccount;
import it.cnr.iit.smartmobility.ui.fragment.RegisterFragmentInfo;
import it.cnr.iit.smartmobility.ui.fragment.RegisterFragmentPreferences;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Implements both Google API callback interfaces so the client built in onCreate reports its
 * connection state straight to this activity.
 */
public class RegisterSlidePagerActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used both as the log tag and as the Volley tag of the register request.
     */
    private static final String TAG = "RegisterSlideActivity";
    /**
     * Must equal the length of fragments: getItem indexes the array directly, so a larger count
     * would read past its end.
     */
    private static final int NUM_PAGES = 3;
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    private static final String STATE_USER = "user";
    /**
     * Lets onActivityResult tell the Google resolution result apart from the Crop pick and crop
     * results.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    private CoordinatorLayout mCoordinatorLayout;
    private Button nextSendButton;
    private LoadingView loadingView;

    private RegisterViewPager mPager;
    /**
     * True while a resolution activity or error dialog is open. It stops onStart from reconnecting
     * and stops onConnectionFailed from starting a second resolution on top of the first.
     */
    private boolean mResolvingError = false;

    /**
     * The index order is relied on everywhere: 1 is cast to RegisterFragmentInfo in several
     * places, and 2 is treated as the last slide. The adapter overwrites these entries with the
     * instances it restores.
     */
    RegisterFragment[] fragments = new RegisterFragment[]{
            new RegisterFragmentAccount(),
            new RegisterFragmentInfo(),
            new RegisterFragmentPreferences()
    };

    /**
     * Collects every slide's fields through fillNewData and is the body of the register request.
     * It may be replaced by the caller's extra or by saved state.
     */
    public User user = new User();
    public GoogleApiClient mGoogleApiClient;


    //---------------------------------------------------------------------------------------------
    // OVERRIDE
    //---------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_pager_activity);

        // setup toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }

        // setup views
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        nextSendButton = (Button) findViewById(R.id.next_button);
        loadingView = (LoadingView) findViewById(R.id.register_loading);

        // setup pager
        mPager = (RegisterViewPager) findViewById(R.id.pager);
        // Passing true draws later pages first, which the zoom-out transformer needs for correct
        // overlap.
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // The adapter is set before any setCurrentItem call below, since the pager cannot jump to
        // a page without one.
        mPager.setAdapter(new ScreenSlidePagerAdapter(getSupportFragmentManager()));

        // setup Google Places API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // restore state
        mResolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // check for user data passed by the caller
        if (getIntent() != null && getIntent().getParcelableExtra("user") != null) {
            // A User supplied by the caller skips the account slide: the pager opens on index 1
            // with no scroll animation.
            user = getIntent().getParcelableExtra("user");
            mPager.setCurrentItem(1, false);
        }
        // the data of the slides already passed, when restored
        if (savedInstanceState != null) {
            // Checked after the intent on purpose, so a recreated activity keeps the data typed
            // into earlier slides instead of the caller's original User.
            user = savedInstanceState.getParcelable(STATE_USER);
        }
    }

    // callbacks dispatch

    @Override
    protected void onStart() {
        super.onStart();
        // While a resolution is pending the client is left alone; the REQUEST_RESOLVE_ERROR branch
        // of onActivityResult reconnects once it returns.
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Disconnects before super so the client does not keep running while the activity is
        // stopped.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: " + requestCode + " - " + resultCode + " - " + data);

        // select image from album
        if (Crop.REQUEST_PICK == requestCode
                && RESULT_OK == resultCode) {
            // The picked image is cropped into a fixed file named cropped in the cache directory,
            // overwritten by each crop. asSquare forces a 1:1 frame, and the result returns as
            // REQUEST_CROP.
            Uri sourceUri = data.getData();
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "cropped"));

            Crop.of(sourceUri, destinationUri).asSquare().start(this);
        }

        // resolveErrorDialog
        else if (REQUEST_RESOLVE_ERROR == requestCode) {
            // The flag is cleared whatever the outcome, so a later failure can start a new
            // resolution. The client reconnects only when the user resolved the problem.
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }

        // crop photo from library
        else if (Crop.REQUEST_CROP == requestCode) {
            // The crop result goes to the cached info slide, which holds the selected image that
            // uploadUserImage reads later.
            if (RESULT_OK == resultCode) {
                // forward the cropped image to the info fragment
                ((RegisterFragmentInfo)fragments[1]).imageCropped(data);

            } else {
                // A cancelled or failed crop only shows a message, and the previously selected
                // image stays.
                this.handleError(R.string.error_failed_to_load_image);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save google places error resolution state
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
        // The User goes into the bundle as a Parcelable and is read back in onCreate under the
        // same key.
        outState.putParcelable(STATE_USER, user);
    }


    //---------------------------------------------------------------------------------------------
    // HELPERS
    //---------------------------------------------------------------------------------------------

    public void handleError(@StringRes int errorMessageId) {
        // Shows a long Snackbar on the coordinator layout. It is shared by the request error
        // listeners, the crop failure path and the image upload.
        Snackbar.make(mCoordinatorLayout, errorMessageId, Snackbar.LENGTH_LONG).show();
    }


    //---------------------------------------------------------------------------------------------
    // ACTION
    //---------------------------------------------------------------------------------------------

    public void onNextClicked(View view) {
        // Index 2 is the last slide. On 0 or 1, a valid form copies its fields into user and
        // scrolls forward. On 2, a valid form shows the loader, copies the preferences and
        // registers. An invalid form leaves the pager where it is.
        int position = mPager.getCurrentItem();
        if (position != 2 && fragments[position].checkForm()) {

            fragments[position].fillNewData(user);
            mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);

        } else if (position == 2 && fragments[position].checkForm()) {

            loadingView.show();
            fragments[position].fillNewData(user);
            register();
        }
        // Checked after any scroll, so moving from 1 to 2 relabels the button as send in the same
        // click.
        if (mPager.getCurrentItem() == 2) {
            nextSendButton.setText(R.string.send);
        }
    }

    /**
     * Steps back one slide, except that a social user (socialToken set) on slide 1 stays put. For
     * example, index 2 goes to 1, but index 1 with a social token does not go to 0.
     */
    public void backCard() {
        if (mPager.getCurrentItem() != 0) {
            if (mPager.getCurrentItem() != 1
                    || user.socialToken == null) { // social user do not go to the account fragment
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
            }
        }
        // Any slide other than the last shows the next label again, undoing the send label set in
        // onNextClicked.
        if (mPager.getCurrentItem() != 2) {
            nextSendButton.setText(R.string.button_next);
        }
    }

    @Override
    public void onBackPressed() {
        // && binds tighter than ||, so this reads as index 0, or index 1 for a social user. Both
        // are the user's first slide, and both go to SocialLogin without finishing this activity.
        if (mPager.getCurrentItem() == 0
                || mPager.getCurrentItem() == 1 && user.socialToken != null) { // a social user's first slide
            startActivity(new Intent(this, SocialLogin.class));
        } else {
            backCard();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // The home button, shown with the clear icon set in onCreate, always opens SocialLogin
            // whatever the current slide. The default handling still runs afterwards.
            startActivity(new Intent(this, SocialLogin.class));
        }
        return super.onOptionsItemSelected(item);
    }


    //---------------------------------------------------------------------------------------------
    // REGISTRATION
    //---------------------------------------------------------------------------------------------

    private void register() {

        // A User with a social token goes to the social endpoint, and any other User goes to the
        // plain one.
        String url = (user.socialToken == null)
                ? "http://api.example:8090/smartmobilityws/user/register"
                : "http://api.example:8090/smartmobilityws/user/socialRegister";

        // The same User Gson serialises the body and parses the reply, so the response listener
        // receives a User object.
        CustomRequest requestUser = CustomRequest.Builder
                .post(url)
                .setBody(user)
                .setBodyGson(User.getGson())
                .setGson(User.getGson())
                .setReturnType(User.class)
                .setHeaderContentTypeJson()
                .setErrorListener(new CustomRequest.HttpErrorListener() {
                    @Override
                    public void onError(HttpError error) {
                        loadingView.hide();
                        Log.d(TAG, "Error " + error.toString());
                        // Hides the loader, then maps the error: BAD_REQUEST means a required
                        // field is missing, INTERNAL_SERVER_ERROR gets its own message, and any
                        // other error shows a generic registration message.
                        if (HttpError.BAD_REQUEST == error)
                            handleError(R.string.error_missing_required_field);

                        else if (HttpError.INTERNAL_SERVER_ERROR == error)
                            handleError(R.string.error_internal_server);

                        else
                            handleError(R.string.error_registration_problem);

                    }
                })
                .setListener(new CustomRequest.ResponseListener() {
                    @Override
                    public void onResponse(Object object) {

                        // get user object from response
                        if (object == null || !(object instanceof User)) {
                            // A reply that is not a User is only logged, so no addresses are
                            // stored and no login is attempted.
                            Log.e(TAG, "Login response object isn't a User: " + object);
                            return;
                        }
                        Log.d(TAG, "Local saving information");

                        // store the selected addresses locally
                        Address homeAddress = ((RegisterFragmentInfo)fragments[1]).selectedAddress;
                        // The addresses are read from the info slide's fields, not from user, and
                        // stored now. performLogin later compares the home address with the
                        // server's copy.
                        Address workAddress = ((RegisterFragmentInfo)fragments[1]).selectedWorkplace;

                        Tools.storeUserHomeAddress(RegisterSlidePagerActivity.this, homeAddress);
                        Tools.storeUserWorkplaceAddress(RegisterSlidePagerActivity.this, workAddress);

                        // login the registered user
                        user.userId = ((User)object).userId;
                        performLogin();
                    }
                })
                .build();

        // Tagged so the request can be found by TAG in the Volley queue, for example to cancel it.
        requestUser.setTag(TAG);

        Networking.getInstance(this).addToQueue(requestUser);
    }

    @Nullable
    private String encodeUserImage(Bitmap image) {

        // compress bitmap image to get its bytes
        ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value. A failed compress returns null, which
        // makes uploadUserImage fall back to saving the user without an image.
        if (!image.compress(Bitmap.CompressFormat.PNG, 100, compressedStream)) {
            Log.e(TAG, "Compress error!!");
            return null;
        }

        // encode those bytes to a string
        return Base64.encodeToString(compressedStream.toByteArray(), Base64.DEFAULT);
    }

    private void uploadUserImage() {

        // encode the image into a string
        final Bitmap image = ((RegisterFragmentInfo)fragments[1]).selectedImage;
        final String imageString;
        // The assignment inside the condition encodes only when an image was picked. With no
        // image, or a failed encoding, the activity's user is saved at once instead of after the
        // upload reply.
        if (image != null && (imageString = encodeUserImage(image)) != null) {

            // create the request to send the image string to the server
            StringRequest stringRequest = new StringRequest(Request.Method.PUT,
                    String.format("http://api.example:8090/smartmobilityws/images/updateUserProfileWithString/%s?token=", user.userId) + AccessToken
                            .currentToken(this)
                            .getToken(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "New image URL: " + response);
                            // The URL returned by the server becomes the user's imageUrl, and the
                            // user is saved again so the stored copy has it.
                            user.imageUrl = response;
                            user.save(RegisterSlidePagerActivity.this);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error updating user image: " + error);
                    handleError(R.string.error_user_image_upload);
                }
            }) {

                @Override
                public byte[] getBody() {
                    // Sends the raw Base64 text rather than form parameters. The encoded text is
                    // ASCII, so the platform charset used by getBytes does not change it.
                    return imageString.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    // Paired with getBody so the server reads the body as plain text.
                    return "text/plain";
                }

            };

            // finally send request
            Networking.getInstance(RegisterSlidePagerActivity.this).addToQueue(stringRequest);

        } else {
            user.save(this);
        }
    }

    /**
     * Logs in the registered user through the mobility server,
     * using the social login when the user has a social token
     */
    private void performLogin() {

        CustomRequest.HttpErrorListener errorListener = new CustomRequest.HttpErrorListener() {
            @Override
            public void onError(HttpError error) {

                loadingView.hide();
                Log.e(TAG, "Login error: " + error);

                // Starts from the unknown-error message and narrows it for UNAUTHORIZED,
                // INTERNAL_SERVER_ERROR and NETWORK_UNAVAILABLE. Every login failure also hides
                // the loader.
                int errorMessageId = R.string.error_login_unknown;
                if (HttpError.UNAUTHORIZED == error)
                    errorMessageId = R.string.error_login_credentials;

                else if (HttpError.INTERNAL_SERVER_ERROR == error)
                    errorMessageId = R.string.error_internal_server;

                else if(HttpError.NETWORK_UNAVAILABLE == error)
                    errorMessageId = R.string.error_network_unavailable;

                handleError(errorMessageId);
            }
        };

        CustomRequest.ResponseListener responseListener = new CustomRequest.ResponseListener() {

            @Override
            public void onResponse(Object object) {
                // get user information
                User localUser = (User)object;
                Log.d(TAG, "User " + localUser.toString() + " logged in successfully");

                Log.d(TAG, "User " + localUser.toString() + " logged in successfully");

                // sync home address
                Address localHomeAddress = Tools.getUserHomeAddress(RegisterSlidePagerActivity.this);
                // The home address is re-resolved from the server's description only when none is
                // stored or the stored description differs. If resolution yields null, the local
                // address stays.
                if (localHomeAddress == null || !localHomeAddress.description.equals(localUser.address)) {
                    Address serverHomeAddress = Address.fromDescription(RegisterSlidePagerActivity.this, localUser.address);
                    if (serverHomeAddress != null)
                        Tools.storeUserHomeAddress(RegisterSlidePagerActivity.this, serverHomeAddress);
                }

                // sync workplace address
                Address workPlace = new Address(localUser.workplace, null);
                // The workplace is always replaced by an Address built from the server's workplace
                // string with a null second argument. This overwrites the one stored in register.
                Tools.storeUserWorkplaceAddress(RegisterSlidePagerActivity.this, workPlace);

                // save user
                localUser.save(RegisterSlidePagerActivity.this);

                // A social user's token is its social token, and any other user's comes from its
                // login device. It is stored before uploadUserImage, which reads it back.
                AccessToken accessToken = new AccessToken((localUser.socialToken == null) ? localUser.loginDevice.accessToken : localUser.socialToken);
                accessToken.storeToken(RegisterSlidePagerActivity.this);

                // upload user image (only a plain user can pick one)
                if (localUser.socialToken == null)
                    uploadUserImage();

                // go to the main screen
                loadingView.hide();
                // finish removes the wizard from the back stack, so back from the main screen does
                // not return to registration.
                startActivity(new Intent(RegisterSlidePagerActivity.this, MainActivity.class));
                finish();
            }

        };

        // Chooses the login call by socialToken, matching the endpoint choice in register. Both
        // calls share the same listeners.
        if (user.socialToken != null)
            LoginManager.socialLogin(this, user, errorListener, responseListener);

        else
            LoginManager.simpleLogin(this, user, errorListener, responseListener);
    }


    //---------------------------------------------------------------------------------------------
    // GOOGLE API
    //---------------------------------------------------------------------------------------------

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        ((RegisterFragmentInfo)fragments[1]).onGooglePlayConnected();
    }

    /**
     * Connection events are passed to the cached info slide, which relies on the Places client
     * being connected.
     */
    @Override
    public void onConnectionSuspended(int i) {
        ((RegisterFragmentInfo)fragments[1]).onGooglePlaySuspended();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        // A result with a resolution starts it and waits for REQUEST_RESOLVE_ERROR. A result
        // without one, or a failure while a resolution is already running, shows an error dialog
        // instead.
        if (!mResolvingError && result.hasResolution()) {
            try {
                mResolvingError = true;
                // The flag is set before the call so a second failure arriving meanwhile cannot
                // start another resolution.
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);

            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }

        } else {
            // show an error dialog
            mResolvingError = true;
            GoogleErrorDialogFragment errorFragment = GoogleErrorDialogFragment
                    .newDialogForError(result
                            .getErrorCode(), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing the dialog clears the flag, letting the next onStart
                            // connect again.
                            mResolvingError = false;
                        }
                    });

            errorFragment.show(getSupportFragmentManager());
        }
    }


    //---------------------------------------------------------------------------------------------
    // PAGER
    //---------------------------------------------------------------------------------------------

    class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands out the prebuilt instances from fragments, so the position must lie between 0
            // and NUM_PAGES minus one.
            return fragments[position];
        }

        /**
         * Writing the pager's instance back into fragments keeps every cast of fragments[1] and
         * every checkForm call pointing at the slide actually on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // once restored, the pager hands back the slides it kept rather than those of getItem
            return fragments[position] = (RegisterFragment) super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            // The pager shows exactly NUM_PAGES slides, matching the three entries of fragments.
            return NUM_PAGES;
        }
    }

}
