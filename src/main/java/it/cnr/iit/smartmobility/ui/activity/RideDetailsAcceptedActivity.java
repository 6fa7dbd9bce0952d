/*
 * Shows one ride the current user takes part in, either as its driver or as a passenger, with a
 * details view and a map view that slide over each other. The trip arrives either as a parcelable
 * extra or is downloaded by id. Either way, setTitleForTrip and populate run once it is present,
 * and populate ends by asking Tools.initMapIn to attach a map fragment, which onAttachFragment
 * then hands to getMapAsync so that onMapReady can draw the route. The flags isMapVisible and
 * isMapLoaded decide which menu is shown and what back and up do. Deleting the trip or leaving it
 * goes through TripManager, and on success the activity sets a result intent carrying the trip and
 * then closes.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import de.hdodenhof.circleimageview.CircleImageView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Passenger;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.TripManager;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onAttachFragment delivers the map to
 * onMapReady on this same instance.
 */
public class RideDetailsAcceptedActivity extends AppCompatActivity implements
    OnMapReadyCallback {

  /**
   * Action of the result intent set by removePassenger on success. The intent carries the trip
   * under EXTRA_TRIP, so the caller can tell which trip the user left.
   */
  public static final String ACTION_PASSENGER_REMOVED =
      "action_passenger_removed";
  /**
   * Action of the result intent set by deleteTrip on success, again with the trip under
   * EXTRA_TRIP.
   */
  public static final String ACTION_TRIP_DELETED = "action_trip_deleted";
  /**
   * Key for the incoming parcelable trip and also for the trip put in result intents.
   */
  public static final String EXTRA_TRIP = "extra_trip";
  /**
   * Set only by the id variant of detailsForTripIntent. onCreate reads it with a default of -1,
   * and only a positive id starts a download.
   */
  private static final String EXTRA_TRIP_ID = "extra_trip_id";
  /**
   * Minimum whole hours between now and the trip start for deletion or removal to be offered.
   * Duration.getStandardHours truncates, so a start 119 minutes away counts as 1 hour and is
   * already too late.
   */
  private static final long REMOVAL_THRESHOLD_HOURS = 2;
  private static final String TAG = "RideDetailsAccepted";
  /**
   * Title format used when the trip starts in the current year. It is shared and static and uses
   * the default locale.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
      "EEEE d MMMM ");
  /**
   * Same as dateFormat but with the year appended, for trips starting in a different year than
   * now.
   */
  private static final SimpleDateFormat differentYearDateFormat = new SimpleDateFormat(
      "EEEE d MMMM yyyy");

  /**
   * Builds an intent carrying only the trip id, so the activity must fetch the trip before
   * anything can be shown.
   */
  public static Intent detailsForTripIntent(Context context, Integer tripId) {
    Intent i = new Intent(context, RideDetailsAcceptedActivity.class);
    i.putExtra(EXTRA_TRIP_ID, tripId);
    return i;
  }

  /**
   * Builds an intent carrying the whole trip, so onCreate can populate after a short delay without
   * a network call.
   */
  public static Intent detailsForTripIntent(Context context, Trip trip) {
    Intent i = new Intent(context, RideDetailsAcceptedActivity.class);
    i.putExtra(EXTRA_TRIP, trip);
    return i;
  }
  /*
  Views
  */
  private CoordinatorLayout mCoordinatorLayout;
  /**
   * Set only in onAttachFragment, and only when a trip is already present.
   */
  private SupportMapFragment mapFragment;
  /**
   * Stays null until onMapReady runs; showMap checks it to decide whether the map can be shown
   * yet.
   */
  private GoogleMap googleMap;
  /**
   * Groups the pickup points of all passengers when the user is the driver.
   */
  private ClusterManager<PassengerMarker> mClusterManager;
  private FloatingActionButton mFAB;
  private TextView startTime;
  private TextView arrivalTime;
  /**
   * contentWrapper and mapContainer are swapped by showMap and hideMap, with an animation on newer
   * platform versions.
   */
  private View contentWrapper;
  private FrameLayout mapContainer;
  private TextView startPoint;
  private TextView destination;
  private TextView distance;
  private TextView duration;
  /**
   * Hidden at the end of populate and on request errors; shown while a delete or remove request
   * runs.
   */
  private LoadingView loadingView;
  private DateFormat timeFormat;
  // Driver info
  private View driverWrapper;
  private CircleImageView driverImage;
  private TextView driverName;
  // Passenger info
  private LinearLayout passengersListContainer;
  /**
   * slideDown and slideUp are loaded lazily on the first hideMap or showMap and reused after that.
   */
  private Animation slideDown;
  private Animation slideUp;
  /**
   * True while the map covers the content. It makes back and up close the map, and it suppresses
   * the options menu.
   */
  private boolean isMapVisible;
  /**
   * Set in onAttachFragment. The options menu is only inflated once it is true.
   */
  private boolean isMapLoaded = false;
  /**
   * Uses the default locale. Tools.geocodePoint uses it for the passenger address rows.
   */
  private Geocoder geocoder;
  // Trip info
  private User user;
  private AccessToken accessToken;
  private Trip trip;
  private ActionBar mActionBar;
  /**
   * The current user and token are read first, because populate, the menu and onMapReady all
   * compare the user with trip.driver and the requests need the token.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    isMapVisible = false;
    user = User.getCurrentUser(this);
    accessToken = AccessToken.currentToken(this);
    setContentView(R.layout.activity_ride_details_accepted);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    mActionBar = getSupportActionBar();
    if (mActionBar != null) {
      mActionBar.setDisplayHomeAsUpEnabled(true);
      mActionBar.setHomeButtonEnabled(true);
    }
    // Initialises Joda-Time's time zone data before populate and the delete check build DateTime
    // and Duration values.
    JodaTimeAndroid.init(this);
    timeFormat = android.text.format.DateFormat.getTimeFormat(this);
    geocoder = new Geocoder(this, Locale.getDefault());
    // Content views
    mCoordinatorLayout = (CoordinatorLayout) findViewById(
        R.id.ride_details_accepted_coordinator_layout);
    loadingView = (LoadingView) findViewById(
        R.id.ride_details_accepted_loading_view);
    contentWrapper = findViewById(
        R.id.ride_details_accepted_content_wrapper);
    driverWrapper = findViewById(R.id.ride_details_accepted_driver_wrapper);
    driverImage = (CircleImageView) findViewById(
        R.id.ride_details_accepted_driver_image);
    driverName = (TextView) findViewById(R.id.ride_details_accepted_driver_name);
    startPoint = (TextView) findViewById(
        R.id.ride_details_accepted_starting_point);
    destination = (TextView) findViewById(R.id.ride_details_accepted_destination);
    distance = (TextView) findViewById(R.id.ride_details_accepted_distance);
    duration = (TextView) findViewById(R.id.ride_details_accepted_duration);
    passengersListContainer = (LinearLayout) findViewById(
        R.id.ride_details_accepted_meeting_wrapper);
    mapContainer = (FrameLayout) findViewById(R.id.ride_details_accepted_map);
    mFAB = (FloatingActionButton) findViewById(R.id.ride_details_accepted_fab);

    // With a parcelled trip the title is set at once. populate is deferred by 500 ms through a
    // Handler on the main thread, so it still runs on the UI thread.
    if (getIntent().hasExtra(EXTRA_TRIP)) {
      trip = getIntent().getParcelableExtra(EXTRA_TRIP);
      Log.d(TAG, "Details for trip: " + trip);
      setTitleForTrip();
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override public void run() {
          populate();
        }
      }, 500);
    } else if (getIntent().hasExtra(EXTRA_TRIP_ID)) {
      // Falls back to -1 if the extra holds no int, and only a positive id leads to fetchTrip.
      int id = getIntent().getIntExtra(EXTRA_TRIP_ID, -1);
      if (id > 0) {
        fetchTrip(id);
      }
    } else {
      // With neither extra there is nothing to show, so the user gets a toast and the activity
      // finishes.
      Toast.makeText(this, R.string.error_cant_open_trip_details,
          Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  /**
   * Returning true with an empty menu shows no items. invalidateOptionsMenu calls in
   * setTitleForTrip, onMapReady and the map animations rebuild it as the flags change.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    if (!isMapVisible && isMapLoaded) {
      // Only show the menu while the content view is shown
      getMenuInflater().inflate(R.menu.ride_details_accepted, menu);
      // The same menu item reads as "delete trip" for the driver and as "leave ride" wording for a
      // passenger. Its handler makes the same distinction.
      if (user.equals(trip.driver)) {
        menu.findItem(R.id.action_trip_detail_delete)
            .setTitle(R.string.menu_delete_trip);
      } else {
        menu.findItem(R.id.action_trip_detail_delete)
            .setTitle(R.string.menu_delete_passenger);
      }
    }
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    // Up mirrors onBackPressed: it first closes the map if it is showing, and only then leaves the
    // activity.
    if (android.R.id.home == item.getItemId()) {
      if (isMapVisible) {
        hideMap();
      } else {
        close();
      }
      handled = true;
    } else if (R.id.action_trip_detail_delete == item.getItemId()) {
      // Measures from now to the trip start. For example, a start in 3 hours gives 3, which is not
      // below 2, so a confirmation dialog appears. A start in 90 minutes gives 1, which shows the
      // too-late dialog, and so does a start already past, which gives a negative value.
      Duration duration = new Duration(new Date().getTime(),
          trip.startTime.getTime());
      if (trip == null || duration.getStandardHours()
          < REMOVAL_THRESHOLD_HOURS) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.alert_title_too_late)
            .setMessage(user.equals(trip.driver) ?
                R.string.alert_message_cant_delete_trip :
                R.string.alert_message_cant_delete_reservation)
            .setPositiveButton(R.string.button_ok, null)
            .create()
            .show();
      } else {
        // The driver deletes the whole trip, while a passenger only removes themself. In both
        // cases the server call runs only after the user confirms.
        if (user.equals(trip.driver)) {
          new AlertDialog.Builder(this)
              .setTitle(R.string.alert_title_delete_trip)
              .setMessage(R.string.alert_message_delete_trip)
              .setNegativeButton(R.string.alert_button_nope, null)
              .setPositiveButton(R.string.alert_button_yes,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                        int which) {
                      deleteTrip();
                    }
                  })
              .create()
              .show();
        } else {
          new AlertDialog.Builder(this)
              .setTitle(R.string.alert_title_remove_passenger)
              .setMessage(R.string.alert_message_remove_passenger)
              .setNegativeButton(R.string.alert_button_nope, null)
              .setPositiveButton(R.string.alert_button_yes,
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                        int which) {
                      removePassenger();
                    }
                  })
              .create()
              .show();
        }
      }
      handled = true;
    } else if (R.id.action_show_on_map == item.getItemId()) {
      Log.d(TAG, "Show on map");
      showMap();
      handled = true;
    }
    // Items this activity does not handle fall through to the superclass.
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
    Log.d(TAG, "Fragment attached: " + fragment.getClass().getSimpleName());
    // A map fragment restored with a recreated activity attaches before the trip is there: it is
    // left alone, and populate() adds the one that shows the trip.
    if (fragment instanceof SupportMapFragment && trip != null) {
      // The menu depends on this flag; it becomes visible once onMapReady calls
      // invalidateOptionsMenu.
      isMapLoaded = true;
      mapFragment = ((SupportMapFragment) fragment);
      mapFragment.getMapAsync(this);
    }
  }

  @Override public void onBackPressed() {
    // Same branching as the up button: close the map first, and leave only from the content view.
    if (isMapVisible) {
      Log.d(TAG, "Hiding map");
      hideMap();
    } else {
      Log.d(TAG, "super.back");
      close();
    }
  }

  /**
   * Opens the chatroom for the current trip through RideChatroomActivity.startChatroomForTrip.
   */
  public void onFABClicked(View v) {
    RideChatroomActivity.startChatroomForTrip(this, trip);
  }

  /**
   * Draws the route as one polyline through every trajectory point in order, with a green marker
   * at the start and a red one at the destination. Then it adds pickup markers depending on the
   * user's role. Points that are null or zero are skipped.
   */
  @Override public void onMapReady(GoogleMap googleMap) {
    Log.d(TAG, "Got googleMap!");
    this.googleMap = googleMap;
    // Points
    mClusterManager = new ClusterManager<PassengerMarker>(this, googleMap);
    // Routes marker taps to the cluster manager so it can respond to taps on its clusters and
    // items.
    googleMap.setOnMarkerClickListener(mClusterManager);
    PolylineOptions carRoutePolylineOptions = Tools.getCarRoutePolylineOptions(
        this);
    for (GeoPoint point : trip.trajectory.points) {
      carRoutePolylineOptions.add(point.toLatLng());
    }
    googleMap.addPolyline(carRoutePolylineOptions);
    googleMap.addMarker(new MarkerOptions()
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_green))
        .position(
            trip.trajectory.getStartingPoint().toLatLng()));
    googleMap.addMarker(new MarkerOptions()
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red))
        .position(trip.trajectory.getDestination().toLatLng()));
    if (user.equals(trip.driver)) {
      // For the driver, each passenger's pickup point becomes a PassengerMarker, so nearby pickups
      // merge into clusters.
      for (Passenger passenger : trip.passengers) {
        if (passenger.intersectionStartPoint != null
            && !passenger.intersectionStartPoint.isZero()) {
          PassengerMarker passengerMarker = new PassengerMarker(
              passenger.intersectionStartPoint.toLatLng().latitude,
              passenger.intersectionStartPoint.toLatLng().longitude);
          mClusterManager.addItem(passengerMarker);
        }
      }
      // Items added to a ClusterManager are only rendered once cluster() is called.
      mClusterManager.cluster();
    } else {
      // For a passenger, only their own pickup and drop-off points are drawn, as plain markers
      // outside the cluster manager.
      Passenger p = trip.getPassengerForUser(user);
      if (p.intersectionStartPoint != null && !p.intersectionStartPoint.isZero()) {
        googleMap.addMarker(new MarkerOptions()
            .icon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_location_on_black_24dp))
            .position(p.intersectionStartPoint.toLatLng()));
      }
      if (p.intersectionDestPoint != null && !p.intersectionDestPoint.isZero()) {
        googleMap.addMarker(new MarkerOptions()
            .icon(BitmapDescriptorFactory
                .fromResource(R.drawable.ic_location_on_black_24dp))
            .position(p.intersectionDestPoint.toLatLng()));
      }
    }
    // Rebuilds the menu now that the map is ready.
    invalidateOptionsMenu();
  }

  /**
   * Either end the activity, or go back to the parent activity.
   */
  private void close() {
    TripManager.cancelAll(this);
    // NavUtils resolves the parent activity declared for this activity in the manifest.
    Intent upIntent = NavUtils.getParentActivityIntent(this);
    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
      Log.d(TAG, "TRUE - recreating back stack");
      // This activity is NOT part of this app's task, so create a new task
      // when navigating up, with a synthesized back stack.
      TaskStackBuilder.create(this)
          // Add all of this activity's parents to the back stack
          .addNextIntentWithParentStack(upIntent)
              // Navigate up to the closest parent
          .startActivities();
    } else {
      finish();
    }
  }

  /**
   * Delete the current trip.
   */
  private void deleteTrip() {
    Log.d(TAG, "Deleting trip");
    loadingView.show();
    TripManager.deleteTrip(this, trip.tripId, accessToken,
        new CustomRequest.HttpErrorListener() {
          @Override public void onError(HttpError error) {
            Log.e(TAG, "Failed to delete trip " + trip.tripId + ": " + error);
            loadingView.hide();
            Snackbar snackbar = Snackbar.make(mCoordinatorLayout,
                R.string.error_failed_to_delete_trip,
                Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.action_retry,
                new View.OnClickListener() {
                  @Override public void onClick(View v) {
                    deleteTrip();
                  }
                });
            snackbar.show();
          }
        },
        new CustomRequest.SuccessListener() {
          @Override public void onSuccess() {
            Log.d(TAG, "Trip deleted succesfully");
            Intent data = new Intent(ACTION_TRIP_DELETED);
            data.putExtra(EXTRA_TRIP, trip);
            setResult(Activity.RESULT_OK, data);
            close();
          }
        });
  }

  /**
   * Download a trip given its ID.
   *
   * @param tripID the ID of the trip
   */
  private void fetchTrip(final int tripID) {
    TripManager.fetchTripById(this, tripID,
        accessToken,
        new CustomRequest.HttpErrorListener() {
          @Override public void onError(HttpError error) {
            Log.e(TAG, "Failed to fetch trip " + tripID + ": " + error);
            loadingView.hide();
            Snackbar snackbar = Snackbar.make(mCoordinatorLayout,
                R.string.error_failed_to_fetch_trip,
                Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.action_retry,
                new View.OnClickListener() {
                  @Override public void onClick(View v) {
                    fetchTrip(tripID);
                  }
                });
            snackbar.show();
          }
        },
        new CustomRequest.ResponseListener() {
          @Override public void onResponse(Object response) {
            if (response instanceof Trip) {
              trip = (Trip) response;
              setTitleForTrip();
              populate();
            } else {
              Log.e(TAG, "Response isn't a trip: " + response);
              finish();
            }
          }
        });
  }

  /**
   * Populates the view with the currently stored trip information.
   */
  private void populate() {
    if (trip.passengers == null) {
      trip.passengers = new ArrayList<Passenger>();
    }
    // Populate views
    if (trip.driver.equals(user)) {
      populateContentForDriver();
    } else {
      // Passenger in a trip driven by someone else
      populateContentForPassenger();
    }
    startPoint.setText(trip.startAddress);
    destination.setText(trip.endAddress);
    // The length is divided by 1000, so the value appears to be in metres: 12345 is shown as "12.3
    // km", using the default locale's decimal separator.
    distance.setText(String.format("%.1f km", trip.length / 1000f));
    DateTime start = new DateTime(trip.startTime);
    DateTime end = new DateTime(trip.arrivalTime);
    Duration tripDuration = new Duration(start, end);
    String dur = "";
    // Builds the duration from whole minutes. For example, 135 gives "2 h 15 min", 60 gives "1 h",
    // and 45 gives " 45 min" with a leading space. Anything under a minute leaves the text empty.
    long mins = tripDuration.getStandardMinutes();
    if (mins >= 60) {
      dur += (int) mins / 60 + " h";
    }
    if (mins % 60 > 0) {
      dur += " " + mins % 60 + " min";
    }
    duration.setText(dur);
    Log.d(TAG, trip.passengers.size() + " passengers");
    loadingView.hide();
    // Adding the map fragment here makes onAttachFragment run with the trip already set, which
    // leads to getMapAsync and onMapReady.
    Tools.initMapIn(this, R.id.ride_details_accepted_map);
  }

  /**
   * Populates the view as if the user is a driver.
   */
  private void populateContentForDriver() {
    driverImage.setVisibility(View.GONE);
    driverName.setVisibility(View.GONE);
    // Passengers
    if (trip.passengers != null && trip.passengers.size() > 0) {
      for (final Passenger passenger : trip.passengers) {
        View row = LayoutInflater.from(
            passengersListContainer.getContext()).inflate(
            R.layout.my_ride_passenger_entry, passengersListContainer, false);
        Tools.loadUserImageInView(this, passenger.user,
            ((ImageView) row.findViewById(R.id.pass_image)));
        ((TextView) row.findViewById(R.id.passenger_name))
            .setText(passenger.user.firstname + " " + passenger.user.lastname);
        ((TextView) row.findViewById(R.id.intersection_address))
            .setText(
                Tools.geocodePoint(geocoder, passenger.intersectionStartPoint));
        row.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            UserProfileActivity.showUserProfile(
                RideDetailsAcceptedActivity.this,
                passenger.user);
          }
        });
        passengersListContainer.addView(row);
      }
    } else {
      View row = LayoutInflater.from(
          passengersListContainer.getContext()).inflate(
          R.layout.my_ride_no_passengers_entry, passengersListContainer,
          false);
      passengersListContainer.addView(row);
    }
  }

  /**
   * Populates the view as if the user isn't the driver.
   *
   * This means we load the driver's name and image and the current's user
   * passenger information.
   */
  private void populateContentForPassenger() {
    Passenger passenger = trip.getPassengerForUser(user);
    Tools.loadUserImageInView(this, trip.driver, driverImage);
    driverName.setText(
        String.format("%s %s", trip.driver.firstname, trip.driver.lastname));
    View row = LayoutInflater.from(
        passengersListContainer.getContext()).inflate(
        R.layout.ride_accepted_passenger_entry, passengersListContainer,
        false);
    Tools.loadUserImageInView(this, passenger.user,
        (ImageView) row.findViewById(R.id.pass_image));
    ((TextView) row.findViewById(R.id.passenger_name))
        .setText(getString(R.string.you));
    ((TextView) row.findViewById(R.id.intersection_start_address))
        .setText(
            Tools.geocodePoint(geocoder, passenger.intersectionStartPoint));
    ((TextView) row.findViewById(R.id.intersection_dest_address))
        .setText(
            Tools.geocodePoint(geocoder, passenger.intersectionDestPoint));
    passengersListContainer.addView(row);
    driverWrapper.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        UserProfileActivity.showUserProfile(
            RideDetailsAcceptedActivity.this,
            trip.driver);
      }
    });
  }

  /**
   * Call the server to remove the user as a passenger from the trip.
   */
  private void removePassenger() {
    Log.d(TAG, "Removing passenger");
    loadingView.show();
    TripManager.removePassenger(this, trip.tripId, accessToken,
        new CustomRequest.HttpErrorListener() {
          @Override public void onError(HttpError error) {
            Log.e(TAG,
                "Failed to fetch delete trip " + trip.tripId + ": " + error);
            loadingView.hide();
            Snackbar snackbar = Snackbar.make(mCoordinatorLayout,
                R.string.error_failed_to_remove_passenger,
                Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.action_retry,
                new View.OnClickListener() {
                  @Override public void onClick(View v) {
                    removePassenger();
                  }
                });
            snackbar.show();
          }
        },
        new CustomRequest.SuccessListener() {
          @Override public void onSuccess() {
            Intent data = new Intent(ACTION_PASSENGER_REMOVED);
            data.putExtra(EXTRA_TRIP, trip);
            setResult(Activity.RESULT_OK, data);
            close();
          }
        });
  }

  /**
   * Geocode the provided point and set the valid result to the provided view.
   *
   * @param point the point to geocode
   * @param view  the view to populate
   */
  private void setAddress(GeoPoint point, TextView view) {
    try {
      List<Address> addresses = geocoder.getFromLocation(point.latitude,
          point.longitude, 3);
      if (addresses != null && addresses.size() > 0) {
        int i = 0;
        String address;
        // Walks the results in order and keeps the first one that Tools.formatAddress turns into a
        // non-null string.
        do {
          address = Tools.formatAddress(addresses.get(i));
          i += 1;
        } while (address == null);
        view.setText(address);
      }
    } catch (IOException e) {
      Log.e(TAG, "Error geocoding destination address: " + e.getMessage());
      view.setText(String.format("%s, %s", point.latitude, point.longitude));
    }
  }

  /**
   * Set activity title based on the trip's {@code startTime} property.
   */
  private void setTitleForTrip() {
    Calendar c = Calendar.getInstance();
    c.setTime(trip.startTime);
    if (c.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
      // The ride is in a different year
      setTitle(differentYearDateFormat.format(trip.startTime));
    } else {
      setTitle(dateFormat.format(trip.startTime));
    }
    // The menu titles depend on the trip, which may have just arrived, so the menu is rebuilt.
    invalidateOptionsMenu();
  }

  /**
   * Switch to the content view.
   */
  private synchronized void hideMap() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      mapContainer.setVisibility(View.VISIBLE);
      if (slideDown == null) {
        slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
          @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
          @Override public void onAnimationStart(Animation animation) {
            contentWrapper.setVisibility(View.VISIBLE);
            contentWrapper.setAlpha(0);
            contentWrapper.setScaleX(0);
            contentWrapper.setScaleY(0);
            contentWrapper.animate().alpha(1).scaleX(1).scaleY(1);
            mFAB.animate()
                .translationY(0)
                .alpha(1)
                .setListener(new Animator.AnimatorListener() {
                  @Override public void onAnimationStart(Animator animation) {
                    // Starts the FAB shifted down by its top offset plus its height, then fades it
                    // in, so it rises from below.
                    mFAB.setTranslationY(
                        mFAB.getTop() + mFAB.getMeasuredHeight());
                    mFAB.setVisibility(View.VISIBLE);
                    mFAB.setAlpha(0f);
                  }

                  @Override public void onAnimationEnd(Animator animation) {
                    mFAB.setTranslationY(0f);
                    mFAB.setAlpha(1f);
                  }

                  // A cancelled animation still leaves the FAB fully shown and in place.
                  @Override public void onAnimationCancel(Animator animation) {
                    mFAB.setTranslationY(0f);
                    mFAB.setVisibility(View.VISIBLE);
                    mFAB.setAlpha(1f);
                  }

                  @Override public void onAnimationRepeat(Animator animation) {
                  }
                });
            invalidateOptionsMenu();
            if (mActionBar != null) {
              mActionBar.setHomeAsUpIndicator(null);
            }
          }

          @Override public void onAnimationEnd(Animation animation) {
            mapContainer.setVisibility(View.GONE);
          }

          @Override public void onAnimationRepeat(Animation animation) {
          }
        });
      }
      mapContainer.startAnimation(slideDown);
    } else {
      contentWrapper.setVisibility(View.VISIBLE);
      mapContainer.setVisibility(View.GONE);
      mFAB.setVisibility(View.VISIBLE);
    }
    isMapVisible = false;
  }

  /**
   * Switch to the map view.
   */
  private synchronized void showMap() {
    if (googleMap == null) {
      MapsInitializer.initialize(this);
    } else {
      LatLngBounds.Builder bounds = new LatLngBounds.Builder();
      // With 25 points, for example, this includes indices 0, 10 and 20. The destination is added
      // separately because the last point may be skipped.
      int i = 0;
      // Include only every tenth point of the trajectory
      while (i < trip.trajectory.points.size()) {
        bounds.include(trip.trajectory.points.get(i).toLatLng());
        i += 10;
      }
      bounds.include(trip.trajectory.getDestination().toLatLng());
      googleMap.moveCamera(
          CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        mapContainer.setVisibility(View.VISIBLE);
        if (slideUp == null) {
          slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
          slideUp.setAnimationListener(new Animation.AnimationListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            @Override public void onAnimationStart(Animation animation) {
              // The content shrinks and fades out while the FAB slides down, fading out and ending
              // hidden even if cancelled. The up icon becomes a close icon, since up now hides the
              // map.
              contentWrapper.animate().alpha(0).scaleX(0).scaleY(0);
              mFAB.animate()
                  .translationY(mFAB.getTop() + mFAB.getMeasuredHeight())
                  .alpha(0)
                  .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {
                    }

                    @Override public void onAnimationEnd(Animator animation) {
                      mFAB.setVisibility(View.GONE);
                    }

                    @Override public void onAnimationCancel(Animator animation) {
                      mFAB.setVisibility(View.GONE);
                    }

                    @Override public void onAnimationRepeat(Animator animation) {
                    }
                  });
              invalidateOptionsMenu();
              if (mActionBar != null) {
                mActionBar.setHomeAsUpIndicator(
                    R.drawable.ic_clear_white_24dp);
              }
            }

            @Override public void onAnimationEnd(Animation animation) {
              contentWrapper.setVisibility(View.GONE);
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
          });
        }
        mapContainer.startAnimation(slideUp);
      } else {
        contentWrapper.setVisibility(View.GONE);
        mapContainer.setVisibility(View.VISIBLE);
        mFAB.setVisibility(View.GONE);
      }
      // Set right after the animation starts, so back, up and the menu act in map mode from this
      // point.
      isMapVisible = true;
    }
  }

  /**
   * A fixed position handed to the ClusterManager for each passenger's pickup point.
   */
  public class PassengerMarker implements ClusterItem {

    private final LatLng mPosition;

    public PassengerMarker(double lat, double lng) {
      mPosition = new LatLng(lat, lng);
    }

    @Override public LatLng getPosition() {
      return mPosition;
    }
  }
}
