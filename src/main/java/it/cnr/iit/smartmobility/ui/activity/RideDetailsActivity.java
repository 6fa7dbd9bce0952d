/*
 * Shows one carpool ride (its route on a map, addresses, times and driver) and lets the current
 * user join it as a passenger. The trip and the context it came from (a reminder, a search query
 * or a cluster) arrive in the launching intent and are parsed in onCreate. onCreate also computes
 * the startTooClose/destTooClose flags and fills the text views. When the map is ready, the car
 * route and markers are drawn, up to two walking routes are requested one after the other, and the
 * camera is fitted to the markers. Joining goes through a feedback check, then a confirmation
 * dialog, then a PUT request; on success reminders are scheduled and the trip is returned as the
 * activity result.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.exceptions.report.AddPassengerFailedException;
import it.cnr.iit.smartmobility.notifications.FeedbackReminder;
import it.cnr.iit.smartmobility.notifications.TripReminder;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.FeedbackManager;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.view.FiveStarsView;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.joda.time.DateTime;
import org.joda.time.Years;

/**
 * Implements the Play Services connection callbacks for the location client built in onCreate, and
 * OnMapReadyCallback to receive the map from the attached SupportMapFragment.
 */
public class RideDetailsActivity
        extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {
    public static final String TAG = "RideDetailsActivity";

    /**
     * Key used both to receive the trip as a Parcelable and to return it in the RESULT_OK data
     * after a successful join.
     */
    public static final String EXTRA_TRIP = "extra_trip";
    public static final String EXTRA_QUERY_ID = "extra_query_id";
    /**
     * Reminder-related extras, filled only by showTripForReminderIntent; without them both
     * requested addresses stay null and no walking legs are shown.
     */
    public static final String EXTRA_REMINDER_ID = "extra_reminder_id";
    public static final String EXTRA_USER_REQUESTED_START_ADDRESS = "extra_user_requested_start_address";
    public static final String EXTRA_USER_REQUESTED_END_ADDRESS = "extra_user_requested_end_address";
    public static final String EXTRA_USER_REQUESTED_START_ADDRESS_STRING = "extra_user_requested_start_address_string";
    public static final String EXTRA_USER_REQUESTED_END_ADDRESS_STRING = "extra_user_requested_end_address_string";
    public static final String EXTRA_ACCEPT = "extra_accept_trip";
    /**
     * Free-text addresses passed by showTripFromCluster; they are geocoded only at join time, in
     * sendAddPassengerRequest.
     */
    public static final String EXTRA_CLUSTER_FROM = "extra_cluster_from";
    public static final String EXTRA_CLUSTER_TO = "extra_cluster_to";

    /**
     * On leaving, the result is RESULT_OK with EXTRA_TRIP after a successful join, or
     * RESULT_CANCELED on back or up navigation.
     */
    public static final int REQUEST_CODE_JOIN_RIDE = 1100;

    public static final String ACTION_DETAILS_FROM_REMINDER = "it.cnr.iit.smartmobility.TRIP_DETAILS_FROM_REMINDER_ACTION";
    public static final String ACTION_DETAILS_FROM_CLUSTER = "it.cnr.iit.smartmobility.TRIP_DETAILS_FROM_CLUSTER_ACTION";

    /**
     * Zoom applied when an address row is tapped; zoomOnRoute uses bounds instead, and its
     * fallback uses a fixed zoom of 14.
     */
    private static final int DEFAULT_ZOOM_LEVEL = 16;

    private Trip trip;
    /**
     * -1 means "not provided". A boxed Integer is used, so sendAddPassengerRequest checks for null
     * before comparing against -1.
     */
    private Integer queryId = -1;
    private Integer reminderId = -1;
    private GeoPoint userRequestedStartAddress;
    private GeoPoint userRequestedEndAddress;
    private String userRequestedStartAddressString;
    private String userRequestedEndAddressString;
    private CoordinatorLayout mCoordinatorLayout;
    private NestedScrollView mScrollView;
    private FloatingActionButton floatingActionButton;
    private LoadingView loadingView;
    private TextView intersectionEndTV;
    /**
     * True when no walking leg is needed at that end of the ride: the requested address is missing
     * or near the trajectory end. The same flag decides which row is hidden, whether walking
     * markers and routes are drawn, and which point and time are sent when joining.
     */
    private boolean startTooClose = false;
    private boolean destTooClose = false;
    private GoogleMap googleMap;
    private TextView startTV, destTV, startTimeTV, destTimeTV, intersectionStartDistanceTV, intersectionStartTV, intersectionEndDistanceTV;
    /**
     * Every marker added to the map. zoomOnRoute builds its camera bounds from this list;
     * drawCarRoute always adds at least the start and destination markers first.
     */
    private List<Marker> markers = new ArrayList<>();
    private View driverWrapper;
    /**
     * Toggled by fabClicked; true while the toolbar is collapsed and the driver details are in
     * view.
     */
    private boolean driverShowed = false;
    private View intersectionStartWrapper, intersectionEndWrapper;
    private User user;
    private AccessToken accessToken;
    /**
     * Set only for ACTION_DETAILS_FROM_CLUSTER intents; it selects the cluster URL in
     * sendAddPassengerRequest.
     */
    private boolean fromCluster = false;
    private String clusterFrom = null;
    private String clusterTo = null;

    /**
     * Builds a reminder-flavoured launch intent. A null trip makes onCreate finish with an error
     * toast. A null reminder leaves reminderId at -1, which also makes onCreate finish.
     * accept=true opens the join flow right after the views are populated.
     */
    public static Intent showTripForReminderIntent(Context from, Trip trip, Reminder reminder, boolean accept) {
        Intent intent = new Intent(from, RideDetailsActivity.class);
        intent.setAction(ACTION_DETAILS_FROM_REMINDER);
        if (trip != null) {
            intent.putExtra(EXTRA_TRIP, trip);
        }
        if (reminder != null) {
            intent.putExtra(EXTRA_REMINDER_ID, reminder.reminderId);
            intent.putExtra(EXTRA_USER_REQUESTED_START_ADDRESS, reminder.startPoint);
            intent.putExtra(EXTRA_USER_REQUESTED_END_ADDRESS, reminder.destPoint);
            intent.putExtra(EXTRA_USER_REQUESTED_START_ADDRESS_STRING, reminder.startAddress);
            intent.putExtra(EXTRA_USER_REQUESTED_END_ADDRESS_STRING, reminder.destAddress);
        }
        intent.putExtra(EXTRA_ACCEPT, accept);
        return intent;
    }

    /**
     * Cluster launch intent. It carries no requested start/end points, so both too-close flags
     * come out true, no walking routes are requested, and onMapReady zooms immediately.
     */
    public static Intent showTripFromCluster(Context from, Trip trip, final String start, final String end) {
        Intent intent = new Intent(from, RideDetailsActivity.class);
        intent.setAction(ACTION_DETAILS_FROM_CLUSTER);
        if (trip != null) {
            intent.putExtra(EXTRA_TRIP, trip);
        }
        intent.putExtra(EXTRA_CLUSTER_FROM, start);
        intent.putExtra(EXTRA_CLUSTER_TO, end);
        return intent;
    }

    /**
     * Parses the intent and fills the screen. The order matters: the intersection points are
     * defaulted, then the too-close flags are computed, then populateRideInfoView reads those
     * flags. Map drawing is deferred to onMapReady. A missing trip or a missing origin id finishes
     * the activity after a toast.
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ride_details);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Build Google API client, see onConnected(Bundle)
        buildGoogleApiClient();

        // Initialised before populateDriverInfo, which uses Joda Years/DateTime to compute the
        // driver's age.
        JodaTimeAndroid.init(this);

        // user.userId goes into the silent crash report when adding the passenger fails;
        // accessToken signs every add-passenger URL.
        user = User.getCurrentUser(this);
        accessToken = AccessToken.currentToken(this);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        mScrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);
        loadingView = (LoadingView) findViewById(R.id.ride_details_loading_view);
        intersectionStartDistanceTV = (TextView) findViewById(R.id.ride_details_intersection_start_distance);
        intersectionStartTV = (TextView) findViewById(R.id.intersection_start_tv);
        intersectionStartWrapper = findViewById(R.id.ride_details_intersection_start_wrapper);
        startTimeTV = (TextView) findViewById(R.id.ride_details_start_time);
        startTV = (TextView) findViewById(R.id.start_tv);
        intersectionEndDistanceTV = (TextView) findViewById(R.id.ride_details_intersection_end_distance);
        intersectionEndTV = (TextView) findViewById(R.id.intersection_end_tv);
        intersectionEndWrapper = findViewById(R.id.ride_details_intersection_end_wrapper);
        destTimeTV = (TextView) findViewById(R.id.ride_details_end_time);
        destTV = (TextView) findViewById(R.id.dest_tv);
        driverWrapper = findViewById(R.id.driver_info_container);
        floatingActionButton = (FloatingActionButton) findViewById(R.id.control_fab);

        // use scroll view's touch events
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            // DOWN, UP and MOVE events are forwarded to the scroll view so dragging over an
            // address row still scrolls the page. Only MOVE is consumed: returning false for
            // DOWN/UP lets the TextView still receive the click that zooms the map.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_MOVE == event.getAction()) {
                    mScrollView.onTouchEvent(event);
                    consumed = MotionEvent.ACTION_MOVE == event.getAction();
                }
                return consumed;
            }
        };
        startTV.setOnTouchListener(touchListener);
        intersectionStartTV.setOnTouchListener(touchListener);
        intersectionEndTV.setOnTouchListener(touchListener);
        destTV.setOnTouchListener(touchListener);

        // Below Lollipop the scroll view's margins are cleared and the FAB's right margin is
        // halved (e.g. 32px becomes 16px), with its other margins set to 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CoordinatorLayout.LayoutParams scrollViewLayoutParams = (CoordinatorLayout.LayoutParams) findViewById(R.id.nested_scroll_view).getLayoutParams();
            scrollViewLayoutParams.setMargins(0, 0, 0, 0);
            CoordinatorLayout.LayoutParams fabLayoutParams = (CoordinatorLayout.LayoutParams) floatingActionButton.getLayoutParams();
            fabLayoutParams.setMargins(0, 0, fabLayoutParams.rightMargin / 2, 0);
        }

        final Intent intent;
        // The action chooses the origin id. Reminder intents read EXTRA_REMINDER_ID, cluster
        // intents set fromCluster, and any other action reads EXTRA_QUERY_ID. Only one of these
        // three is read per intent.
        if (getIntent().hasExtra(EXTRA_TRIP)) {
            intent = getIntent();
            trip = intent.getParcelableExtra(EXTRA_TRIP);
            boolean acceptRide = intent.getBooleanExtra(EXTRA_ACCEPT, false);
            if (ACTION_DETAILS_FROM_REMINDER.equals(intent.getAction())) {
                reminderId = intent.getIntExtra(EXTRA_REMINDER_ID, -1);
            } else if (ACTION_DETAILS_FROM_CLUSTER.equals(intent.getAction())) {
                fromCluster = true;
                clusterFrom = intent.getStringExtra(EXTRA_CLUSTER_FROM);
                clusterTo = intent.getStringExtra(EXTRA_CLUSTER_TO);
            } else {
                queryId = intent.getIntExtra(EXTRA_QUERY_ID, -1);
            }
            // Neither a reminder nor a query id was found and the intent is not from a cluster, so
            // there is no way to build the add-passenger URL; the activity closes.
            if (-1 == reminderId && -1 == queryId && !fromCluster) {
                Log.e(TAG, "Missing query/reminder ID in received intent!");
                Toast.makeText(this, R.string.error_whoops, Toast.LENGTH_LONG).show();
                finish();
            } else {
                userRequestedStartAddress = intent.getParcelableExtra(EXTRA_USER_REQUESTED_START_ADDRESS);
                userRequestedEndAddress = intent.getParcelableExtra(EXTRA_USER_REQUESTED_END_ADDRESS);
                userRequestedStartAddressString = intent.getStringExtra(EXTRA_USER_REQUESTED_START_ADDRESS_STRING);
                userRequestedEndAddressString = intent.getStringExtra(EXTRA_USER_REQUESTED_END_ADDRESS_STRING);
                // Must run before drawCarRoute and getWalkDirections, which read
                // intersectionStartPoint/intersectionDestPoint without null checks.
                fixTripIntersectionPoint(trip);
                // mark points as "too close" if selected item is missing or they are near(ish)
                // used to draw/hide ui elements related to walking
                startTooClose = null == userRequestedStartAddress || trip.trajectory.getStartingPoint().isNearTo(userRequestedStartAddress);
                destTooClose = null == userRequestedEndAddress || trip.trajectory.getDestination().isNearTo(userRequestedEndAddress);

                // Both flags are set by this point, so populateRideInfoView can hide the walking
                // rows correctly.
                populateRideInfoView(trip);
                populateDriverInfo();
                // With EXTRA_ACCEPT the join flow (feedback check, then confirmation dialog)
                // starts at once, without waiting for a FAB or button tap.
                if (acceptRide) {
                    acceptRideClicked(null);
                }
                Tools.initMapIn(this, R.id.ride_details_map);
            }
        } else {
            Log.e(TAG, "Can't find a trip object in intent!");
            Toast.makeText(this, R.string.error_whoops, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * When the user returns from LeaveFeedbackActivity with RESULT_OK, the join flow restarts. The
     * unrated-trips count is fetched again, so the confirmation dialog appears only once nothing
     * is left to rate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from LeaveFeedbackActivity
        if (LeaveFeedbackActivity.REQUEST_CODE_LEAVE_FEEDBACK == requestCode) {
            Log.d(TAG, "Back from leave feedback activity");
            if (RESULT_OK == resultCode) {
                acceptRideClicked(null);
            }
        }
    }

    /**
     * Up navigation behaves like back: the activity finishes with RESULT_CANCELED instead of
     * navigating to a parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Always reports RESULT_CANCELED; only the add-passenger success path sets RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Any SupportMapFragment that attaches is asked for its map asynchronously, which ends in
     * onMapReady where all map drawing happens.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Log.d(TAG, "Fragment attached: " + fragment.getClass().getSimpleName());
        if (fragment instanceof SupportMapFragment) {
            ((SupportMapFragment) fragment).getMapAsync(this);
        }
    }

    /**
     * Join entry point, also called with a null source from onCreate and onActivityResult. It
     * first asks the server how many past trips the user still has to rate. A non-zero count sends
     * the user to rate them, zero shows the confirmation dialog, and an HTTP error shows a
     * snackbar.
     */
    public void acceptRideClicked(View source) {
        loadingView.show(true);
        FeedbackManager.checkFeedbackToLeave(this, new CustomRequest.HttpErrorListener() {
            @Override
            public void onError(HttpError error) {
                Log.e(TAG, "Failed to fetch user unrated trips: " + error);
                loadingView.hide();
                Snackbar.make(mCoordinatorLayout, R.string.error_accepting_trip, Snackbar.LENGTH_SHORT).show();
            }
        }, new FeedbackManager.UnratedTripsCallback() {
            @Override
            public void onFeedbackToLeave(int count) {
                loadingView.hide();
                Log.d(TAG, "Feedback to leave: " + count);
                // Example: a count of 2 shows the rate-trips dialog and never reaches
                // sendAddPassengerRequest until feedback is left and this flow runs again.
                if (0 == count) {
                    // good to go!
                    AlertDialog alertDialog = new AlertDialog.Builder(RideDetailsActivity.this)
                            .setTitle(R.string.alert_title_add_to_ride)
                            .setMessage(R.string.alert_message_add_to_ride)
                            .setNegativeButton(R.string.alert_button_nope, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request is fired before the dialog closes; its progress
                                    // is shown through loadingView.
                                    sendAddPassengerRequest();
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    alertDialog.show();
                } else {
                    // show dialog asking user to leave feedback
                    AlertDialog alertDialog = new AlertDialog.Builder(RideDetailsActivity.this)
                            .setTitle(R.string.alert_title_rate_trips)
                            .setMessage(R.string.alert_message_rate_trips)
                            .setPositiveButton(R.string.alert_button_leave_feedback, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Launched for a result so that onActivityResult can restart
                                    // the join flow after the feedback is saved.
                                    startActivityForResult(new Intent(RideDetailsActivity.this, LeaveFeedbackActivity.class), LeaveFeedbackActivity.REQUEST_CODE_LEAVE_FEEDBACK);
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            }
        });

    }

    /**
     * Flips driverShowed first, then acts on the new value. Becoming shown collapses the app bar
     * and sets a down arrow; becoming hidden expands it and sets an up arrow.
     */
    public void fabClicked(View source) {
        driverShowed = !driverShowed;
        if (!driverShowed) {
            expandToolbar();
            floatingActionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_up_white_24dp));
        } else {
            collapseToolbar();
            floatingActionButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_white_24dp));
        }
    }

    /**
     * The three connection callbacks only log; nothing else in this screen waits on the
     * connection.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Google Play Service connected");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Google Play Service connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Google Play Service connection failed. " + connectionResult);
    }

    /**
     * googleMap is assigned first because every method called below draws on it or zooms it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "Map ready");
        this.googleMap = googleMap;
        setAddressesClickListeners();
        drawCarRoute();
        getWalkDirections();
        // When either walking route is needed, zooming is left to the last routing callback
        // (success or failure), after all markers exist. Only when neither route is requested
        // does the zoom happen here.
        if (startTooClose && destTooClose) {
            zoomOnRoute();
        }
    }

    /**
     * Connects a Play Services client with the location API, registering this activity for the
     * connection result callbacks.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.d(TAG, "Building Google Api Client");
        new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
                .connect();
    }

    /**
     * Sends the app bar's behaviour a synthetic fling of velocity 10000 marked as consumed, which
     * animates the bar to its collapsed position. Nothing happens if the layout assigns no
     * behaviour.
     */
    public void collapseToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
        if (behavior != null) {
            behavior.onNestedFling(mCoordinatorLayout, appBarLayout, null, 0, 10000, true);
        }
    }

    /**
     * Draws the trajectory as a polyline and adds markers in a fixed order: trip start (green),
     * trip end (red), then for each end with a walking leg a tinted walking icon at the requested
     * address, plus a plain pin at the intersection point when that point is not near the address.
     * The list can hold 2 to 6 markers.
     */
    private void drawCarRoute() {
        PolylineOptions carRouteOptions = Tools.getCarRoutePolylineOptions(this);
        for (GeoPoint geoPoint : trip.trajectory.points) {
            carRouteOptions.add(new LatLng(geoPoint.latitude, geoPoint.longitude));
        }
        googleMap.addPolyline(carRouteOptions);
        // The drawable is drawn into a blank mutable bitmap of the same size through a SRC_ATOP
        // colour filter, so only its visible pixels take the tint colour.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_location_on_black_24dp);
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        markers.add(googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap))
                .position(trip.trajectory.getStartingPoint().toLatLng())));

        paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        markers.add(googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(mutableBitmap))
                .position(trip.trajectory.getDestination().toLatLng())));
        // if user's requested start address is far enough, add a marker also for that
        if (!startTooClose) {
            // Same tinting, applied to the smaller walking icon; green marks the pickup side and
            // red the drop-off side.
            Bitmap walkingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_walking_18dp);
            Bitmap mutableWalkingBitmap = Bitmap.createBitmap(walkingBitmap.getWidth(),
                    walkingBitmap.getHeight(),
                    walkingBitmap.getConfig());
            Canvas walkingCanvas = new Canvas(mutableWalkingBitmap);
            paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.green),
                    PorterDuff.Mode.SRC_ATOP));
            walkingCanvas.drawBitmap(walkingBitmap, 0, 0, paint);
            markers.add(googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(mutableWalkingBitmap))
                    .position(userRequestedStartAddress.toLatLng())));
            // if walking starting point and saved start point aren't too close, add
            // marker for this too
            if (!trip.intersectionStartPoint.isNearTo(userRequestedStartAddress)) {
                // The intersection pin keeps the untinted drawable, so it is visually distinct
                // from the trip's own start and end markers.
                markers.add(googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_24dp))
                        .position(trip.intersectionStartPoint.toLatLng())));
            }
        }
        // same thing for end point
        if (!destTooClose) {
            Bitmap walkingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_walking_18dp);
            Bitmap mutableWalkingBitmap = Bitmap.createBitmap(walkingBitmap.getWidth(),
                    walkingBitmap.getHeight(),
                    walkingBitmap.getConfig());
            Canvas walkingCanvas = new Canvas(mutableWalkingBitmap);
            paint.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.red),
                    PorterDuff.Mode.SRC_ATOP));
            walkingCanvas.drawBitmap(walkingBitmap, 0, 0, paint);
            markers.add(googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(mutableWalkingBitmap))
                    .position(userRequestedEndAddress.toLatLng())));
            // Drop-off counterpart of the pickup check: the intersection pin is skipped when it
            // would sit on top of the walking marker.
            if (!trip.intersectionDestPoint.isNearTo(userRequestedEndAddress)) {
                markers.add(googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_black_24dp))
                        .position(trip.intersectionDestPoint.toLatLng())));
            }
        }
    }

    /**
     * Uses only the route's points; the PolylineOptions handed to the routing callbacks are not
     * used. Width is 10px, and the colour matches the end of the ride being walked to.
     */
    private void drawWalkingRoute(Route route, int color) {
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.color(color);
        polylineOptions.width(10.0f);
        polylineOptions.addAll(route.getPoints());
        googleMap.addPolyline(polylineOptions);
    }

    /**
     * Mirror of collapseToolbar: a fling of -10000 that is not marked consumed lets the behaviour
     * fling the app bar back open.
     */
    public void expandToolbar() {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
        if (behavior != null) {
            behavior.onNestedFling(coordinatorLayout, appBarLayout, null, 0, -10000, false);
        }
    }

    /**
     * A trip without intersection points is treated as boarding and alighting at its trajectory
     * ends. The Trip object is changed in place, and this is the same object returned in the
     * RESULT_OK data.
     */
    private void fixTripIntersectionPoint(Trip trip) {
        if (null == trip.intersectionStartPoint) {
            trip.intersectionStartPoint = trip.trajectory.getStartingPoint();
        }
        if (null == trip.intersectionDestPoint) {
            trip.intersectionDestPoint = trip.trajectory.getDestination();
        }
    }

    /**
     * Requests at most two walking routes, strictly one after the other. The start leg goes first
     * and the destination leg is chained from the start's success or failure callback. Whichever
     * request ends last hides the loading view and calls zoomOnRoute, so every marker is already
     * on the map. Example: start far, destination near gives one request, and its callback zooms.
     */
    private void getWalkDirections() {
        // Shared by the three places that can request the destination walk. It is always the final
        // step, so both its success and failure paths hide loading and zoom.
        RoutingListener destinationRoutingListener = new RoutingListener() {
            @Override
            public void onRoutingFailure() {
                // Without the walk the distance label stays empty; the map is still zoomed.
                Log.d(TAG, "Failed to compute route to end intersection point: " + userRequestedEndAddress + " -> " + trip.intersectionDestPoint);
                // loadingView was shown by onRoutingStart, so every terminal path of the chain
                // must hide it.
                loadingView.hide();
                zoomOnRoute();
            }

            @Override
            public void onRoutingStart() {
                Log.d(TAG, "Destination intersection point routing start:\n[from] " + userRequestedEndAddress + "\n[to] " + trip.intersectionDestPoint);
                loadingView.show(true);
            }

            @Override
            public void onRoutingSuccess(PolylineOptions polyOptions, Route route) {
                Log.d(TAG, "Destination intersection point routing success: " + route.getDurationText() + ", " + route.getDistanceText());
                drawWalkingRoute(route, getResources().getColor(R.color.red));
                intersectionEndDistanceTV.setText(String.format("(%s)", route.getDistanceText()));
                loadingView.hide();
                zoomOnRoute();
            }

            @Override
            public void onRoutingCancelled() {
                Log.d(TAG, "Destination intersection point routing cancelled");
            }
        };
        // These two logs only describe which walking legs the flags will allow below.
        Log.d(TAG, startTooClose ? "Not drawing start point walk route cause its too close" : "drawing start walk route");
        Log.d(TAG, destTooClose ? "Not drawing destination walk route cause its too close" : "drawing destination walk route");
        // The start leg is requested first whenever it is needed; the destination leg is not
        // requested here in that case, because the start callbacks chain it.
        if (!startTooClose) {
            // draw start point walk route
            sendWalkDirections(userRequestedStartAddress, trip.intersectionStartPoint, new RoutingListener() {
                @Override
                public void onRoutingFailure() {
                    Log.d(TAG, "Failed to compute route to start intersection point: " + userRequestedStartAddress + " -> " + trip.intersectionStartPoint);
                    // the destination walk still follows, as after a success
                    if (!destTooClose) {
                        sendWalkDirections(userRequestedEndAddress, trip.intersectionDestPoint, destinationRoutingListener);
                    } else {
                        loadingView.hide();
                        zoomOnRoute();
                    }
                }

                @Override
                public void onRoutingStart() {
                    Log.d(TAG, "Start intersection point routing start:\n" +
                            "[from] " + userRequestedStartAddress + "\n" +
                            "[to] " + trip.intersectionStartPoint);
                    loadingView.show(true);
                }

                @Override
                public void onRoutingSuccess(PolylineOptions polyOptions, Route route) {
                    Log.d(TAG, "Start intersection point routing success: " + route.getDurationText() + ", " + route.getDistanceText());
                    drawWalkingRoute(route, getResources().getColor(R.color.green));
                    intersectionStartDistanceTV.setText(String.format("(%s)", route.getDistanceText()));
                    // chain destination route request
                    if (!destTooClose) {
                        sendWalkDirections(userRequestedEndAddress, trip.intersectionDestPoint, destinationRoutingListener);
                    } else {
                        // destination too close: hide loading view and zoom
                        loadingView.hide();
                        zoomOnRoute();
                    }
                }

                @Override
                public void onRoutingCancelled() {
                    Log.d(TAG, "Routing cancelled");
                }
            });
        } else if (!destTooClose) {
            // Only the destination leg is needed, so its listener is used directly and finishes
            // the chain.
            sendWalkDirections(userRequestedEndAddress, trip.intersectionDestPoint, destinationRoutingListener);
        }
    }

    /**
     * Fills the driver card from trip.driver and the trip preferences. Each preference value is
     * looked up in its Tools icon mapping to get a drawable resource. Tapping the card opens the
     * driver's profile.
     */
    private void populateDriverInfo() {
        // driver info view
        ImageView driverImageView = (ImageView) findViewById(R.id.driver_image);
        Tools.loadUserImageInView(this, trip.driver, driverImageView);

        RatingBar ratingBar = (RatingBar) findViewById(R.id.ride_details_free_seats);
        // The rating bar is reused to show seats: one star per seat, filled for occupied ones.
        // Example: nSeats 4 and freeSeats 1 shows 3 of 4 stars filled.
        ratingBar.setNumStars(trip.nSeats);
        ratingBar.setRating(trip.nSeats - trip.freeSeats);

        String userName = trip.driver.firstname + " " + trip.driver.lastname;
        ((TextView) findViewById(R.id.driver_name)).setText(userName);

        // driver's date of birth isn't mandatory
        if (trip.driver.dob != null) {
            // Counts whole years between the birth date and now, e.g. a birthday that is a day
            // away still counts the previous age.
            int userAge = Years.yearsBetween(new DateTime(trip.driver.dob), new DateTime()).getYears();
            String userAgeYears = userAge + " " + getResources().getString(R.string.years);
            ((TextView) findViewById(R.id.driver_years)).setText(userAgeYears);
        } else {
            findViewById(R.id.driver_years).setVisibility(View.GONE);
        }

        ((FiveStarsView) findViewById(R.id.ride_details_user_rating)).setValue(trip.driver.reputation);

        ((ImageView) findViewById(R.id.ride_details_smoking)).setImageResource(Tools.SmokeIconMapping.get(trip.smoke));
        ((ImageView) findViewById(R.id.ride_details_music)).setImageResource(Tools.MusicIconMapping.get(trip.music));
        // Colleagues is optional on a trip, so its icon is hidden when it is null instead of being
        // looked up.
        ImageView colleagues = (ImageView) findViewById(R.id.ride_details_colleagues);
        if (trip.colleagues != null){
            colleagues.setImageResource(Tools.ColleaguesIconMapping.get(trip.colleagues));
        } else {
            colleagues.setVisibility(View.GONE);
        }
        // This logo is hidden unconditionally on this screen.
        findViewById(R.id.ride_details_cnr_logo).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.ride_details_neighbors)).setImageResource(Tools.NeighborsIconMapping.get(trip.neighbors));
        driverWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileActivity.showUserProfile(RideDetailsActivity.this, trip.driver);
            }
        });
    }

    /**
     * Fills the header date, the times and the addresses. The walking rows are hidden when their
     * too-close flag is set, so the flags must be computed before this is called. It also reveals
     * the FAB and hides the loading view.
     */
    private void populateRideInfoView(Trip trip) {
        // header date/time view
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault());
        ((TextView) findViewById(R.id.date_time_trip)).setText(dateFormat.format(trip.startTime));

        // if user's start address and walk intersection point are (sort of) the same thing, hide related row
        if (startTooClose) {
            Log.d(TAG, "Intersection start point (" + trip.trajectory.getStartingPoint() + ") too close to requested address (" + userRequestedStartAddress + ")");
            intersectionStartWrapper.setVisibility(View.GONE);
        } else {
            intersectionStartTV.setText(userRequestedStartAddressString);
        }

        // same thing for end
        if (destTooClose) {
            Log.d(TAG, "Intersection destination (" + trip.trajectory.getDestination() + ") too close to selected destination address (" + userRequestedEndAddress + ")");
            intersectionEndWrapper.setVisibility(View.GONE);
        } else {
            intersectionEndTV.setText(userRequestedEndAddressString);
        }

        // Times use the device's 12/24-hour preference, unlike the header, which uses a fixed
        // weekday-day-month pattern in the default locale.
        startTimeTV.setText(DateFormat.getTimeFormat(this).format(trip.startTime));
        startTV.setText(trip.startAddress);

        destTimeTV.setText(DateFormat.getTimeFormat(this).format(trip.arrivalTime));
        destTV.setText(trip.endAddress);

        // The FAB only becomes visible once the views are filled.
        floatingActionButton.setVisibility(View.VISIBLE);
        loadingView.hide();
    }

    /**
     * Builds and executes a walking directions request between two points; results, failures and
     * cancellation all come back only through the listener.
     */
    private void sendWalkDirections(GeoPoint start, GeoPoint end, RoutingListener listener) {
        new Routing.Builder()
                .travelMode(AbstractRouting.TravelMode.WALKING)
                .waypoints(start.toLatLng(), end.toLatLng())
                .withListener(listener)
                .build().execute();
    }

    /**
     * Called from onMapReady because every listener zooms googleMap, which is null until then.
     * Each address row centres the map on its own point.
     */
    private void setAddressesClickListeners() {
        startTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOnPoint(trip.trajectory.getStartingPoint());
            }
        });
        intersectionStartTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOnPoint(trip.intersectionStartPoint);
            }
        });
        intersectionEndTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOnPoint(trip.intersectionDestPoint);
            }
        });
        destTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOnPoint(trip.trajectory.getDestination());
            }
        });
    }

    /**
     * Centres on the point with DEFAULT_ZOOM_LEVEL and animates the move.
     */
    private void zoomOnPoint(GeoPoint point) {
        LatLng latLng = new LatLng(point.latitude, point.longitude);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM_LEVEL));
    }

    /**
     * Fits the camera to every marker drawn so far, with 100px of padding.
     */
    private void zoomOnRoute() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            Log.d(TAG, "Marker position: " + marker.getPosition());
            builder.include(marker.getPosition());
        }
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
        try {
            googleMap.animateCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            // Bounds-based animation can fail with IllegalStateException while the map view has
            // not been laid out. In that case the camera jumps without animation to the trip start
            // at zoom 14.
            Log.e(TAG, "Failed to animate camera: " + e.getMessage());
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(trip.trajectory.getStartingPoint().toLatLng(), 14f));
        }
    }

    /**
     * Chooses the boarding and alighting points and the pickup time, then builds the URL for
     * whichever origin opened the screen, then sends a PUT. Success schedules the trip and
     * feedback reminders and returns the trip with RESULT_OK. Failure is reported silently and
     * shown in a snackbar.
     */
    private void sendAddPassengerRequest() {
        // fire add passenger request
        loadingView.show(true);
        Calendar tripStartingTime = Calendar.getInstance();
        tripStartingTime.setTime(trip.startTime);
        // extract correct starting point; if requested start address isn't too close, use the intersection start point and add the waiting minutes
        GeoPoint addPassengerStartPoint;
        // With no walking leg the passenger boards at the trip start at the trip start time.
        // Otherwise boarding is at the intersection point, and the pickup time is shifted by the
        // driver's waiting minutes.
        if (startTooClose) {
            addPassengerStartPoint = trip.trajectory.getStartingPoint();
        } else {
            addPassengerStartPoint = trip.intersectionStartPoint;
            // Waiting minutes are rounded up to a whole minute, e.g. 2.3 becomes 3, so 08:00
            // becomes 08:03.
            tripStartingTime.add(Calendar.MINUTE, (int) Math.ceil(trip.waitingMinutes));
        }
        // same thing for end point
        GeoPoint addPassengerEndPoint;
        // The drop-off point follows the same rule, but no time is sent for it in any of the URLs.
        if (destTooClose) {
            addPassengerEndPoint = trip.trajectory.getDestination();
        } else {
            addPassengerEndPoint = trip.intersectionDestPoint;
        }

        String url;
        // Priority is reminder, then search query, then cluster. In the cluster branch the
        // computed points and time are not used; the URL carries the geocoded cluster addresses
        // instead.
        if (null != reminderId && -1 != reminderId) {
            Log.d(TAG, "Adding user to trip from reminder " + reminderId);
            url = WebServiceHelper.getAddPassengerFromReminderUrl(trip.tripId, reminderId, accessToken.getToken(), addPassengerStartPoint, tripStartingTime.getTimeInMillis(), addPassengerEndPoint);
        } else if (null != queryId && -1 != queryId) {
            Log.d(TAG, "Adding user to trip from search " + queryId);
            url = WebServiceHelper.getAddPassengerUrl(trip.tripId, queryId, accessToken.getToken(), addPassengerStartPoint, tripStartingTime.getTimeInMillis(), addPassengerEndPoint);
        } else if (fromCluster) {
            Log.d(TAG, "Adding user to trip from cluster");
            // Cluster addresses are geocoded on the main thread with the default locale just
            // before the request is built.
            Geocoder geocoder = new Geocoder(RideDetailsActivity.this, Locale.getDefault());
            LatLng start = Tools.geocodeAddress(geocoder, clusterFrom);
            LatLng end = Tools.geocodeAddress(geocoder, clusterTo);
            if(null == start){
                start = new LatLng(0d, 0d);
            }
            if(null == end){
                end = new LatLng(0d, 0d);
            }
            url = WebServiceHelper.getAddPassengerFromClusterUrl(trip.tripId, accessToken.getToken(), start, end);
        } else {
            // Reached only if no origin was recorded. The indefinite snackbar stays visible until
            // the user dismisses it.
            Log.e(TAG, "Can't add passenger: null queryId(" + queryId + ")/reminderId(" + reminderId + ")");
            Snackbar.make(mCoordinatorLayout, R.string.error_whoops, Snackbar.LENGTH_INDEFINITE).show();
            return;
        }
        // Captured in a final local so the error listener can attach the request URL to the silent
        // crash report.
        final String requestUrl = url;
        // The request goes into the shared Networking queue, and its listeners run back on this
        // activity.
        Networking.getInstance(this).addToQueue(CustomRequest.Builder
                .put(url)
                .setErrorListener(new CustomRequest.HttpErrorListener() {
                    @Override
                    public void onError(HttpError error) {
                        Log.e(TAG, "Error adding passenger to ride: " + error);
                        Throwable cause = new AddPassengerFailedException(
                                error, requestUrl, user.userId, RideDetailsActivity.this.trip);
                        // The failure is reported silently with the URL (less its token), the
                        // user id and trip attached, and the user only sees a short snackbar.
                        ACRA.getErrorReporter().handleSilentException(cause);
                        loadingView.hide();
                        Snackbar.make(mCoordinatorLayout, R.string.error_accepting_trip, Snackbar.LENGTH_SHORT).show();
                    }
                })
                .setListener(new CustomRequest.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "User successfully added to ride");
                        // Both reminders are scheduled only after the server confirms the join.
                        FeedbackReminder.schedule(RideDetailsActivity.this, trip);
                        TripReminder.schedule(RideDetailsActivity.this, trip);
                        // The trip, with intersection points filled in by
                        // fixTripIntersectionPoint, is handed back to the caller under EXTRA_TRIP.
                        Intent data = new Intent();
                        data.putExtra(EXTRA_TRIP, RideDetailsActivity.this.trip);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }).build());
    }
}
