/*
 * Builds a dashboard screen from one summary object fetched from a web service, filling cards for
 * car parking slots, the next trip, reputation, coins and shared kilometres, plus a bike-sharing
 * card for the closest station. fetchData queues a tagged request whose answer reaches onResponse
 * or onError, and onResponse stores it in the dashboard field before populateView renders it. The
 * bike card follows its own path: after registering with the hosting MainActivity,
 * onLocationUpdate stores the position, asks CiclopiManager for station data and unregisters, then
 * onDataAvailable measures each station against that position and shows the first after sorting.
 * onResume refreshes only the parking counts, animating from the old to the new values, and is
 * skipped while a full fetch is in flight.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.wang.avi.AVLoadingIndicatorView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Ciclopi;
import it.cnr.iit.smartmobility.data.Dashboard;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.CiclopiManager;
import it.cnr.iit.smartmobility.toolbox.SmartParkingManager;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.activity.AllFeedbackActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsAcceptedActivity;
import it.cnr.iit.smartmobility.ui.view.FiveStarsView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Dashboard view builder and helper class.
 * Provides an intuitive summary of the user's needs and interests, such as
 * the status of the CNR's parking zone or the next upcoming ride.
 */
public class DashboardFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, CiclopiManager.CiclopiInterface,
		CustomRequest.HttpErrorListener, CustomRequest.ResponseListener,
		MainActivity.LocationUpdatesInterface {

	/**
	 * Used both as the log tag and as the request tag that onDestroyView cancels by.
	 */
	private static final String TAG = "DashboardFragment";
	
	/**
	 * Static, so it is built once on the first populateParkingInfo call and shared by every
	 * instance.
	 */
	private static String slotsString;
	/**
	 * Created lazily on the first animated parking update, then reused by all later animators.
	 */
	private static TypeEvaluator counterEvaluator = null;

	private CoordinatorLayout mCoordinatorLayout;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private View parkingCard;
	private TextView parkingFreeSlots;
	private TextView parkingHandicapSlots;
	private View tripCard;
	private View upcomingTrip;
	private TextView upcomingTripTime;
	private TextView upcomingTripDuration;
	private TextView upcomingTripDestination;
	private TextView upcomingTripStartingPoint;
	private View upcomingTripNone;
	private View reputationCard;
	private FiveStarsView reputationStars;
	private TextView reputation;
	private View coinsCard;
	private TextView availableCoins;
	private TextView totalCoins;
	private TextView sharedKmTotal;
	private HorizontalBarChart sharedKmProgress;
	
	private View bikeParkingCard;
	private TextView ciclopiZoneTV, ciclopiSlotsTV, ciclopiBikesTV;
	private TextView ciclopiSlotsLabel;
	private TextView ciclopiBikesLabel;
	private TextView locationErrorTV;
	private TextView openLocSettings;

	private AccessToken accessToken;
	private DateFormat timeFormat;
	private String offeredKm, acceptedKm;
	private Dashboard dashboard;
	private Trip trip;
	private Location lastKnownLocation;
	private AVLoadingIndicatorView ciclopiWheel;

	/**
	 * Fixed at construction with the current time of day; populateUpcomingTrip compares trip start
	 * times against this instant to choose between the two formats below.
	 */
	private final Calendar sunday = Calendar.getInstance();

	{
		// Sunday of the current week; the week follows the default locale
		sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
	}

	/**
	 * Abbreviated weekday only, such as "Mon" in an English locale; nextWeekFormat adds the day of
	 * month and month, such as "Mon 05 Mar".
	 */
	private final SimpleDateFormat thisWeekFormat = new SimpleDateFormat("EEE",
			Locale.getDefault());
	private final SimpleDateFormat nextWeekFormat = new SimpleDateFormat(
			"EEE dd LLL", Locale.getDefault());

	/**
	 * True from fetchData until onResponse or onError clears it; onResume reads it to avoid a
	 * separate parking request while the full dashboard is loading.
	 */
	private boolean fetching = false;
	/**
	 * Placeholder written into both coin fields when the dashboard fetch fails.
	 */
	private static final String NULL_COINS = "#";
	
	private MainActivity mainActivity;
	private User user;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		accessToken = AccessToken.currentToken(getActivity());
		// Joda must be initialised before populateUpcomingTrip builds any DateTime.
		JodaTimeAndroid.init(getActivity());
		// The current user drives the workplace check below, the reputation card target and the
		// fallback reputation in onError.
		user = User.getCurrentUser(getActivity());
	} // onCreate

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All views are looked up before fetchData at the end, because fetchData and
		// checkLocationEnabled touch the bike card views and the refresh indicator.
		View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
		mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.dashboard_coordinator_layout);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
		parkingCard = view.findViewById(R.id.dashboard_card_parking);
		parkingFreeSlots = (TextView) view.findViewById(R.id.dashboard_free_slots);
		parkingHandicapSlots = (TextView) view.findViewById(R.id.dashboard_handicap_slots);
		tripCard = view.findViewById(R.id.dashboard_card_trip);
		upcomingTrip = view.findViewById(R.id.dashboard_upcoming_trip);
		upcomingTripTime = (TextView) view.findViewById(R.id.upcoming_ride_time);
		upcomingTripDuration = (TextView) view.findViewById(R.id.upcoming_ride_duration);
		upcomingTripStartingPoint = (TextView) view.findViewById(R.id.upcoming_ride_starting_point);
		upcomingTripDestination = (TextView) view.findViewById(R.id.upcoming_ride_destination);
		upcomingTripNone = view.findViewById(R.id.dashboard_no_upcoming_trip);
		reputationCard = view.findViewById(R.id.dashboard_card_reputation);
		reputationStars = (FiveStarsView) view.findViewById(R.id.dashboard_reputation_stars);
		reputation = (TextView) view.findViewById(R.id.dashboard_reputation);
		coinsCard = view.findViewById(R.id.dashboard_card_coins);
		availableCoins = (TextView) view.findViewById(R.id.dashboard_available_coins);
		totalCoins = (TextView) view.findViewById(R.id.dashboard_total_coins);
		sharedKmTotal = (TextView) view.findViewById(R.id.dashboard_shared_km_total);
		sharedKmProgress = (HorizontalBarChart) view.findViewById(R.id.dashboard_shared_km);
		ciclopiWheel = (AVLoadingIndicatorView) view.findViewById(R.id.ciclopi_wheel);

		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);
		// Hidden until populateUpcomingTrip decides between the trip view and the "no trip" view.
		upcomingTrip.setVisibility(View.GONE);

		// Shared by the parking and coins cards; the cast assumes the host activity is
		// MainActivity.
		View.OnClickListener showParkingListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showCNRParking();
			}
		};

		bikeParkingCard = view.findViewById(R.id.dashboard_card_bike_parking);
		ciclopiZoneTV = (TextView) view.findViewById(R.id.ciclopiZoneTV);
		ciclopiBikesTV = (TextView) view.findViewById(R.id.ciclopiBikesTV);
		ciclopiSlotsTV = (TextView) view.findViewById(R.id.ciclopiSlotsTV);
		ciclopiSlotsLabel = (TextView) view.findViewById(R.id.ciclopi_slots_label);
		ciclopiBikesLabel = (TextView) view.findViewById(R.id.ciclopi_bikes_label);
		locationErrorTV = (TextView) view.findViewById(R.id.location_errorTV);
		openLocSettings = (TextView) view.findViewById(R.id.open_loc_settingsTV);

		// Parking and coins are shown only to CNR users
		if (!user.workplace.toUpperCase().contains("CNR")) {
			// The match is a case-insensitive substring, so a workplace such as "cnr pisa" keeps
			// both cards; workplace must not be null or toUpperCase throws.
			parkingCard.setVisibility(View.GONE);
			coinsCard.setVisibility(View.GONE);
		}//if
		parkingCard.setOnClickListener(showParkingListener);
		coinsCard.setOnClickListener(showParkingListener);

		tripCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// trip stays null until a dashboard with a next trip arrives, so taps before then
				// do nothing.
				if (trip != null) {
					startActivity(RideDetailsAcceptedActivity.detailsForTripIntent(getActivity(), trip));
				} // if
			} // onClick
		});
		reputationCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(AllFeedbackActivity.showFeedbackForUser(getActivity(), user.userId));
			} // onClick
		});

		// Follows the device's 12/24-hour setting.
		timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
		offeredKm = getString(R.string.offered_km);
		acceptedKm = getString(R.string.accepted_km);
		// The chart is a static display: no touch, zoom, left axis or legend, and it starts with
		// an empty BarData until populateView supplies real data.
		sharedKmProgress.setDescription(null);
		sharedKmProgress.setDrawGridBackground(false);
		sharedKmProgress.setTouchEnabled(false);
		sharedKmProgress.setPinchZoom(false);
		sharedKmProgress.setDoubleTapToZoomEnabled(false);
		sharedKmProgress.setClickable(false);
		sharedKmProgress.getAxisLeft().setEnabled(false);
		sharedKmProgress.getLegend().setEnabled(false);
		sharedKmProgress.setData(new BarData());
		fetchData();
		mainActivity = (MainActivity) getActivity();
		// onLocationUpdate unregisters after handling one update, so each registration leads to
		// one bike-station lookup.
		mainActivity.registerForLocationUpdates(this);
		return view;
	} // onCreateView

	@Override
	public void onResume() {
		super.onResume();
		// When a full fetch is running its answer refreshes parking anyway, so no extra request is
		// sent.
		if (!fetching) {
			SmartParkingManager.getDefault(getActivity()).getParkingInfo(new CustomRequest.HttpErrorListener() {
				@Override
				public void onError(HttpError e) {
					Log.e(TAG, "Failed to update parking info: " + e);
				}
			}, new CustomRequest.ResponseListener() {
				@Override
				public void onResponse(Object res) {
					if (res instanceof SmartParkingManager.ParkingInfo) {
						SmartParkingManager.ParkingInfo pi = (SmartParkingManager.ParkingInfo) res;
						// Without a dashboard the parking answer is dropped; the old counts are
						// kept so the counters animate from them, for example from 12 up to 15.
						if (dashboard != null) {
							int prevFreeSlots = dashboard.freeSlots;
							int prevFreeHandicap = dashboard.freeHandicapSlots;
							dashboard.freeSlots = pi.free_slot;
							dashboard.freeHandicapSlots = pi.free_slot_H;
							populateParkingInfo(prevFreeSlots, prevFreeHandicap);
						} // if
					} else {
						Log.e(TAG, "Failed to update parking info: expecting ParkingInfo, got " +
								res.getClass().getSimpleName());
					} // else
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		// A dashboard answer for a screen that is gone is dropped.
		Networking.getInstance(getActivity()).cancelAllRequest(TAG);
		super.onDestroyView();
	}

	@Override
	public void onRefresh() {
		// Resets the bike card, then refetches; registering again is needed because the previous
		// location update unregistered this fragment.
		ciclopiSlotsLabel.setVisibility(View.GONE);
		ciclopiBikesLabel.setVisibility(View.GONE);
		locationErrorTV.setVisibility(View.GONE);
		openLocSettings.setVisibility(View.GONE);
		ciclopiWheel.show();
		fetchData();
		mainActivity.registerForLocationUpdates(this);
	}


	@Override
	public void onError(HttpError e) {
		Log.e(TAG, "Failed to fetch dashboard info: " + e);
		// Clearing the flag lets onResume send parking updates again after a failure.
		fetching = false;
		mSwipeRefreshLayout.setRefreshing(false);

		// Only NETWORK_UNAVAILABLE gets its own message; every other error shows the generic one,
		// with a retry action that reruns fetchData.
		int messageRes = (HttpError.NETWORK_UNAVAILABLE == e) ? R.string.error_network_unavailable : R.string.error_failed_to_fetch_dashboard;
		Snackbar snackbar = Snackbar.make(mCoordinatorLayout, messageRes, Snackbar.LENGTH_INDEFINITE);
		snackbar.setAction(R.string.action_retry, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchData();
			}
		});
		snackbar.show();
		// Fallback contents: parking unknown, reputation from the locally stored user, coins as
		// placeholders.
		parkingFreeSlots.setText(R.string.text_unknown);
		parkingHandicapSlots.setText(R.string.text_unknown);
		User u = User.getCurrentUser(getActivity());
		// One decimal in the default locale, so 3.96 shows as "4.0" and the separator may be a
		// comma.
		reputation.setText(String.format("%.1f", u.reputation));
		reputationStars.setValue(u.reputation);
		availableCoins.setText(NULL_COINS);
		totalCoins.setText(NULL_COINS);
	} // onError

	@Override
	public void onResponse(Object res) {
		fetching = false;
		mSwipeRefreshLayout.setRefreshing(false);

		// A body of the wrong type is handled as HttpError.UNKNOWN, giving the user the same retry
		// snackbar.
		if (!(res instanceof Dashboard)) {
			Log.e(TAG, "Response isn't Dashboard object but " + res.getClass());
			onError(HttpError.UNKNOWN);
		} else {
			dashboard = (Dashboard) res;
			populateView();
			// Registering after each successful load makes the bike card refresh together with the
			// dashboard.
			mainActivity.registerForLocationUpdates(this);
		}
	} // onResponse

	@Override
	public void onDataAvailable(List<Ciclopi> data) {
		// A null or empty list leaves the bike card unchanged with the wheel still showing.
		if (data != null && !data.isEmpty()) {

			// Compute distances from current location
			for (Ciclopi ciclopi : data) {
				float[] distance = new float[1];
				// Location.distanceBetween writes the distance in metres into distance[0];
				// lastKnownLocation is set by onLocationUpdate before it requests this data.
				Location.distanceBetween(ciclopi.latitude, ciclopi.longitude, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), distance);
				ciclopi.distance = distance[0];
			} // for

			// Sort data by distance
			Collections.sort(data);

			// Populate view with data from closest Ciclopi
			populateCiclopiInfo(data.get(0));
		}
	} // onDataAvailable

	private void fetchData() {
		// Bike values stay hidden and the wheel spins until a station arrives;
		// checkLocationEnabled may hide the wheel at once and show the settings link instead.
		ciclopiSlotsLabel.setVisibility(View.GONE);
		ciclopiBikesLabel.setVisibility(View.GONE);
		ciclopiSlotsTV.setVisibility(View.GONE);
		ciclopiBikesTV.setVisibility(View.GONE);
		locationErrorTV.setVisibility(View.GONE);
		openLocSettings.setVisibility(View.GONE);
		ciclopiWheel.show();
		checkLocationEnabled();

		// Set before the request is queued so onResume sees it immediately.
		fetching = true;
		Log.d(TAG, "Fetching dashboard data");
		// Posting defers the indicator until the layout has run its queued work, which matters
		// when called from onCreateView before the view is laid out.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
			}
		});
		// GET to a URL built from the access token, parsed into Dashboard with its own Gson; this
		// fragment receives both success and error callbacks.
		CustomRequest r = CustomRequest.Builder
				.get(WebServiceHelper.getDashboardUrl(accessToken.getToken()))
				.setReturnType(Dashboard.class)
				.setResponseGson(Dashboard.getGson())
				.setErrorListener(this)
				.setListener(this)
				.build();
		r.setTag(TAG);
		Networking.getInstance(getActivity()).addToQueue(r);
	} // fetchData

	/**
	 * Animates the two parking counters from the given previous values to those now in dashboard,
	 * which must be non-null.
	 */
	private void populateParkingInfo(int prevFreeSlots, int prevFreeHandicapSlots) {
		if (slotsString == null) {
			slotsString = " " + getString(R.string.slots);
		}//if

		// ValueAnimator exists from API 11; older devices get the final text directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (counterEvaluator == null) {
				counterEvaluator = new TypeEvaluator<Integer>() {
					@Override
					public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
						// Linear interpolation rounded to an int: start 10, end 20, fraction 0.35
						// gives 13.5, rounded to 14.
						return Math.round((endValue - startValue) * fraction + startValue);
					}
				};
			}//if

			// Object values need an evaluator to interpolate, hence counterEvaluator; both
			// counters run in parallel for 1.5 s.
			ValueAnimator freeSlots = new ValueAnimator();
			ValueAnimator handicapSlots = new ValueAnimator();
			freeSlots.setObjectValues(prevFreeSlots, dashboard.freeSlots);
			handicapSlots.setObjectValues(prevFreeHandicapSlots, dashboard.freeHandicapSlots);
			freeSlots.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onAnimationUpdate(ValueAnimator animation) {
					parkingFreeSlots.setText(animation.getAnimatedValue() + slotsString);
				}
			});
			handicapSlots.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onAnimationUpdate(ValueAnimator animation) {
					parkingHandicapSlots.setText(animation.getAnimatedValue() + slotsString);
				}
			});
			freeSlots.setEvaluator(counterEvaluator);
			handicapSlots.setEvaluator(counterEvaluator);
			freeSlots.setDuration(1500);
			handicapSlots.setDuration(1500);

			freeSlots.start();
			handicapSlots.start();
		} else {
			parkingFreeSlots.setText(dashboard.freeSlots + slotsString);
			parkingHandicapSlots.setText(dashboard.freeHandicapSlots + slotsString);
		}//else
	}

	private void populateParkingInfo() {
		// After a full load the counters count up from zero.
		populateParkingInfo(0, 0);
	} // populateParkingInfo

	private void populateCiclopiInfo(Ciclopi cicl) {
		if (ciclopiWheel != null) {
			// The wheel is hidden whether or not a station was given.
			ciclopiWheel.hide();
		}//if
		// A null station leaves the values hidden, but the card still becomes clickable below.
		if (cicl != null) {
			ciclopiSlotsLabel.setVisibility(View.VISIBLE);
			ciclopiBikesLabel.setVisibility(View.VISIBLE);
			ciclopiSlotsLabel.setText(R.string.ciclopi_slots);
			ciclopiBikesLabel.setText(R.string.ciclopi_bikes);
			ciclopiSlotsTV.setVisibility(View.VISIBLE);
			ciclopiBikesTV.setVisibility(View.VISIBLE);

			ciclopiZoneTV.setText(cicl.name);
			ciclopiSlotsTV.setText(String.valueOf(cicl.empty_slots));
			ciclopiBikesTV.setText(String.valueOf(cicl.free_bikes));
		} // if

		// The click target is attached only once a station was loaded; checkLocationEnabled
		// removes it when location is off.
		bikeParkingCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).showBikeParking();
			}
		});
	} // populateCiclopiInfo


	private void populateUpcomingTrip(Trip trip) {
		if (trip == null) {
			upcomingTrip.setVisibility(View.GONE);
			upcomingTripNone.setVisibility(View.VISIBLE);
		} else {
			upcomingTrip.setVisibility(View.VISIBLE);
			upcomingTripNone.setVisibility(View.GONE);

			// Day label: a start on today's calendar day gives the "today" string, a start before
			// the sunday cut-off gives the weekday name, anything else gives weekday and date.
			DateTime today = new DateTime().withTimeAtStartOfDay();
			DateTime startTimeDate = new DateTime(trip.startTime);
			String day;
			if (today.isEqual(startTimeDate.withTimeAtStartOfDay())) {
				day = getActivity().getString(R.string.today);
			} else if (trip.startTime.before(sunday.getTime())) {
				day = thisWeekFormat.format(trip.startTime);
			} else {
				day = nextWeekFormat.format(trip.startTime);
			}//else
			upcomingTripTime.setText(String.format(getString(R.string.format_trip_start_time), day, timeFormat.format(trip.startTime)));
			if (trip.arrivalTime != null || trip.length != null) {
				String duration = "";
				String about = getString(R.string.about);
				if (trip.arrivalTime != null) {
					// Minutes from start to arrival: 95 gives "<about> 1 h 35 min", 45 gives
					// "<about> 45 min", 120 gives "<about> 2 h".
					long diff = new Duration(startTimeDate, new DateTime(trip.arrivalTime)).getStandardMinutes();
					duration = (diff >= 60 ? about + " " + ((int) diff / 60) + " h" : about);
					if (diff % 60 > 0) {
						duration += " " + diff % 60 + " min";
					}//if
				}//if
				if (trip.length != null) {
					// The separator is added only when the text holds more than the bare "about"
					// word, so a zero-minute trip shows "<about> 12.3 km" rather than a dangling
					// dash.
					if (!("".equals(duration) || about.equals(duration))) {
						duration += " - ";
					}//if
					// Length is divided by 1000 and shown with one decimal, for example 12340
					// becomes "12.3 km".
					duration += String.format("%.1f km", trip.length / 1000f);
				}//if
				upcomingTripDuration.setText(duration);
				upcomingTripDuration.setVisibility(View.VISIBLE);
			}//if
			upcomingTripStartingPoint.setText(trip.startAddress);
			upcomingTripDestination.setText(trip.endAddress);
		} // else
	} // populateUpcomingTrip

	private void populateView() {
		if (dashboard != null) {
			// While the fragment has no activity it retries every 500 ms on the current thread's
			// looper, as long as dashboard stays non-null.
			if (getActivity() == null) {
				// not ready yet
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						populateView();
					}
				}, 500);
			} else {
				populateParkingInfo();

				// Stored so the trip card's click handler can open this trip's details.
				trip = dashboard.nextTrip;
				populateUpcomingTrip(trip);

				reputationStars.setValue(dashboard.reputation);
				reputation.setText(String.format("%.1f", dashboard.reputation));
				// Both coin values must be non-null, since toString is called on them.
				availableCoins.setText(dashboard.availableCoins.toString());
				totalCoins.setText(dashboard.totalCoins.toString());
				// Sum of both directions, for example 12.5 offered plus 7.5 accepted shows 20.0 in
				// the shared-km text.
				Float total = dashboard.acceptedKm + dashboard.offeredKm;
				sharedKmTotal.setText(String.format(getString(R.string.text_shared_km), total));

				// Bar index 0 is offered and index 1 accepted, in the same order as the labels;
				// the colours are resource ids resolved against the activity context.
				String[] labels = new String[]{offeredKm, acceptedKm};
				ArrayList<BarEntry> entries = new ArrayList<>();
				entries.add(new BarEntry(dashboard.offeredKm, 0));
				entries.add(new BarEntry(dashboard.acceptedKm, 1));
				BarDataSet dataSet = new BarDataSet(entries, null);
				dataSet.setColors(new int[]{R.color.yellow_orange, R.color.primary}, getActivity());
				BarData data = new BarData(labels, dataSet);
				data.setDrawValues(false);

				// The animation is set before the new data, and invalidate forces the redraw.
				sharedKmProgress.animateY(1500);
				sharedKmProgress.setData(data);
				sharedKmProgress.invalidate();
			}
		}
	} // populateView

	@Override
	public void onLocationUpdate(Location location) {
		// Stored before the station fetch because onDataAvailable measures distances from it.
		lastKnownLocation = location;

		CiclopiManager.getDefault(getActivity()).fetchData(this);
		mainActivity.unRegisterForLocationUpdates(this);
	}

	private void checkLocationEnabled() {
		// A provider that throws on the query counts as disabled; when neither GPS nor network
		// location is on, the bike card loses its click target and shows an error with a link to
		// the system location settings.
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		boolean networkEnabled = false;

		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {

		}

		try {
			networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {

		}

		if (!gpsEnabled && !networkEnabled) {
			ciclopiWheel.hide();
			bikeParkingCard.setOnClickListener(null);
			locationErrorTV.setVisibility(View.VISIBLE);
			openLocSettings.setVisibility(View.VISIBLE);
			openLocSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Show system settings for location
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					getActivity().startActivity(intent);
				}
			});
		}
	}

} // DashboardFragment
