/*
 * Collects the personal-information step of registration: photo, gender, names, birth date,
 * mobile, home address and workplace. onCreateView inflates the layout, caches the views and wires
 * their listeners, and prefills fields from the hosting activity's user when that user has a
 * social token. Address and workplace suggestions come from a Places adapter that is attached only
 * once the activity reports a Google Play connection; picking a suggestion stores an Address with
 * geocoded coordinates. The activity validates the page with checkForm, copies its values into a
 * User with fillNewData, and hands crop results to imageCropped.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.RegisterFragment;
import it.cnr.iit.smartmobility.ui.activity.RegisterSlidePagerActivity;
import it.cnr.iit.smartmobility.ui.adapter.PlacesAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RegisterFragmentInfo extends RegisterFragment {

    private static final String TAG = "RegisterFragmentInfo";
    /**
     * A single picker instance is reused for every click; its date listener is set once in
     * setUpViews.
     */
    private final DatePickerFragment datePickerFragment = new DatePickerFragment();
    private RegisterSlidePagerActivity activity;
    private ImageView userImageIV;
    private Spinner genderSpinner;
    private EditText firstNameET;
    private EditText lastNameET;
    private EditText birthDateET;
    private EditText mobileET;
    private AutoCompleteTextView addressET;
    private AutoCompleteTextView workplaceET;

    // Adapter for autocompletion by Google Places API.
    private PlacesAdapter mPlacesAdapter;

    private Geocoder geocoder;
    /**
     * Holds the scaled bitmap from the last crop. It stays null until a crop loads, and it goes
     * back to null if loading fails.
     */
    public Bitmap selectedImage = null;
    /**
     * Set by the date picker or by prefill; checkForm treats null as a missing birth date.
     */
    private Date selectedDate = null;
    /**
     * Set only when a suggestion is picked from the dropdown, so typed text alone does not satisfy
     * checkForm.
     */
    public Address selectedAddress;
    public Address selectedWorkplace;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.register_info_fragment, container, false);

        // The cast requires the fragment to be hosted by RegisterSlidePagerActivity, whose user,
        // error handler and API client are used throughout.
        activity = (RegisterSlidePagerActivity) getActivity();

        // Find views
        userImageIV = (ImageView) rootView.findViewById(R.id.register_user_image);
        genderSpinner = (Spinner) rootView.findViewById(R.id.user_profile_gender);
        firstNameET = (EditText) rootView.findViewById(R.id.user_profile_first_name);
        lastNameET = (EditText) rootView.findViewById(R.id.user_profile_last_name);
        birthDateET = (EditText) rootView.findViewById(R.id.user_profile_birth_date);
        mobileET = (EditText) rootView.findViewById(R.id.user_profile_mobile);
        addressET = (AutoCompleteTextView) rootView.findViewById(R.id.user_profile_address);
        workplaceET = (AutoCompleteTextView) rootView.findViewById(R.id.user_profile_institute);

        // Used when a suggestion is picked, to turn its description into coordinates in the device
        // locale.
        geocoder = new Geocoder(activity, Locale.getDefault());

        // Must run after the views are found above, since it attaches listeners to them.
        setUpViews();

        return rootView;
    }

    private void setUpViews() {
        userImageIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is started on the activity, so the image result is delivered to the
                // activity rather than to this fragment.
                Crop.pickImage(activity);
            }
        });

        //set spinner adapter
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(activity,
                R.layout.support_simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.user_gender));

        genderSpinner.setAdapter(spinnerAdapter);
        // The spinner position doubles as the stored gender value. Position 1 shows the female
        // placeholder and any other position shows the male one.
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                userImageIV.setImageResource((i == 1) ? R.drawable.user_female : R.drawable.user_male);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        //set birth date picker
        datePickerFragment.setDateSetListener(new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Starting from now keeps the current time of day. Only year, month (zero-based,
                // as the picker supplies it) and day are replaced.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);

                selectedDate = calendar.getTime();
                birthDateET.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(selectedDate));
            }
        });

        //a click on the birth date field opens the date picker
        birthDateET.setFocusable(false);
        // Because the field is not focusable, taps never raise the keyboard and land on this
        // listener instead.
        birthDateET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerFragment.show(getFragmentManager(), DatePickerFragment.TAG);
            }
        });

        //address AutoCompleteTextView is disabled until successful connection with Google Play Services.
        addressET.setEnabled(false);

        // Fill UI fields if necessary.
        if(activity.user != null && activity.user.socialToken != null)
            fillUI();
    }

    /**
     * Prefills only the fields the social profile provides, leaving the rest for the user to
     * enter.
     */
    private void fillUI() {
        // A profile photo URL replaces the picker: Picasso loads the image, and the click listener
        // is removed so the photo cannot be changed.
        if(activity.user.imageUrl != null) {
            Picasso.with(activity).load(activity.user.imageUrl).into(userImageIV);
            userImageIV.setClickable(false);
            userImageIV.setOnClickListener(null);
        }

        if(activity.user.firstname != null)
            firstNameET.setText(activity.user.firstname);

        if(activity.user.lastname != null)
            lastNameET.setText(activity.user.lastname);

        // The stored gender is used directly as the spinner position, matching how fillNewData
        // saves it.
        if(activity.user.gender != null)
            genderSpinner.setSelection(activity.user.gender);

        if(activity.user.dob != null) {
            birthDateET.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(activity.user.dob));
            // selectedDate is also set so that checkForm accepts the prefilled date without the
            // picker being opened.
            selectedDate = activity.user.dob;
        }

        if(activity.user.workplace != null) {
            workplaceET.setText(activity.user.workplace);
            // Seeds selectedWorkplace from the stored text, with null as the second argument, so
            // checkForm passes even if no suggestion is picked; no geocoding happens here.
            selectedWorkplace = new Address(activity.user.workplace, null);
        }
    }

    /**
     * Checks the fields in order and stops at the first failure, reporting it through the activity
     * and returning false; it returns true only when all five checks pass. Gender and mobile are
     * not checked. For example, with both names filled but no birth date, only the
     * missing-birth-date error appears, even if the address is empty too.
     */
    @Override
    public boolean checkForm() {
        // check first name
        if(firstNameET.getText().toString().length() == 0) {
            activity.handleError(R.string.error_missing_first_name);

            // check last name
        } else if(lastNameET.getText().toString().length() == 0) {
            activity.handleError(R.string.error_missing_last_name);

            // check birth date
        } else if(selectedDate == null) {
            activity.handleError(R.string.error_missing_dob);

            // check home address
        } else if(addressET.getText().toString().length() == 0 || selectedAddress == null) {
            activity.handleError(R.string.error_missing_home_address);

            // check workplace
        } else if(workplaceET.getText().toString().length() == 0 || selectedWorkplace == null) {
            activity.handleError(R.string.error_missing_workplace);

        } else
            return true;

        return false;
    }

    /**
     * Copies the form into user without validating, so call checkForm first. An empty mobile
     * becomes null, and address and workplace take the picked suggestion's description rather than
     * the typed text.
     */
    @Override
    public void fillNewData(User user) {
        user.firstname = firstNameET.getText().toString();
        user.lastname = lastNameET.getText().toString();
        user.dob = selectedDate;
        user.gender = genderSpinner.getSelectedItemPosition();
        user.phone = (mobileET.getText().length() > 0) ? mobileET.getText().toString() : null;
        user.address = (selectedAddress != null) ? selectedAddress.description : null;
        user.workplace = (selectedWorkplace != null) ? selectedWorkplace.description : null;
    }

    /**
     * Decodes the image at uri and scales it, keeping its aspect ratio, to fit a 250 dp square; if
     * the stream cannot be opened it reports an error and returns null. Example: at density 2 the
     * box is 500 px, and a 1000x500 image gives xScale 0.5 and yScale 1.0, so scale is 0.5 and the
     * result is 500x250.
     */
    private Bitmap createUserImage(Uri uri) {
        Bitmap bitmap = null;

        // try-with-resources closes the input stream whether decoding succeeds or not.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            Bitmap original = BitmapFactory.decodeStream(in);
            int width = original.getWidth(), height = original.getHeight();
            int bounding = dpToPx(250);
            Log.i("Test", "original width = " + Integer.toString(width));
            Log.i("Test", "original height = " + Integer.toString(height));
            Log.i("Test", "bounding = " + Integer.toString(bounding));

            // Determine how much to scale: the smaller factor keeps the image inside
            // the bounding box while one of its sides touches it.
            float scale, xScale = ((float) bounding) / width;
            float yScale = ((float) bounding) / height;
            if(xScale <= yScale) scale = xScale;
            else scale = yScale;

            Log.i("Test", "xScale = " + Float.toString(xScale));
            Log.i("Test", "yScale = " + Float.toString(yScale));
            Log.i("Test", "scale = " + Float.toString(scale));

            // Create a matrix for the scaling and add the scaling data
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // Create the scaled bitmap
            bitmap = Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
            int scaled_width = bitmap.getWidth(), scaled_height = bitmap.getHeight();
            Log.i("Test", "scaled width = " + Integer.toString(scaled_width));
            Log.i("Test", "scaled height = " + Integer.toString(scaled_height));

        } catch (IOException e) {
            // On failure bitmap stays null, and the caller stores and displays that null as it is.
            Log.e(TAG, "Failed to open image stream: " + e.getMessage());
            activity.handleError(R.string.error_failed_to_load_image);
        }

        return bitmap;
    }

    /**
     * Converts dp to physical pixels, rounded to the nearest pixel; for example, 250 dp at density
     * 1.5 gives 375.
     */
    private int dpToPx(int dp) {
        float density = activity.getApplicationContext().getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Reads the crop output URI from the result intent, builds the scaled bitmap and shows it. A
     * failed load sets selectedImage to null and clears the view.
     */
    public void imageCropped(Intent result) {
        Uri uri = Crop.getOutput(result);
        selectedImage = createUserImage(uri);
        userImageIV.setImageBitmap(selectedImage);
    }

    /**
     * Enables both location fields and attaches one shared Places adapter built on the activity's
     * API client. Picking an item stores it and fills in its coordinates; text typed without
     * picking leaves the earlier selection unchanged.
     */
    public void onGooglePlayConnected() {
        addressET.setEnabled(true);
        workplaceET.setEnabled(true);

        // Set up the adapter that retrieves suggestions from the Places API.
        mPlacesAdapter = new PlacesAdapter(activity, activity.mGoogleApiClient);
        addressET.setAdapter(mPlacesAdapter);
        addressET.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address item = mPlacesAdapter.getItem(position);
                if (item != null) {
                    selectedAddress = item;
                    // The suggestion's coordinates come from geocoding its description through
                    // Tools.geocodeAddress.
                    selectedAddress.latLng = Tools.geocodeAddress(geocoder, selectedAddress.description);
                }
            }
        });

        workplaceET.setAdapter(mPlacesAdapter);
        workplaceET.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address item = mPlacesAdapter.getItem(position);
                if (item != null) {
                    selectedWorkplace = item;
                    selectedWorkplace.latLng = Tools.geocodeAddress(geocoder, selectedWorkplace.description);
                }
            }
        });
    }

    /**
     * Only disables the fields; the adapters and any selections already made are kept for when the
     * connection returns.
     */
    public void onGooglePlaySuspended() {
        addressET.setEnabled(false);
        workplaceET.setEnabled(false);
    }


    class LoadUserImageTask extends AsyncTask<String, Void, Void> {

        private LoadUserImageTask() {
        }

        @Override
        protected Void doInBackground(String... params) {
            return null;
        }
    }
}
