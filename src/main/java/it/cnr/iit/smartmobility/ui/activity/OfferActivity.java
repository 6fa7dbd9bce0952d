/*
 * Lets a driver compose and post a ride offer: start and end addresses picked through
 * ChooseAddressActivity, one or more days, a time of day, a seat count and trip preferences, with
 * a driving route computed between the ends and drawn on a map. Address results arrive in
 * onActivityResult, which calls updateDirections. A successful routing stores routeToDestination,
 * slides in a distance and duration recap, and draws markers and the polyline; from then on
 * long-press, drag and tap on the map add, move and remove waypoints that feed the next routing.
 * The save button runs validateUserInputs, then on confirmation saveTrip builds one Trip per
 * picked day and sendAddTripRequest posts them together as JSON. The map is requested 750 ms after
 * onCreate, and the location client is built only once the map is ready, so zooming to the user's
 * position waits on both.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.directions.route.AbstractRouting;
import com.directions.route.Route;
import com.directions.route.Routing;
import com.directions.route.RoutingListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trajectory;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.exceptions.report.OfferFailedException;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.fragment.CalendarPickerFragment;
import it.cnr.iit.smartmobility.ui.fragment.MyRidesFragment;
import it.cnr.iit.smartmobility.ui.fragment.SeatsPickerFragment;
import it.cnr.iit.smartmobility.ui.fragment.TimePickerFragment;
import it.cnr.iit.smartmobility.ui.fragment.TripPreferencesDialogFragment;
import it.cnr.iit.smartmobility.ui.fragment.TripReasonFragment;
import it.cnr.iit.smartmobility.ui.fragment.listener.OnTripPreferencesSelected;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;

/**
 * The activity is its own listener for the location client's connection events, the my-location
 * button and map readiness; these are wired in onMapReady and buildGoogleApiClient, not in
 * onCreate.
 */
public class OfferActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

    /**
     * Used as the log tag and also set as the tag of the add-trips network request.
     */
    private static final String TAG = "OfferActivity";
    /**
     * Zoom used when centering on the user's last location or on a single address marker.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 16;
    /**
     * Pixel padding for every bounds-based camera move, both the broad default region and a
     * computed route's bounds.
     */
    private static final int DEFAULT_MAP_PADDING = 100;

    /**
     * The picker fragments are created once per activity instance and shown again on each tap; the
     * date and time listeners check the fragment tag first so a second copy is not stacked while
     * one is open.
     */
    private final TimePickerFragment timePickerFragment = new TimePickerFragment();
    private final SeatsPickerFragment seatsPickerFragment = new SeatsPickerFragment();
    private final TripPreferencesDialogFragment tripPreferencesDialogFragment = new TripPreferencesDialogFragment();
    private final TripReasonFragment tripReasonFragment = new TripReasonFragment();
    /**
     * Both are read when the instance is constructed, before onCreate runs; user supplies the
     * default starting address and the initial preference values in the constructor, and its
     * userId goes into failure reports.
     */
    private final AccessToken accessToken = AccessToken.currentToken(this);
    private final User user = User.getCurrentUser(this);

    private CoordinatorLayout mCoordinatorLayout;
    private Animation slideUp;
    private Animation slideDown;
    private GoogleApiClient mGoogleApiClient;
    private GoogleMap googleMap;
    private Geocoder geocoder;
    /**
     * Set to true once both ends are known and a routing has been started; askLeaveConfirmation
     * uses it to decide whether leaving can happen without asking.
     */
    private boolean hasDestination;
    private EditText startingPoint;
    private EditText destination;
    private EditText date;
    private EditText time;
    private TextView tripRecap;
    private ImageButton seatsButton;
    private EditText seatsText;
    private Address startingAddress;
    private Address endingAddress;
    private Marker startingPointMarker;
    private Marker destinationMarker;
    private Route routeToDestination;
    /**
     * Days picked in the calendar, one Trip per entry in saveTrip. It starts empty, which
     * validateUserInputs rejects.
     */
    private List<Date> startDateList;
    /**
     * Intermediate markers placed by long-press, sent to routing in list order between the start
     * and end points; the long-press handler caps the list at eight.
     */
    private List<Marker> waypoints;
    /**
     * Only its hour, minute and second matter: saveTrip copies each picked day's year, month and
     * day onto a copy of it.
     */
    private Date startTime;
    private boolean prefSameGender;
    /**
     * Null until setSeatsButton first runs; both null and zero count as missing in
     * validateUserInputs.
     */
    private Integer availableSeats;
    /**
     * These four start from the user's profile values and are all replaced at once when the
     * preferences dialog reports a choice.
     */
    private Integer prefSmoke;
    private Integer prefMusic;
    private Integer prefColleagues;
    private Integer prefNeighbors;

    /**
     * The route polyline currently on the map, kept so the next drawRoute can remove it before
     * adding a new one.
     */
    private Polyline lastPolyline;
    private Bitmap greenMarker;
    private Bitmap redMarker;
    private SupportMapFragment mapFragment;
    private CalendarPickerFragment datePickerFragment;
    private LoadingView loadingView;
    private ImageButton switchFromToButton;

    /**
     * A user whose workplace contains "CNR", in any letter case, starts with the address from
     * Address.getCNRAddress() as the starting point; otherwise the start stays null until chosen.
     * All other defaults are also set here, before onCreate.
     */
    public OfferActivity () {
        startingAddress = user.workplace.toUpperCase().contains("CNR")? Address.getCNRAddress() : null;
        startDateList = new ArrayList<>();
        waypoints = new ArrayList<>();
        prefSameGender = false;
        availableSeats = null;

        prefSmoke = user.smoke;
        prefMusic = user.music;
        prefColleagues = user.colleagues;
        prefNeighbors = user.neighbors;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        // Marker bitmaps are decoded once and reused by each drawMarker call: green for the start,
        // red for the destination.
        greenMarker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_green);
        redMarker = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_red);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
        }
        setTitle(R.string.title_new_trip);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        loadingView = (LoadingView) findViewById(R.id.offer_loading);
        startingPoint = (EditText) findViewById(R.id.offer_starting_point);
        // Only the text of the default starting address is shown here; no marker is drawn for it
        // until a route exists or setStartingPointMarker runs.
        if (startingAddress != null) startingPoint.setText(startingAddress.description);
        destination = (EditText) findViewById(R.id.offer_destination);
        date = (EditText) findViewById(R.id.offer_date);
        time = (EditText) findViewById(R.id.offer_time);
        seatsText = (EditText) findViewById(R.id.offer_available_seats_text);
        seatsButton = (ImageButton) findViewById(R.id.seats_image_button);
        tripRecap = (TextView) findViewById(R.id.offer_trip_recap);
        switchFromToButton = (ImageButton) findViewById(R.id.switch_from_to);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_save_trip);

        // The loading view stays up until onMapReady hides it; routing later shows and hides it
        // again around each computation.
        loadingView.show();

        // Both address fields open ChooseAddressActivity seeded with the field's current text; the
        // boolean argument tells onActivityResult which end the chosen address belongs to, false
        // for the start and true for the destination.
        View.OnClickListener addressListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String inputText = String.valueOf(((EditText) v).getText());

                ChooseAddressActivity.chooseAddress(
                        OfferActivity.this, inputText, false);
            }
        };

        View.OnClickListener destinationListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String inputText = String.valueOf(((EditText) v).getText());

                ChooseAddressActivity.chooseAddress(
                        OfferActivity.this, inputText, true);
            }
        };

        startingPoint.setOnClickListener(addressListener);
        destination.setOnClickListener(destinationListener);

        // A picker still open from before a rotation gets this screen's listener.
        datePickerFragment = (CalendarPickerFragment) getSupportFragmentManager().findFragmentByTag(CalendarPickerFragment.TAG);
        // A fresh picker with the localized title is made only when none was restored by the
        // fragment manager.
        if (datePickerFragment == null) datePickerFragment = CalendarPickerFragment.newInstance(
                getResources().getString(R.string.alert_title_pick_ride_date));
        datePickerFragment.setListener(new CalendarPickerFragment.DateSelectedListener() {
            @Override
            public void onDateSelected(List<Date> dates) {
                // The new list replaces the previous selection. The field shows nothing for zero
                // days, the medium-format date for one day, and for more a count string, e.g.
                // three days fill R.string.text_x_days with "3".
                startDateList = dates;

                if (startDateList.size() == 0) {
                    date.setText(null);
                } else if (startDateList.size() == 1) {
                    DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    date.setText(format.format(startDateList.get(0)));
                } else {
                    date.setText(String.format(
                            getResources().getString(R.string.text_x_days), String.valueOf(startDateList.size())));
                }
            }
        });

        timePickerFragment.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The calendar starts from the current date, which does not matter because
                // saveTrip overwrites year, month and day per picked day; seconds are set to zero
                // so the stored time is on the chosen minute.
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);

                startTime = calendar.getTime();
                time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(startTime));
            }
        });

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current selection is passed in before showing so the calendar reopens with
                // the days already picked.
                if (getSupportFragmentManager().findFragmentByTag(CalendarPickerFragment.TAG) == null) {
                    datePickerFragment.setSelectedDays(startDateList);
                    datePickerFragment.show(getSupportFragmentManager(), CalendarPickerFragment.TAG);
                }
            }
        });

        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSupportFragmentManager().findFragmentByTag(TimePickerFragment.TAG) == null) {
                    // With no time chosen yet the picker opens at Tools.timeRoundedByNextHalf(),
                    // otherwise at the last chosen time.
                    timePickerFragment.setCalendar(startTime == null? Tools.timeRoundedByNextHalf() : startTime);
                    timePickerFragment.show(getSupportFragmentManager(), TimePickerFragment.TAG);
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If validation fails nothing opens, since validateUserInputs has already shown a
                // snackbar naming the first missing input; the trips are posted only from the
                // dialog's positive button.
                if (validateUserInputs()) {
                    // The reason picker is shown together with the confirmation; saveTrip later
                    // reads the stored reason from preferences under
                    // TripReasonFragment.PREF_TRIP_REASON.
                    tripReasonFragment.show(getSupportFragmentManager(), "TripReasonFragment");

                    new AlertDialog.Builder(OfferActivity.this)
                            .setMessage(R.string.alert_message_offer)
                            .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveTrip();
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { /* dismiss */ }
                            })
                            .show();
                }
            }
        });

        seatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seatsPickerFragment.show(getSupportFragmentManager(), "seatsPickerFragment");
            }
        });

        // The initial seat count comes from the saved default, 0 when none is stored; 0 still
        // fails validation until the user picks a count.
        final int defaultSeats = Tools.readPreferences(this).getInt(SeatsPickerFragment.PREF_DEFAULT_SEATS, 0);
        setSeatsButton(defaultSeats);

        seatsPickerFragment.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The rating is cast to int for the icon and for availableSeats, e.g. a rating of
                // 3.0 gives 3; a zero rating clears the text field.
                OfferActivity.this.setSeatsButton((int) rating);
                seatsText.setText((rating > 0) ? String.valueOf(rating) : null);
            }
        });

        switchFromToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFromTo();
            }
        });

        Handler handler = new Handler();
        // The map is requested after a 750 ms delay; onMapReady then hides the loading view, sets
        // up the map and builds the location client.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mapFragment.getMapAsync(OfferActivity.this);
            }
        }, 750);

        hasDestination = false;
        // Uses the device locale and only serves to fill in a missing latLng when a single address
        // marker is drawn.
        geocoder = new Geocoder(this, Locale.getDefault());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The location client, built in onMapReady, holds this screen's callbacks while connected.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onBackPressed () {
        // Back never leaves directly; askLeaveConfirmation decides whether to close, drop a
        // waypoint or ask.
        askLeaveConfirmation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasHandled;
        final int itemID = item.getItemId();
        // The tag check keeps the preferences dialog from opening twice. Its callback, set right
        // after show, overwrites all five preference fields at once with whatever the dialog
        // reports.
        if (itemID == R.id.action_preferences
                && getSupportFragmentManager().findFragmentByTag("TripPreferencesDialogFragment") == null) {
            hasHandled = true;
            tripPreferencesDialogFragment.show(getSupportFragmentManager(), "TripPreferencesDialogFragment");
            tripPreferencesDialogFragment.setOnTripPreferencesSelected(new OnTripPreferencesSelected() {
                @Override
                public void tripPreferencesSelected(Integer smoke, Integer neighbors, Integer music, Integer colleagues, boolean sameGender) {
                    prefSmoke = smoke;
                    prefNeighbors = neighbors;
                    prefMusic = music;
                    prefColleagues = colleagues;
                    prefSameGender = sameGender;
                }
            });
        } else if (itemID == android.R.id.home) {
            // The up button goes through the same leave logic as back.
            hasHandled = true;
            askLeaveConfirmation();
        } else {
            hasHandled = super.onOptionsItemSelected(item);
        }
        return hasHandled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the address chooser's request code is handled here; every other result goes to the
        // superclass. A missing EXTRA_IS_DESTINATION flag counts as a destination.
        if (ChooseAddressActivity.REQUEST_CODE_CHOOSE_ADDRESS == requestCode) {
            // A non-OK result, or one without EXTRA_ADDRESS, leaves both fields and addresses
            // unchanged.
            if (Activity.RESULT_OK == resultCode && data.hasExtra(ChooseAddressActivity.EXTRA_ADDRESS)) {
                Address address = data.getParcelableExtra(ChooseAddressActivity.EXTRA_ADDRESS);

                if (data.getBooleanExtra(ChooseAddressActivity.EXTRA_IS_DESTINATION, true)) {
                    destination.setText(address.description);
                    endingAddress = address;
                    // A lone marker is drawn only while the other end is still unknown; once both
                    // ends are set, the route's own markers replace it in drawRoute.
                    if (startingAddress == null) {
                        setDestinationMarker();
                    }
                } else {
                    startingPoint.setText(address.description);
                    startingAddress = address;
                    if (endingAddress == null) {
                        setStartingPointMarker();
                    }
                }
                // Has no effect until both ends are set; otherwise starts a new routing with the
                // current waypoints.
                updateDirections();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Addresses and field texts are swapped together so each text stays paired with its address,
     * then the route is recomputed; if one end is null the null just moves to the other side and
     * updateDirections does nothing.
     */
    private void switchFromTo() {
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        switchFromToButton.startAnimation(animation);

        final Address supportAddress = startingAddress;
        startingAddress = endingAddress;
        endingAddress = supportAddress;

        // The start field's Editable is held before that field is overwritten so it can become the
        // destination's text.
        final Editable supportEditable = startingPoint.getText();
        startingPoint.setText(destination.getText());
        destination.setText(supportEditable);

        updateDirections();
    }

    private void askLeaveConfirmation () {
        // With no route yet nothing would be lost, so the screen closes at once. Otherwise each
        // call pops one waypoint, the last in the list first, and only with none left does the
        // confirmation dialog appear.
        if (!hasDestination) {
            finish();
        } else if (waypoints.size() > 0) {
            // The marker leaves both the list and the map, and the route is recomputed, so the
            // drawn route matches the remaining waypoints.
            Marker lastMarker = waypoints.remove(waypoints.size() - 1);
            lastMarker.remove();
            updateDirections();
        } else {
            new AlertDialog.Builder(OfferActivity.this)
                    .setTitle(R.string.alert_title_leave_offer)
                    .setMessage(R.string.alert_message_leave_offer)
                    .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.alert_button_nope, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
                    })
                    .create()
                    .show();
        }
    }

    private void handleError (String errorMessage) {
        // Errors appear as a short snackbar anchored on the coordinator layout.
        Snackbar.make(mCoordinatorLayout, errorMessage, Snackbar.LENGTH_SHORT).show();
    }

    private void handleError (int errorResID) {
        handleError(getString(errorResID));
    }

    private void hideRecap () {
        // The animation is built on first use and reused; its end callback sets the recap to GONE
        // so it stops taking layout space.
        if (slideDown == null) {
            slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tripRecap.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
        tripRecap.startAnimation(slideDown);
    }

    /**
     * Builds one Trip per picked day, all sharing the same time of day, route, seats and
     * preferences. For example, two days at 08:30 give two trips, each starting at 08:30 on its
     * own day. This relies on validateUserInputs having passed, which also checks that
     * routeToDestination holds a route (a failed routing clears it).
     */
    private void saveTrip () {
        loadingView.show();
        // One slot per picked day, filled in list order through the index i.
        final Trip[] tripList = new Trip[startDateList.size()];

        final Calendar cal = Calendar.getInstance();
        final Calendar timeCalendar = Calendar.getInstance();

        int i = 0;
        for (Date date : startDateList) {
            final Trip trip = new Trip();

            trip.smoke = prefSmoke;
            trip.colleagues = prefColleagues;
            trip.neighbors = prefNeighbors;
            trip.music = prefMusic;
            trip.driverSameGender = prefSameGender;
            // Both seat counts are set to the chosen number.
            trip.nSeats = availableSeats;
            trip.freeSeats = availableSeats;

            // The reason is read fresh for each trip; it is null when TripReasonFragment has
            // stored nothing.
            SharedPreferences preferences = Tools.readPreferences(this);
            trip.reason = preferences.getString(TripReasonFragment.PREF_TRIP_REASON, null);

            // The picked day contributes only year, month and day; hour, minute and second come
            // from startTime.
            cal.setTime(date);
            timeCalendar.setTime(startTime);
            timeCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

            trip.startTime = new Timestamp(timeCalendar.getTimeInMillis());

            // Arrival time is derived from this trip's start and the route's duration text through
            // Tools.parseETA; trajectory, length and address texts are the same for every trip.
            trip.arrivalTime = Tools.parseETA(trip.startTime, routeToDestination.getDurationText());
            trip.trajectory = new Trajectory(routeToDestination.getPoints());

            trip.length = routeToDestination.getLength();
            trip.startAddress = String.valueOf(startingPoint.getText());
            trip.endAddress = String.valueOf(destination.getText());

            Log.d(TAG, "Adding trip: " + trip);
            tripList[i++] = trip;
        }

        // All trips go out in a single request, so they succeed or fail together.
        sendAddTripRequest(tripList);
    }

    private void sendAddTripRequest (@NonNull final Trip[] trip) {
        // POST to the add-trips URL built from the current token; the body is the Trip array
        // serialized with Trip.getGson(), and the response is parsed as a List of Trip.
        CustomRequest addTripRequest = CustomRequest.Builder
                .post(WebServiceHelper.getAddTripsUrl(accessToken.getToken()))
                .setBody(trip)
                .setGson(Trip.getGson())
                .setReturnType(new TypeToken<List<Trip>>() { }.getType())
                .setErrorListener(new CustomRequest.HttpErrorListener() {
                    @Override
                    public void onError(HttpError error) {
                        Log.d(TAG, "Failed to add trips : " + error);
                        // Failures are reported silently with the user id and the trips attached,
                        // so the user only sees the snackbar.
                        ACRA.getErrorReporter().handleSilentException(
                                new OfferFailedException(error, user.userId, trip));

                        loadingView.hide();

                        // An unauthorized error asks the user to log in; any other failure shows a
                        // generic message. Both snackbars stay until dismissed, and the activity
                        // remains open with its inputs.
                        if (HttpError.UNAUTHORIZED.equals(error)) {
                            Snackbar.make(mCoordinatorLayout, R.string.error_login_required, Snackbar.LENGTH_INDEFINITE).show();
                        } else {
                            Snackbar.make(mCoordinatorLayout, R.string.error_failed_to_post_trip, Snackbar.LENGTH_INDEFINITE).show();
                        }
                    }
                })
                .setListener(new CustomRequest.ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        Log.d(TAG, "Trips inserted: " + response);
                        // Only a list response sets RESULT_OK with ARG_OFFERED_TRIPS; the activity
                        // finishes in either case, so any other response closes it without setting
                        // a result.
                        if (response instanceof ArrayList) {
                            Intent result = new Intent();
                            result.putExtra(MyRidesFragment.ARG_OFFERED_TRIPS, true);
                            setResult(Activity.RESULT_OK, result);
                        }
                        finish();
                    }
                })
                .setJsonContentType()
                .build();
        // The request is tagged with TAG, then queued on the shared Networking instance.
        addTripRequest.setTag(TAG);
        Networking.getInstance(this).addToQueue(addTripRequest);
    }

    private void setSeatsButton (int number) {
        // The image is cleared, then a drawable named ic_seats_<n>_6 is looked up by name, e.g. 3
        // seats loads ic_seats_3_6. getIdentifier returns 0 when no such drawable exists, which
        // leaves the button without an image.
        seatsButton.setImageResource(0);
        int resID = getResources().getIdentifier(
                getPackageName() + ":drawable/ic_seats_" + number + "_6", null, null);
        seatsButton.setImageResource(resID);
        availableSeats = number;
    }

    private void showRecap (@NonNull final Route route) {
        if (slideUp == null) {
            slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    tripRecap.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
        }
        // Length is in metres and shown as kilometres with one decimal in the default locale, e.g.
        // 12345 m gives "12.3 km - " followed by the route's duration text.
        tripRecap.setText(String.format(Locale.getDefault(), "%.1f km - %s", (route.getLength() / 1000f), route.getDurationText()));
        tripRecap.startAnimation(slideUp);
    }

    private boolean validateUserInputs () {
        // Checks run in a fixed order and only the first missing input is reported, so each tap of
        // save names one problem.
        boolean isValid;
        if (startingAddress == null) {
            isValid = false;
            handleError(R.string.error_missing_starting_address);
        } else if (endingAddress == null) {
            isValid = false;
            handleError(R.string.error_missing_ending_address);
        } else if (startDateList.isEmpty()) {
            isValid = false;
            handleError(R.string.error_missing_starting_date);
        } else if (startTime == null) {
            isValid = false;
            handleError(R.string.error_missing_starting_time);
        } else if (availableSeats == null || availableSeats == 0) {
            isValid = false;
            handleError(R.string.error_missing_seats);
        } else if (routeToDestination == null) {
            // No route joins the ends: saveTrip has nothing to post.
            isValid = false;
            handleError(R.string.error_failed_to_post_trip);
        } else isValid = true;

        return isValid;
    }

    private void updateDirections () {
        // Nothing happens until both ends are known; the recap slides away while the new route
        // computes.
        if (startingAddress != null && endingAddress != null) {
            hasDestination = true;

            hideRecap();

            // Points sent to routing: the start, each waypoint in list order, then the end; e.g.
            // two waypoints give four points.
            final List<LatLng> waypointList = new ArrayList<>();
            waypointList.add(startingAddress.latLng);
            // A dragged waypoint is appended again at drag end, so after a drag it moves to the
            // last position in this order.
            for (Marker marker : waypoints) waypointList.add(marker.getPosition());
            waypointList.add(endingAddress.latLng);

            Log.d(TAG, "Computing route with " + waypointList.size() + " waypoints");
            Routing routing = new Routing.Builder()
                    .travelMode(AbstractRouting.TravelMode.DRIVING)
                    .waypoints(waypointList)
                    .withListener(new RoutingListener() {
                        @Override
                        public void onRoutingFailure() {
                            Log.d(TAG, "Routing failure");
                            // No route joins the ends now: the last one must not be saved.
                            routeToDestination = null;
                            loadingView.hide();
                        }

                        @Override
                        public void onRoutingStart() {
                            Log.d(TAG, "Routing start");
                            loadingView.show();
                        }

                        @Override
                        public void onRoutingSuccess(PolylineOptions polylineOptions, Route route) {
                            Log.d(TAG, "Routing success: " + route);
                            // The stored route is what saveTrip uses, so it is set before the
                            // recap and the map are updated.
                            routeToDestination = route;
                            loadingView.hide();
                            showRecap(route);
                            drawRoute();
                        }

                        @Override
                        public void onRoutingCancelled() {
                            Log.d(TAG, "Routing cancelled");
                            // Clearing the route here makes validateUserInputs refuse to save
                            // until a later routing succeeds.
                            routeToDestination = null;
                            loadingView.hide();
                        }
                    })
                    .build();

            routing.execute();
        }
    }

    /**
     * Builds and connects the fused location client with this activity as its callbacks;
     * onConnected then zooms to the last known location, and onConnectionFailed falls back to the
     * default region.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.d(TAG, "Building Google Api Client");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    private void getLastKnownLocation () {
        // The last location can be null, e.g. when none has been recorded; then, as when the map
        // is not set, the camera is left where it is.
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (googleMap != null && location != null) {
            Log.d(TAG, "Zooming on current location");
            LatLng locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(locationLatLng, DEFAULT_ZOOM_LEVEL);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "Google Play Service connected");
        getLastKnownLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Google Play Service connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(TAG, "Google Play Service connection failed. " + connectionResult);
        // Without a connection the camera moves to the broad default region, the same bounds used
        // when the map first loads.
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    Tools.broadTuscanyBounds, DEFAULT_MAP_PADDING));
        }
    }

    /**
     * Adds a marker with the given icon and title; when animateCamera is true the camera also
     * flies to it at the default zoom.
     */
    private Marker drawMarker (LatLng target, String title, Bitmap icon, boolean animateCamera) {
        MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .position(target)
                .title(title);
        Marker marker = googleMap.addMarker(markerOptions);

        if (animateCamera) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, DEFAULT_ZOOM_LEVEL));
        }

        return marker;
    }

    private void drawRoute (){
        if (googleMap != null && routeToDestination != null) {

            if (lastPolyline != null) {
                lastPolyline.remove();
                startingPointMarker.remove();
                destinationMarker.remove();
            }

            // The start and end markers are placed at the route's first and last points rather
            // than at the addresses' coordinates, and are titled with the current field texts.
            if (startingPointMarker != null)
                startingPointMarker.remove();
            startingPointMarker = drawMarker(
                    routeToDestination.getPoints().get(0),
                    String.valueOf(startingPoint.getText()), greenMarker, false);

            if (destinationMarker != null)
                destinationMarker.remove();
            destinationMarker = drawMarker(
                    routeToDestination.getPoints().get(routeToDestination.getPoints().size() - 1),
                    String.valueOf(destination.getText()), redMarker, false);

            // Styling comes from Tools.getCarRoutePolylineOptions; the route's points are appended
            // to those options before the polyline is added.
            PolylineOptions polylineOptions = Tools.getCarRoutePolylineOptions(this);
            polylineOptions.addAll(routeToDestination.getPoints());

            lastPolyline = googleMap.addPolyline(polylineOptions);

            // The camera fits the whole route's bounds with the default padding.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                    routeToDestination.getLatLgnBounds(), DEFAULT_MAP_PADDING);
            googleMap.animateCamera(cu);

            // Waypoint editing becomes available only after a route is drawn; each draw registers
            // the map listeners again, replacing the previous ones.
            addWaypointListeners();
        }
    }

    private void setDestinationMarker () {
        // An address without coordinates is geocoded from its description and the result stored on
        // the address, so a later routing uses the same point.
        if (endingAddress.latLng == null) {
            endingAddress.latLng = Tools.geocodeAddress(geocoder, endingAddress.description);
        }

        destinationMarker = drawMarker(endingAddress.latLng,
                String.valueOf(endingAddress.description),
                redMarker, true);
    }

    private void setStartingPointMarker () {
        // Same geocoding step as the destination, so the start also keeps its coordinates for
        // routing.
        if (startingAddress.latLng == null) {
            startingAddress.latLng = Tools.geocodeAddress(geocoder, startingAddress.description);
        }

        startingPointMarker = drawMarker(startingAddress.latLng,
                String.valueOf(startingAddress.description), greenMarker, true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "Map ready");
        loadingView.hide();

        // Turns on the my-location layer and sends its button presses to onMyLocationButtonClick.
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMyLocationButtonClickListener(this);

        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(Tools.broadTuscanyBounds, DEFAULT_MAP_PADDING));
        // The map is stored before the client is built so the connection callbacks find it when
        // they fire.
        this.googleMap = googleMap;
        buildGoogleApiClient();
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Log.d(TAG, "Location button clicked");
        getLastKnownLocation();
        // Returning false lets the map also run its default behavior for the button after the zoom
        // attempt.
        return false;
    }

    private void addWaypointListeners () {
        Log.d(TAG, "addWaypointListeners ");
        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Each long-press adds a draggable waypoint while fewer than eight exist, then
                // reroutes; at eight, further presses only show a snackbar.
                if (waypoints.size() < 8) {
                    Log.d(TAG, "Adding marker in position " + latLng);
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_24dp))
                            .draggable(true));
                    waypoints.add(marker);
                    updateDirections();
                } else {
                    Snackbar.make(mCoordinatorLayout, R.string.error_waypoint_limit_reached, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                Log.d(TAG, "Marker " + marker.getTitle() + " started dragging from " + marker.getPosition());
                // The marker leaves the list during the drag and is appended again at drag end
                // before rerouting; the start and end markers are not made draggable, so only
                // waypoints pass through here.
                waypoints.remove(marker);
            }

            @Override
            public void onMarkerDrag(Marker marker) { }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                Log.d(TAG, "Marker " + marker.getTitle() + " dragged to " + marker.getPosition());
                waypoints.add(marker);
                updateDirections();
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // Start and end markers keep the map's default click behavior by returning false;
                // a waypoint tap asks before removing it from the list and the map, and returns
                // true to consume the click.
                if (!marker.equals(startingPointMarker) && !marker.equals(destinationMarker)) {
                    new AlertDialog.Builder(OfferActivity.this)
                            .setTitle(R.string.alert_title_remove_waypoint)
                            .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    waypoints.remove(marker);
                                    marker.remove();
                                    updateDirections();
                                }
                            })
                            .setNegativeButton(R.string.alert_button_nope, null)
                            .create()
                            .show();
                    return true;
                }
                return false;
            }
        });
    }
}
