/*
 * Shows one form in one of three modes, picked from the launching intent: a user passed without
 * the edit flag gets their profile and preferences filled in, a user passed with the edit flag
 * gets profile editing with the credentials and preferences cards hidden, and no user extra means
 * a new registration. A GoogleApiClient connected between onStart and onStop feeds a shared
 * PlacesAdapter whose suggestions fill the home and workplace fields, and picking one geocodes it
 * into selectedAddress or selectedWorkplace. Tapping the picture runs a pick-then-crop flow
 * through onActivityResult that leaves a scaled bitmap in selectedImage. The floating button
 * validates the form through populateUserObject. In edit mode it then sends a PUT request, and on
 * success it stores the addresses locally, uploads the picture and finishes. Every problem is
 * reported to the user as a Snackbar through handleError.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.soundcloud.android.crop.Crop;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.LoginManager;
import it.cnr.iit.smartmobility.toolbox.Then;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.fragment.DatePickerFragment;
import it.cnr.iit.smartmobility.ui.fragment.GoogleErrorDialogFragment;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 *
 * Implementation of user registration:
 *
 * 1) Prompt the user his email and password;
 * 2) Offer Google Places autocompletion for the places where he lives/works;
 * 3) Display a series of input fields prompting the user information.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Used both as the log tag and as the Volley tag set on the profile update request.
     */
    private static final String TAG = "EditProfileActivity";

    /**
     * Keys for the launching intent: EXTRA_USER holds a parcelable User and EXTRA_PWD a password
     * string.
     */
    public static final String EXTRA_USER = "extra_user";
    public static final String EXTRA_PWD = "extra_pwd";
    /**
     * Only the presence of this extra is checked with hasExtra in onCreate; its value is never
     * read.
     */
    public static final String EXTRA_EDIT_PROFILE = "extra_edit_profile";

    /**
     * registerUser calls find() with this pattern, so the email box passes when any part of its
     * text matches an email address.
     */
    private static final Pattern patternEmail = Patterns.EMAIL_ADDRESS;

    //
    // User interface fields.
    //

    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Progress overlay shown when the floating button is pressed; each path that stops on a
     * validation or network error hides it again.
     */
    private LoadingView loadingView;
    /**
     * Holds the email and password boxes; it is hidden in both modes that receive an existing
     * user.
     */
    private CardView cardCredentials;
    private ImageView userImage;
    private EditText email;
    private EditText password;
    private EditText firstName;
    private EditText lastName;
    private Spinner gender;
    private EditText birthDate;
    private EditText mobile;
    private TextInputLayout addressHint;
    private AutoCompleteTextView address;
    private TextInputLayout instituteHint;
    private AutoCompleteTextView institute;
    /**
     * Appended to the four preference titles in the two modes where the preferences card stays
     * visible, marking those ratings as required.
     */
    private static final String HINT_STAR = " *";

    /**
     * Both dialogs are built the first time they are needed and then reused on every later show.
     */
    private AlertDialog cancelConfirmationDialog;
    private AlertDialog undoConfirmationDialog;


    /**
     * The ratings are truncated to int when copied into the user, and a value below 1 counts as
     * missing.
     */
    private RatingBar prefSmoker;
    private RatingBar prefColleagues;
    private RatingBar prefNeighbors;
    private RatingBar prefMusic;
    /**
     * Hidden in edit mode, which is also the mode where the ratings are neither copied nor
     * checked.
     */
    private CardView preferencesCard;

    /**
     * One fragment instance serves every tap on the birth date field; its date listener is set
     * once in onCreate.
     */
    private final DatePickerFragment datePickerFragment = new DatePickerFragment();

    /** User data. */
    private Address selectedAddress;
    /**
     * Non-null only after a suggestion was chosen and geocoded, or in edit mode after a stored
     * address was loaded; the user receives only its description.
     */
    private Address selectedWorkplace;
    /**
     * New User in registration mode, or the parcelable from the intent in the other two modes;
     * populateUserObject writes the form into it in place.
     */
    private User user;
    /**
     * Filled from the intent user in the two existing-user modes, or from the email box once
     * registerUser accepts it.
     */
    private String userEmail = null;
    /**
     * Read from EXTRA_PWD in the existing-user modes, or taken from the password box after the
     * length check in registerUser.
     */
    private String userPassword = null;
    /**
     * Set only after a successful crop. While non-null it stops the gender spinner from swapping
     * the placeholder, makes back and up in edit mode ask before discarding, and is uploaded after
     * a successful save.
     */
    private Bitmap selectedImage = null;
    /**
     * Comes from the date picker, or from user.dob in edit mode; populateUserObject copies it into
     * user.dob.
     */
    private Date selectedDate = null;

    /**
     * At most one of the two flags is true, and both false means the first mode (a user passed
     * without the edit flag). createNewUser sends onClick to registerUser. editProfile controls
     * back handling, whether preferences are copied and checked, and whether the update request is
     * sent.
     */
    private boolean editProfile = false;
    private boolean createNewUser = false;

    /**
     * Uses the device locale. It is passed to Tools.geocodeAddress from the suggestion click
     * listeners to turn a chosen description into coordinates.
     */
    private Geocoder geocoder;

    //
    // Google places utilities and services.
    //

    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onConnected and shared by the address and institute fields, so filtering from
     * either one replaces the same prediction list.
     */
    private PlacesAdapter mPlacesAdapter;

    /** Request code to use when launching the resolution activity */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /** Request code to use after selecting an image. */
    private static final int REQUEST_CODE_IMAGE_PICKED = Crop.REQUEST_PICK;

    /** Bool to track whether the app is already resolving an error */
    private boolean mResolvingError = false;

    /**
     * Saved in onSaveInstanceState so a resolution already in progress is not started again by
     * onStart after the activity is recreated.
     */
    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    /**
     * Binds every view, wires the listeners, builds the Places client, and then fills the form
     * according to which extras the intent carries.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Let the window draw the system bar backgrounds.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // On API 21 and later the window draws the bar backgrounds itself, and a colour of 0
            // makes the status bar fully transparent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Clear the statuBar color.
            window.setStatusBarColor(0);
        }

        // The same layout serves all three modes; cards and fields are hidden or filled per mode
        // further down.
        setContentView(R.layout.activity_register);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // The up arrow arrives in onOptionsItemSelected as android.R.id.home and is handled
            // there like the back key.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        loadingView = (LoadingView) findViewById(R.id.register_loading);
        cardCredentials = (CardView) findViewById(R.id.register_card_credentials);
        userImage = (ImageView) findViewById(R.id.register_user_image);
        email = (EditText) findViewById(R.id.register_email);
        password = (EditText) findViewById(R.id.register_pwd);
        firstName = (EditText) findViewById(R.id.user_profile_first_name);
        lastName = (EditText) findViewById(R.id.user_profile_last_name);
        gender = (Spinner) findViewById(R.id.user_profile_gender);
        birthDate = (EditText) findViewById(R.id.user_profile_birth_date);
        mobile = (EditText) findViewById(R.id.user_profile_mobile);
        addressHint = (TextInputLayout) findViewById(R.id.user_profile_address_hint);
        address = (AutoCompleteTextView) findViewById(R.id.user_profile_address);
        instituteHint = (TextInputLayout) findViewById(R.id.user_profile_institute_hint);
        institute = (AutoCompleteTextView) findViewById(R.id.user_profile_institute);
        prefSmoker = (RatingBar) findViewById(R.id.user_preferences_smoker);
        prefColleagues = (RatingBar) findViewById(R.id.user_preferences_colleagues);
        prefNeighbors = (RatingBar) findViewById(R.id.user_preferences_neighbors);
        prefMusic = (RatingBar) findViewById(R.id.user_preferences_music);
        preferencesCard = (CardView) findViewById(R.id.preferences_card);
        // The activity itself is the click listener of this button, so onClick below is where
        // saving starts.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.register_fab);

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launches the picker with Crop.REQUEST_PICK, which comes back to onActivityResult
                // as REQUEST_CODE_IMAGE_PICKED and then leads on to the crop step.
                Crop.pickImage(EditProfileActivity.this);
            }
        });

        // The spinner position is stored directly as user.gender. Position 1 shows the female
        // placeholder and every other position the male one.
        gender.setAdapter(new ArrayAdapter<>(EditProfileActivity.
                this, R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.user_gender)));
        gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            /** Automatically switch the image depending on the selected gender. */
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The placeholder changes only when there is neither a cropped picture nor a
                // non-empty server image URL, so a real photo is never replaced by the drawable.
                if (null == selectedImage) {
                    if (null == user || null == user.imageUrl || user.imageUrl.length() <= 0) {
                        userImage.setImageResource(1 == position ? R.drawable.user_female : R.drawable.user_male);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        datePickerFragment.setDateSetListener(new DatePickerDialog.OnDateSetListener() {
            /** Set the new date selected by the user. */
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // getInstance keeps the current time of day, and the month is zero-based as the
                // picker delivers it. For example, year 1990, month 2 and day 5 means 5 March,
                // shown in the locale's medium date style.
                Calendar date = Calendar.getInstance();
                date.set(year, month, day);
                selectedDate = date.getTime();
                birthDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(selectedDate));
            }
        });
        // With focus disabled, a tap opens the picker instead of the keyboard, so the text can
        // only change through onDateSet.
        birthDate.setFocusable(false);
        birthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerFragment.show(getSupportFragmentManager(), DatePickerFragment.TAG);
            }
        });

        // The address field is enabled once the Places API is connected.
        address.setEnabled(false);

        fab.setOnClickListener(this);

        // Restores the resolving flag only if the saved state carries it; a fresh start leaves it
        // false.
        mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);

        // Build GoogleApiClient with access to the Places Geo Data API
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Created once per activity and reused by both suggestion listeners.
        geocoder = new Geocoder(this, Locale.getDefault());

        // User profile data editing or new user registration.
        if (getIntent().hasExtra(EXTRA_USER) && !getIntent().hasExtra(EXTRA_EDIT_PROFILE)) {
            // First mode: the credentials card is hidden, the preferences stay visible and are
            // marked as required, and known values are pre-filled.
            user = getIntent().getParcelableExtra(EXTRA_USER);
            Log.d(TAG, "Got user: " + user);
            // Editing user data.
            cardCredentials.setVisibility(View.GONE);
            userEmail = user.email;
            // Kept alongside the user although only the email is copied back into the user object.
            userPassword = getIntent().getStringExtra(EXTRA_PWD);
            firstName.setText(user.firstname);
            lastName.setText(user.lastname);
            // Null boxed values fall back to 0, so spinner position 0 is chosen. A rating of 0
            // then fails the at-least-1 check in getIncompleteProfileErrorMessage until the user
            // sets it.
            gender.setSelection(null == user.gender ? 0 : user.gender);
            prefSmoker.setRating(null == user.smoke ? 0 : user.smoke);
            prefMusic.setRating(null == user.music ? 0 : user.music);
            prefNeighbors.setRating(null == user.neighbors ? 0 : user.neighbors);
            prefColleagues.setRating(null == user.colleagues ? 0 : user.colleagues);
            TextView titlePrefSmoker = (TextView) findViewById(R.id.user_preferences_smoker_hint);
            titlePrefSmoker.setText(titlePrefSmoker.getText() + HINT_STAR);
            TextView titlePrefMusic = (TextView) findViewById(R.id.user_preferences_music_hint);
            titlePrefMusic.setText(titlePrefMusic.getText() + HINT_STAR);
            TextView titlePrefNeighbors = (TextView) findViewById(R.id.user_preferences_neighbors_hint);
            titlePrefNeighbors.setText(titlePrefNeighbors.getText() + HINT_STAR);
            TextView titlePrefColleagues = (TextView) findViewById(R.id.user_preferences_colleagues_hint);
            titlePrefColleagues.setText(titlePrefColleagues.getText() + HINT_STAR);
        } else if (getIntent().hasExtra(EXTRA_USER) && getIntent().hasExtra(EXTRA_EDIT_PROFILE)) {
            // Editing user profile data.
            this.editProfile = true;
            // Edit mode: both the credentials and the preferences cards are hidden, so only the
            // personal details, addresses and picture can change.
            user = getIntent().getParcelableExtra(EXTRA_USER);
            cardCredentials.setVisibility(View.GONE);
            preferencesCard.setVisibility(View.GONE);
            userEmail = user.email;
            userPassword = getIntent().getStringExtra(EXTRA_PWD);
            firstName.setText(user.firstname);
            // This pattern differs from the medium style used by the date picker; for example, 5
            // March 1990 shows as "05 March 1990" in an English locale.
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            birthDate.setText(format.format(user.dob));
            // Seeding selectedDate keeps the existing birth date if the user never opens the
            // picker.
            selectedDate = user.dob;
            mobile.setText(user.phone);
            // Stored addresses come from Tools and may be null, which leaves the field empty and
            // requires a fresh pick before saving.
            selectedAddress = Tools.getUserHomeAddress(this);
            selectedWorkplace = Tools.getUserWorkplace(this);
            if (null != selectedAddress) {
                address.setText(selectedAddress.description);
            }
            if (null != selectedWorkplace) {
                institute.setText(selectedWorkplace.description);
            }
            lastName.setText(user.lastname);
            gender.setSelection(null == user.gender ? 0 : user.gender);
            // Shows the user's current picture; selectedImage stays null until a new crop.
            Tools.loadUserImageInView(this, user, userImage);
        } else {
            // Creating new user
            this.createNewUser = true;
            this.editProfile = false;
            // All fields start null and are filled only by populateUserObject when the button is
            // pressed.
            this.user = new User();

            // Marks the preference titles as required, as in the first mode.
            TextView titlePrefSmoker = (TextView) findViewById(R.id.user_preferences_smoker_hint);
            titlePrefSmoker.setText(titlePrefSmoker.getText() + HINT_STAR);
            TextView titlePrefMusic = (TextView) findViewById(R.id.user_preferences_music_hint);
            titlePrefMusic.setText(titlePrefMusic.getText() + HINT_STAR);
            TextView titlePrefNeighbors = (TextView) findViewById(R.id.user_preferences_neighbors_hint);
            titlePrefNeighbors.setText(titlePrefNeighbors.getText() + HINT_STAR);
            TextView titlePrefColleagues = (TextView) findViewById(R.id.user_preferences_colleagues_hint);
            titlePrefColleagues.setText(titlePrefColleagues.getText() + HINT_STAR);
        }
    }

    @Override
    protected void onStart() {
        // The connection result arrives in onConnected or onConnectionFailed; connecting is
        // skipped while a resolution is pending.
        super.onStart();
        if (!mResolvingError) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Pairs with connect in onStart. The address field is enabled again only by the next
        // onConnected.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three request codes: the picker result, which starts a square crop; the
        // resolution result, which clears the flag and reconnects; and the crop result, which is
        // decoded and scaled into selectedImage.
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: " + requestCode + " - " + resultCode + " - " + data);

        if (REQUEST_CODE_IMAGE_PICKED == requestCode && RESULT_OK == resultCode) {
            // The crop is always written to the same file in the cache directory, so each new crop
            // replaces the previous one.
            Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
            Crop.of(data.getData(), destination).asSquare().start(this);
        } else if (REQUEST_RESOLVE_ERROR == requestCode) {
            // Cleared whatever the result, so a later failure can start a resolution again.
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    // Connects only if the client is neither connecting nor connected, so a second
                    // connect call is not made.
                    mGoogleApiClient.connect();
                }
            }
        } else if (Crop.REQUEST_CROP == requestCode) {
            if (RESULT_OK == resultCode) {
                Uri image = Crop.getOutput(data);
                // createUserImage returns null when the cropped file cannot be opened; the view is
                // then cleared and selectedImage stays null.
                selectedImage = createUserImage(image);
                userImage.setImageBitmap(selectedImage);
            } else {
                // Reached when the crop is cancelled or fails; any previous selectedImage is kept.
                handleError(R.string.error_failed_to_load_image);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assigned exactly once in either branch; the up arrow is reported as consumed.
        final boolean result;

        if (android.R.id.home == item.getItemId()) {
            // Same decision as onBackPressed: edit mode closes at once unless a new picture would
            // be lost, and the other modes always ask before leaving for the login screen.
            if (editProfile) {
                if (selectedImage != null) {
                    showUndoConfirmationDialog();
                } else {
                    finish();
                }
            } else {
                showCancelConfirmationDialog();
            }
            result = true;
        } else {
            // Every other menu item is left to the default handling.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the back key only finishes directly in edit mode
        // when no picture was picked.
        if (editProfile) {
            if (selectedImage != null) {
                showUndoConfirmationDialog();
            } else {
                finish();
            }
        } else {
            showCancelConfirmationDialog();
        }
    }

    @Override
    public void onClick(View v) {
        // Focus moves to the button first, and its window token is then used to hide the soft
        // keyboard before any Snackbar appears.
        v.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // These checks only show a Snackbar, and execution goes on to the mode-specific checks
        // below.
        if (null == selectedAddress) {
            handleError(R.string.error_choose_valid_address);
        }

        if (null == selectedWorkplace) {
            handleError(R.string.error_choose_valid_institute);
        }

        // Shown before validation; registerUser and populateUserObject hide it again on each early
        // return.
        loadingView.show();

        // Registration mode validates the credentials first; the other two modes go straight to
        // populating and saving.
        if (createNewUser) {
            registerUser();
        } else {
            updateOrCreateUser();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Address input is allowed only while the client is connected, because the adapter queries
        // the Places API with it.
        address.setEnabled(true);
        // A new adapter is built on every connection and attached to both fields.
        mPlacesAdapter = new PlacesAdapter(this, mGoogleApiClient);
        address.setAdapter(mPlacesAdapter);
        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null when the position is beyond the current prediction list.
                Address item = mPlacesAdapter.getItem(position);
                if (item == null) {
                    handleError(R.string.button_ok);
                } else {
                    handleError(R.string.button_cancel);
                }

                if (item != null) {
                    // The adapter's own Address object is reused and given coordinates. If
                    // geocoding gives none, the selection is dropped so the save step reports a
                    // missing address.
                    selectedAddress = item;
                    selectedAddress.latLng = Tools.geocodeAddress(geocoder, selectedAddress.description);
                    if (null == selectedAddress.latLng) {
                        selectedAddress = null;
                        handleError(R.string.error_geocoding_address);
                    }
                }
            }
        });

        // The institute field shares the adapter, so a search typed here also replaces the home
        // field's suggestions.
        institute.setAdapter(mPlacesAdapter);
        institute.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address item = mPlacesAdapter.getItem(position);
                if (item != null) {
                    selectedWorkplace = item;
                    // The same geocoding rule as for the home address: a description without
                    // coordinates is not kept as the workplace.
                    selectedWorkplace.latLng = Tools.geocodeAddress(geocoder, selectedWorkplace.description);
                    if (null == selectedWorkplace.latLng) {
                        selectedWorkplace = null;
                        handleError(R.string.error_geocoding_address);
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Disabled until onConnected runs again; the institute field stays enabled.
        address.setEnabled(false);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // With a resolution available, the system resolution screen is started and its outcome
        // comes back to onActivityResult as REQUEST_RESOLVE_ERROR.
        if (!mResolvingError && result.hasResolution()) {
            try {
                // Set before starting the resolution so that further failures, and onStart, do not
                // launch a second resolution.
                mResolvingError = true;
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                mGoogleApiClient.connect();
            }
        } else {
            // Without a resolution an error dialog is shown instead, and the flag stays true until
            // that dialog is dismissed.
            mResolvingError = true;
            GoogleErrorDialogFragment dialogFragment = GoogleErrorDialogFragment.newDialogForError(result.getErrorCode(),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            mResolvingError = false;
                        }
                    });
            // Shown through the support fragment manager, so the dialog can be restored after a
            // configuration change.
            dialogFragment.show(getSupportFragmentManager());
        }
    }

    /**
     * Swap to the {@link MainActivity} registration.
     */
    private void closeRegistrationActivity() {
        // Persists both picked addresses locally before leaving; either may be null.
        Tools.storeUserHomeAddress(this, selectedAddress);
        Tools.storeUserWorkplaceAddress(this, selectedWorkplace);

        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back from MainActivity cannot return
        // to this form.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Decodes the cropped file and scales it so its longer side equals 250 dp in pixels. For
     * example, at density 2 the bound is 500, and a 1000x800 image gets x scale 0.5 and y scale
     * 0.625; the smaller value, 0.5, yields 500x400. It returns null only when the stream cannot
     * be opened.
     */
    private Bitmap createUserImage(Uri image) {
        Bitmap result = null;
        try {
            Bitmap img = BitmapFactory.decodeStream(getContentResolver().openInputStream(image));

            int width = img.getWidth();
            int height = img.getHeight();
            int bounding = dpToPx(250);
            Log.i("Test", "original width = " + Integer.toString(width));
            Log.i("Test", "original height = " + Integer.toString(height));
            Log.i("Test", "bounding = " + Integer.toString(bounding));

            // Determine how much to scale: the dimension requiring less scaling is closer to the its side.
            // This way the image always stays inside the bounding box surrounding the target enclosure.
            float xScale = ((float) bounding) / width;
            float yScale = ((float) bounding) / height;
            // The smaller factor keeps both sides inside the bound, and it also enlarges small
            // pictures: 200x100 with a bound of 500 gives a scale of 2.5 and a result of 500x250.
            float scale = Math.min(xScale, yScale);
            Log.i("Test", "xScale = " + Float.toString(xScale));
            Log.i("Test", "yScale = " + Float.toString(yScale));
            Log.i("Test", "scale = " + Float.toString(scale));

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.postScale(scale, scale);

            // The last argument turns on filtering, which smooths the result when scaling.
            result = Bitmap.createBitmap(img, 0, 0, width, height, scaleMatrix, true);
            width = result.getWidth();
            height = result.getHeight();
            Log.i("Test", "scaled width = " + Integer.toString(width));
            Log.i("Test", "scaled height = " + Integer.toString(height));

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open image stream: " + e.getMessage());
            // Reported to the user; result stays null, and the caller then sets a null bitmap.
            handleError(R.string.error_failed_to_load_image);
        }
        return result;
    }

    private int dpToPx(int dp) {
        // Multiplies by the display density and rounds, so 250 dp at density 1.5 gives 375 pixels.
        float density = getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Encode the image according to the application storing format standard.
     *
     * @return  The encoded image as as string using Base64.
     *          {@literal null} in case of an error during the image compression.
     */
    private String encodeUserImage() {
        // Called only from uploadUserImage after selectedImage was checked to be non-null.
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        if (!selectedImage.compress(Bitmap.CompressFormat.PNG, 100, byteArrayStream)) {
            Log.e(TAG, "Compress error!!");
            return null;
        }
        // Base64.DEFAULT inserts line breaks into the output; the result is sent as a plain text
        // body.
        return Base64.encodeToString(byteArrayStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Notify the error to the user.
     *
     * @param message
     *              The strings resource to display to the user in a {@link Snackbar}.
     */
    private void handleError(@StringRes int message) {
        // A long Snackbar on the coordinator layout, so it moves the floating button out of the
        // way instead of covering it.
        Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Copies the form into user and returns false after showing the first missing field and hiding
     * the loader. Text boxes are copied as typed, so an empty name becomes an empty string rather
     * than null; only an empty phone is turned into null.
     */
    private boolean populateUserObject() {
        user.firstname = firstName.getText().toString();
        user.lastname = lastName.getText().toString();
        // The spinner position is always a number, so gender is never null after this line.
        user.gender = gender.getSelectedItemPosition();
        user.dob = selectedDate;
        user.phone = (mobile.getText().length() > 0) ? mobile.getText().toString() : null;
        // Only the descriptions are stored in the user; the geocoded coordinates stay in the
        // Address objects.
        user.address = (null != selectedAddress) ? selectedAddress.description : null;
        user.workplace = (null != selectedWorkplace) ? selectedWorkplace.description : null;


        // Outside edit mode the email and the four ratings are copied. Ratings are truncated, so
        // 3.5 stars become 3, and in edit mode the preferences already on the user stay as they
        // are.
        if (!editProfile) {
            // New user registration.
            user.email = this.userEmail;
            user.smoke = (int) prefSmoker.getRating();
            user.music = (int) prefMusic.getRating();
            user.colleagues = (int) prefColleagues.getRating();
            user.neighbors = (int) prefNeighbors.getRating();
        }

        /* Check that all required fields have been populated. */
        if (!user.hasCompleteProfile()) {
            handleError(getIncompleteProfileErrorMessage(user));
            loadingView.hide();
            return false;
        }

        return true;
    }

    /**
     * Finds the error message that should be shown to the user in case the user object doesn't represent
     * a complete profile. The error message depends on the field found missing/incomplete by the method.
     * @return
     *          The error message that should be shown to the user if the current user profile is
     *          incomplete.
     */
    @StringRes
    private int getIncompleteProfileErrorMessage(User user) {
        // Checks the fields in a fixed order and returns the message for the first one missing.
        // For example, a new user with every field filled but colleagues and smoke rated 0 gets
        // the colleagues message, because that check comes first.
        if (null == user.email) {
            return R.string.error_missing_email;
        } else if (null == user.firstname) {
            return R.string.error_missing_first_name;
        } else if (null == user.lastname) {
            return R.string.error_missing_last_name;
        } else if (null == user.gender) {
            return R.string.error_missing_gender;
        } else if (null == user.dob) {
            return R.string.error_missing_dob;
        } else if (null == user.workplace) {
            return R.string.error_missing_workplace;
        } else if (null == user.address) {
            return R.string.error_missing_home_address;
        } else if (!this.editProfile && (null == user.colleagues || user.colleagues < 1)) {
            return R.string.error_missing_colleagues;
        } else if (!this.editProfile) {
            // Check that all the profile preferences have been populated.
            if (null == user.smoke || user.smoke < 1) {
                return R.string.error_missing_smoke;
            } else if (null == user.music || user.music < 1) {
                return R.string.error_missing_music;
            } else if (null == user.neighbors || user.neighbors < 1) {
                return R.string.error_missing_neighbors;
            }
        }
        // Returned when none of the listed checks matches, for example when User reports the
        // profile incomplete for a reason not tested here.
        return R.string.error_missing_required_field;
    }

    /**
     * Method called to retain the data for a new user registration.
     */
    private void registerUser() {
        /* Check the email address inserted by the user. */
        if (!patternEmail.matcher(email.getText().toString()).find()) {
            // The loader shown by onClick is hidden before each early return, so the form stays
            // usable.
            loadingView.hide();
            handleError(R.string.error_enter_valid_email_address);
            return;
        } else {
            // The email is kept only after it matches; populateUserObject copies it into the user.
            userEmail = email.getText().toString();
        }

        /* Check that the user entered a sensible password. */
        if (password.length() < 8) {
            // The length check counts the characters in the box, so eight characters pass and
            // seven do not.
            loadingView.hide();
            handleError(R.string.error_enter_valid_password);
            return;
        } else {
            userPassword = password.getText().toString();
        }

        // Validates the remaining fields after the credentials; on failure the Snackbar and the
        // hidden loader were already handled inside populateUserObject.
        if (!populateUserObject()) {
            return;
        }
    }

    /**
     * Show a dialog that ask the user to confirm his decision to cancel
     * his user registration process.
     */
    private void showCancelConfirmationDialog() {
        // The negative button has no listener, so it only dismisses the dialog.
        if (null == cancelConfirmationDialog) {
            cancelConfirmationDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_cancel_registration)
                    .setMessage(R.string.alert_message_cancel_registration)
                    .setNegativeButton(R.string.alert_button_nope, null)
                    .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming abandons the form and hands over to the login screen
                            // through LoginManager.
                            LoginManager.swapLoginActivity(EditProfileActivity.this);
                        }
                    })
                    .create();
        }

        cancelConfirmationDialog.show();
    }

    /**
     * Show a dialog that ask the user to confirm his decision to undo
     * all the changes made to his profile.
     */
    private void showUndoConfirmationDialog() {
        // The negative button only dismisses; confirming finishes without saving and drops the
        // picked picture.
        if (null == undoConfirmationDialog) {
            undoConfirmationDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_title_undo_changes)
                    .setMessage(R.string.alert_message_undo_changes)
                    .setNegativeButton(R.string.alert_button_nope, null)
                    .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing is written locally or remotely on this path.
                            finish();
                        }
                    })
                    .create();
        }

        undoConfirmationDialog.show();
    }

    /**
     * This method will be called if the user wants to update his profile information and/or preferences.
     */
    private void updateOrCreateUser() {
        // Reached from onClick for the two existing-user modes; validation failures return here
        // with the loader already hidden.
        if (!populateUserObject()) {
            return;
        }

        if (!editProfile) {
            // Send request to WS
            Log.d(TAG, "Sending request to WS");
        } else {
            // Save using WS.
            Log.d(TAG, "Remote saving information");
            // The PUT URL holds the user id and the current access token; the body is the user
            // serialised as JSON with User's own Gson.
            CustomRequest request = CustomRequest.Builder.put(WebServiceHelper
                    .getEditProfileUrl(user.userId, AccessToken.currentToken(this).getToken()))
                    .setBody(user)
                    .setBodyGson(User.getGson())
                    .setErrorListener(new CustomRequest.HttpErrorListener() {
                        @Override
                        public void onError(HttpError httpError) {
                            // Hides the loader and maps the status: FORBIDDEN shows the
                            // missing-field message, a server error its own message, and anything
                            // else a generic edit failure.
                            Log.d(TAG, "Error " + httpError.toString());
                            loadingView.hide();
                            if (HttpError.FORBIDDEN == httpError) {
                                handleError(R.string.error_missing_required_field);
                            } else if (HttpError.INTERNAL_SERVER_ERROR == httpError) {
                                handleError(R.string.error_internal_server);
                            } else {
                                handleError(R.string.error_edit_profile);
                            }
                        }
                    })
                    .setListener(new CustomRequest.SuccessListener() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Local saving information");

                            // Addresses are stored locally only after the server has accepted the
                            // profile. The picture is uploaded next, and the activity finishes
                            // only through the done callback.
                            Tools.storeUserHomeAddress(EditProfileActivity.this, selectedAddress);
                            Tools.storeUserWorkplaceAddress(EditProfileActivity.this, selectedWorkplace);
                            uploadUserImage(user.userId, new Then() {
                                @Override
                                public void done() {
                                    finish();
                                }
                            });
                        }
                    })
                    .setJsonContentType()
                    .build();
            // The tag lets Volley cancel this request with cancelAll(TAG) on the queue.
            request.setTag(TAG);
            // Runs asynchronously; the listeners above are called later with the outcome.
            Networking.getInstance(this).addToQueue(request);
        }
    }

    /**
     * Attempt to upload the user image to the server.
     *
     * @param userId
     *              User identifier the image is uploaded for.
     * @param onSuccess
     *              Action executed in case the user image upload terminates correctly.
     */
    private void uploadUserImage(final Integer userId, final Then onSuccess) {
        // Three outcomes: with no picture, or a picture that fails to compress, the user is saved
        // locally and onSuccess runs at once; otherwise onSuccess waits for the upload to succeed.
        if (null != selectedImage) {
            final String encodedImage = encodeUserImage();

            if (null == encodedImage) {
                // If compression fails, the profile is still saved and the flow continues without
                // changing the image.
                user.save(EditProfileActivity.this);
                onSuccess.done();
                return;
            }

            // Sends the Base64 text as a plain-text PUT with the user id in the path and the token
            // in the query; the response body is taken as the new image URL.
            StringRequest request = new StringRequest(Request.Method.PUT,
                    String.format("http://carpool.example:8090/smartmobilityws/images/updateUserProfileWithString/%s?token=", userId)
                            + AccessToken.currentToken(this).getToken(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d(TAG, "New image URL: " + response);
                            // The returned URL is stored on the user before the local save, so
                            // later loads show the uploaded picture.
                            user.imageUrl = response;
                            user.save(EditProfileActivity.this);
                            onSuccess.done();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "Error updating user image: " + error);
                            loadingView.hide();
                            // On failure the pending picture is dropped and the stored one is
                            // shown again. onSuccess is not called, so the activity stays open
                            // with the saved profile.
                            selectedImage = null;
                            Tools.loadUserImageInView(EditProfileActivity.this, user, userImage);
                            handleError(R.string.error_user_image_upload);
                        }
                    }
            ) {
                @Override
                public byte[] getBody() {
                    // Base64 output is ASCII, so the default charset gives the same bytes as any
                    // ASCII-compatible encoding.
                    return encodedImage.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    // Matches the raw Base64 text in the body rather than a form or JSON encoding.
                    return "text/plain";
                }
            };
            Networking.getInstance(this).addToQueue(request);
        } else {
            // No image set by the user.
            user.save(EditProfileActivity.this);
            // Without a new picture the callback runs immediately after the local save, so
            // finishing does not wait on the network.
            onSuccess.done();
        }
    }

    /**
     * Keeps the latest predictions in predictedAddresses. The filter fills that list with Places
     * autocomplete results on a background thread, and getCount, getItem and getDropDownView all
     * read from it.
     */
    static class PlacesAdapter extends ArrayAdapter<Address> implements Filterable {

        /**
         * Replaced wholesale on each publishResults rather than edited, so readers never see a
         * half-filled list.
         */
        private List<Address> predictedAddresses = new ArrayList<>();
        private GoogleApiClient mGoogleApiClient;
        /**
         * Set while one query is waiting; a filtering call made in that time reuses the current
         * list instead of starting a second request.
         */
        private boolean fetching = false;

        /**
         * The base adapter gets no list of its own; the overridden getCount and getItem make
         * predictedAddresses the only data source.
         */
        PlacesAdapter(Context context, GoogleApiClient client) {
            super(context, android.R.layout.simple_list_item_1);
            mGoogleApiClient = client;
        }

        @Override
        public Address getItem(int position) {
            // A position past the end returns null instead of throwing; the click listeners check
            // for this.
            return position < predictedAddresses.size() ? predictedAddresses.get(position) : null;
        }

        @Override
        public int getCount() {
            return predictedAddresses.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused, and a new one is inflated only when none is offered.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            ((TextView) convertView.findViewById(android.R.id.text1)).setText(predictedAddresses.get(position).description);
            return convertView;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults result = new FilterResults();
                    List<Address> resultList = new ArrayList<>();
                    // A null constraint, or a query already running, returns the existing
                    // predictions unchanged.
                    if (null != constraint && !fetching) {
                        fetching = true;
                        // await() blocks until the response arrives, which is allowed because
                        // Filter runs performFiltering on a worker thread. Results are limited to
                        // Tools.broadTuscanyBounds with no type filter.
                        AutocompletePredictionBuffer predictions =
                                Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString().trim(),
                                Tools.broadTuscanyBounds, null).await();
                        if (predictions.getStatus().isSuccess()) {
                            for (AutocompletePrediction prediction : predictions) {
                                // Each prediction becomes an Address with only its description;
                                // coordinates are added later by geocoding when the user picks it.
                                resultList.add(new Address(prediction.getDescription(), null));
                            }
                        }

                        // The prediction buffer has to be released once read; the flag is cleared
                        // afterwards so the next keystroke can query again.
                        predictions.release();
                        fetching = false;
                    } else {
                        resultList = predictedAddresses;
                    }

                    result.values = resultList;
                    result.count = resultList.size();
                    return result;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Zero results, or a value that is not a List, give a fresh empty list, so the
                    // dropdown empties instead of keeping stale entries.
                    if (results.count > 0 && results.values instanceof List) {
                        predictedAddresses = (List<Address>) results.values;
                    } else {
                        predictedAddresses = new ArrayList<>();
                    }
                    // Tells both attached fields to redraw their dropdowns from the new list.
                    notifyDataSetChanged();
                }
            };
        }
    }
}
