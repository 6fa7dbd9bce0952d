/*
 * Shows the current user's rides in two swipeable tabs, accepted and offered, each with its own
 * list view and adapter. On the first resume it queues one GET request per tab through the shared
 * networking queue. Each response listener replaces its adapter's contents, stops that tab's
 * spinner and then looks in the fragment arguments for a trip passed in by the caller, removing
 * the key so the trip is handled once. Failures from both requests pass through a single error
 * slot that shows an indefinite snackbar with a retry action and queues other errors until a timed
 * release. Results from the details screen remove a deleted trip from the offered list, or a trip
 * the passenger left from the accepted list.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsAcceptedActivity;
import it.cnr.iit.smartmobility.ui.adapter.SimpleAdapter;
import it.cnr.iit.smartmobility.ui.adapter.ViewPagerAdapter;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.AcceptedRidesViewHolder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.BaseViewHolder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.OfferedRidesViewHolder;
import it.cnr.iit.smartmobility.ui.view.MyRidesView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both fetch requests register this fragment as their error listener, so every failure arrives in
 * onError without saying which request failed.
 */
public class MyRidesFragment extends Fragment implements CustomRequest.HttpErrorListener {

    /**
     * Argument keys read and then removed by checkNewAcceptedTrip and checkNewOfferedTrip; the
     * accepted key holds a parcelable Trip, while the offered key is only tested for presence.
     */
    public static final String ARG_ACCEPTED_TRIP = "args_accepted_trip";
    public static final String ARG_OFFERED_TRIPS = "args_offered_trips";

    private static final String TAG = "MyRidesFragment";
    /**
     * Page positions in the ViewPager; they match the order in which setupViewPager adds the two
     * views (accepted first, then offered).
     */
    private static final int ACCEPTED_TRIP_INDEX = 0;
    private static final int OFFERED_TRIP_INDEX = 1;

    /**
     * How long, in milliseconds, an error holds the error slot before the next queued error may be
     * shown; the snackbar itself is shown with an indefinite length.
     */
    private static final int DURATION_LONG_MILLS = 3000;

    /**
     * Filled once by the static block and used by handleError to choose the snackbar text for each
     * error.
     */
    private static final Map<HttpError, Integer> ErrorMessageMapping = new HashMap<>();

    /**
     * Passed when the details screen is opened; onActivityResult decides what to do only from the
     * result code and the intent action.
     */
    private static final int REQUEST_CODE = 1521;

    // network
    private Networking mNetworking;

    private User user;
    private AccessToken accessToken;

    private ViewPager mViewPager;
    private AcceptedRidesAdapter mAcceptedRidesAdapter;
    private OfferedRidesAdapter mOfferedRidesAdapter;
    private MyRidesView acceptedRidesView;
    private MyRidesView offeredRidesView;

    /**
     * The error whose snackbar currently holds the slot, or null when the slot is free; the
     * delayed runnable in handleError sets it back to null.
     */
    private HttpError errorHandling = null;

    /**
     * Errors that arrived while a different error held the slot, shown oldest first as the slot
     * frees.
     */
    private List<HttpError> errorsToHandle = new ArrayList<>();

    /**
     * Set only by the two response listeners; onResume fetches both lists again until both flags
     * are true.
     */
    private boolean acceptedFetched = false;
    private boolean offeredFetched = false;

    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Retry refetches only the tab on screen, with caching off; the last branch covers any other
     * page index by refetching both tabs.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mViewPager.getCurrentItem() == ACCEPTED_TRIP_INDEX) {
                fetchAcceptedRides(false);
            } else if (mViewPager.getCurrentItem() == OFFERED_TRIP_INDEX) {
                fetchOfferedRides(false);
            } else {
                fetchData(false);
            }
        }
    };

    static {
        // Several errors share one message: UNKNOWN and BAD_REQUEST map to the fetch-failed text,
        // and INTERNAL_SERVER_ERROR, NOT_FOUND and FORBIDDEN map to the internal-server text.
        ErrorMessageMapping.put(HttpError.UNAUTHORIZED, R.string.error_login_required);
        ErrorMessageMapping.put(HttpError.UNKNOWN, R.string.error_failed_to_fetch_trips);
        ErrorMessageMapping.put(HttpError.BAD_REQUEST, R.string.error_failed_to_fetch_trips);
        ErrorMessageMapping.put(HttpError.INTERNAL_SERVER_ERROR, R.string.error_internal_server);
        ErrorMessageMapping.put(HttpError.NOT_FOUND, R.string.error_internal_server);
        ErrorMessageMapping.put(HttpError.FORBIDDEN, R.string.error_internal_server);
    }

    private final CustomRequest.ResponseListener acceptedResponseListener =
            new CustomRequest.ResponseListener() {
                @Override
                public void onResponse(Object responseData) {
                    Log.d(TAG, "onResponse got accepted rides");
                    acceptedFetched = true;
                    // Clearing before setData means an empty list or a list whose first element is
                    // not a Trip leaves the tab empty rather than showing stale rides.
                    mAcceptedRidesAdapter.clear();
                    acceptedRidesView.setRefreshing(false);
                    if (responseData instanceof List) {
                        // Only the first element is type-checked before the unchecked cast; an
                        // empty list skips setData and keeps the cleared adapter.
                        if (((List) responseData).size() > 0 && ((List) responseData).get(0)
                                instanceof Trip) {
                            //noinspection unchecked
                            mAcceptedRidesAdapter.setData((List<Trip>) responseData);
                        }
                    }
                    // Runs after the list is replaced, so a trip passed in the arguments is added
                    // to the fresh server data instead of being wiped by clear.
                    checkNewAcceptedTrip();
                }
            };

    private final CustomRequest.ResponseListener offeredResponseListener =
            new CustomRequest.ResponseListener() {
                @Override
                public void onResponse(Object responseData) {
                    Log.d(TAG, "onResponse got offered rides");
                    offeredFetched = true;
                    mOfferedRidesAdapter.clear();
                    offeredRidesView.setRefreshing(false);
                    if (responseData instanceof List) {
                        if (((List) responseData).size() > 0 && ((List) responseData).get(0)
                                instanceof Trip) {
                            //noinspection unchecked
                            mOfferedRidesAdapter.setData((List<Trip>) responseData);
                        }
                    }
                    // This can trigger handleNewOfferedTrips, which fetches the offered list
                    // again; the argument is removed first, so that second response finds nothing
                    // and stops.
                    checkNewOfferedTrip();
                }
            };

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        user = User.getCurrentUser(getActivity());
        accessToken = AccessToken.currentToken(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_my_rides, container, false);
        // Needed for onCreateOptionsMenu to be called, which adds the refresh action.
        setHasOptionsMenu(true);
        mCoordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinator_layout);
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        setupViewPager(mViewPager);

        final TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Binding the tabs is posted to the layout's message queue, so it runs after onCreateView
        // returns rather than during inflation.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(mViewPager);
            }
        });

        user = User.getCurrentUser(getActivity());
        accessToken = AccessToken.currentToken(getActivity());
        // mNetworking is assigned only here, after setupViewPager has set the refresh listeners;
        // those listeners use it only when a refresh happens later.
        mNetworking = Networking.getInstance(getActivity());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume - args: " + getArguments());
        // The first resume fetches both lists with caching allowed, and the response listeners
        // then handle any arguments. Later resumes, once both lists have arrived, only process
        // arguments set in the meantime.
        if (!hasFetchedContent()) {
            fetchData();
        } else {
            handleArguments();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
        // Only RESULT_OK with one of two actions changes a list; the trip comes back as a
        // parcelled extra, and its startTime supplies both the date and the time in the message.
        if (Activity.RESULT_OK == resultCode && RideDetailsAcceptedActivity.ACTION_TRIP_DELETED.equals(
                data.getAction())) {
            Trip deletedTrip = data.getParcelableExtra(RideDetailsAcceptedActivity.EXTRA_TRIP);
            Log.d(TAG, "Trip " + deletedTrip.tripId + " deleted, removing it from offered list");
            mOfferedRidesAdapter.remove(deletedTrip);

            // let's inform user
            Snackbar.make(mCoordinatorLayout, String.format(getString(R.string.message_trip_deleted),
                                    DateFormat.getDateFormat(getActivity()).format(deletedTrip.startTime),
                                    DateFormat.getTimeFormat(getActivity()).format(deletedTrip.startTime)),
                          Snackbar.LENGTH_LONG).show();
        } else if (Activity.RESULT_OK == resultCode && RideDetailsAcceptedActivity.ACTION_PASSENGER_REMOVED.equals(
                data.getAction())) {
            // Passenger removal maps to the accepted list, while trip deletion in the branch above
            // maps to the offered list.
            Trip deletedTrip = data.getParcelableExtra(RideDetailsAcceptedActivity.EXTRA_TRIP);
            Log.d(TAG, "Trip " + deletedTrip.tripId + " deleted, removing it from accepted list");
            mAcceptedRidesAdapter.remove(deletedTrip);

            // let's inform user
            Snackbar.make(mCoordinatorLayout,
                          String.format(getString(R.string.message_passenger_removed),
                                        DateFormat.getDateFormat(getActivity()).format(deletedTrip.startTime),
                                        DateFormat.getTimeFormat(getActivity()).format(deletedTrip.startTime)),
                          Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu before this fragment's refresh menu
        // is inflated.
        menu.clear();
        inflater.inflate(R.menu.my_rides, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Manual refresh reloads both tabs with caching turned off.
        if (R.id.action_refresh == item.getItemId()) {
            fetchData(false);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onError(HttpError error) {
        // Both spinners are stopped, because the shared listener cannot tell which of the two
        // requests failed.
        acceptedRidesView.setRefreshing(false);
        offeredRidesView.setRefreshing(false);
        handleError(error);
    }

    /**
     * Switches to the offered tab, fetches it again without caching and announces the new trip;
     * checkNewOfferedTrip calls it after consuming its argument.
     */
    public void handleNewOfferedTrips() {
        mViewPager.setCurrentItem(OFFERED_TRIP_INDEX);
        fetchOfferedRides(false);
        Snackbar.make(mCoordinatorLayout,
                      R.string.message_new_trip_offered,
                      Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Look if an accepted trip needs to be added to the list and display the new trip immediately.
     * Trip is added to the list if missing.
     *
     * @return if an accepted trip was found
     */
    private boolean checkNewAcceptedTrip() {
        boolean ret = true;
        if (getArguments() != null && getArguments().containsKey(ARG_ACCEPTED_TRIP)) {
            Log.d(TAG, "New accepted trip, adding to list");

            Trip trip = getArguments().getParcelable(ARG_ACCEPTED_TRIP);
            if (trip != null) {
                // Removing the key means the trip is added and announced only once across later
                // responses and resumes. When the key holds null it stays in the arguments, and
                // the method still returns true.
                getArguments().remove(ARG_ACCEPTED_TRIP);
                mAcceptedRidesAdapter.addIfMissing(trip);
                // let's inform user
                Snackbar.make(mCoordinatorLayout, R.string.message_new_trip_accepted,
                              Snackbar.LENGTH_SHORT).show();
            } else {
                Log.e(TAG, "No trip found in arguments!!");
            }
        } else {
            Log.d(TAG, "checkNewAcceptedTrip nothing found");
            ret = false;
        }
        return ret;
    }

    /**
     * Look if a new offered trip was created to update my-rides display and to display the new
     * one immediately.
     *
     * @return if a new offered trip was found
     */
    private boolean checkNewOfferedTrip() {
        boolean ret = true;
        if (getArguments() != null && getArguments().containsKey(ARG_OFFERED_TRIPS)) {
            // The key must be removed before handleNewOfferedTrips runs; otherwise the offered
            // response that method triggers would find the key again and refetch endlessly.
            getArguments().remove(ARG_OFFERED_TRIPS);

            handleNewOfferedTrips();
        } else {
            Log.d(TAG, "checkNewOfferedTrip nothing found");
            ret = false;
        }
        return ret;
    }

    @SuppressWarnings("SameParameterValue")
    private void fetchAcceptedRides(boolean shouldCache) {
        // Shows the accepted tab's spinner while the request runs; the response listener or
        // onError turns it off.
        acceptedRidesView.setRefreshing(true);
        // The accepted-trips URL is built from the user id and the access token, while the
        // offered-trips URL uses only the user id.
        final CustomRequest request =
                CustomRequest.Builder.get(WebServiceHelper.getUserAcceptedTripsUrl(user.userId,
                                                                                   accessToken.getToken()))
                        .setHeaderContentTypeJson()
                        .setReturnType(new TypeToken<List<Trip>>() {
                        }.getType())
                        .setResponseGson(Trip.getGson())
                        .setErrorListener(this)
                        .setListener(acceptedResponseListener)
                        .build();
        request.setTag(TAG);
        // shouldCache is true only on the fetch at first resume; swipe, retry, menu refresh and
        // new-trip handling all pass false.
        request.setShouldCache(shouldCache);
        mNetworking.addToQueue(request);
    }

    @SuppressWarnings("SameParameterValue")
    private void fetchData(boolean shouldCache) {
        // The two requests are independent, so their responses can arrive in either order; each
        // listener touches only its own tab.
        fetchAcceptedRides(shouldCache);
        fetchOfferedRides(shouldCache);
    }

    /**
     * Fetch all data from server.
     */
    private void fetchData() {
        fetchData(true);
    }

    @SuppressWarnings("SameParameterValue")
    private void fetchOfferedRides(boolean shouldCache) {
        final CustomRequest request =
                CustomRequest.Builder.get(WebServiceHelper.getUserOfferedTripsUrl(user.userId))
                        .setHeaderContentTypeJson()
                        .setReturnType(new TypeToken<List<Trip>>() {
                        }.getType())
                        .setResponseGson(Trip.getGson())
                        .setErrorListener(this)
                        .setListener(offeredResponseListener)
                        .build();
        request.setTag(TAG);
        request.setShouldCache(shouldCache);
        mNetworking.addToQueue(request);
    }

    private void handleArguments() {
        checkNewAcceptedTrip();
        checkNewOfferedTrip();
    }

    /**
     * Handle the Http error.
     *
     * @param error Http error to handle
     */
    private synchronized void handleError(HttpError error) {
        // An error equal to the one already shown is dropped rather than queued. For example, if
        // both requests fail with UNAUTHORIZED, one snackbar appears; UNAUTHORIZED followed by
        // NOT_FOUND queues NOT_FOUND, which is shown 3000 ms later.
        if (errorHandling != error) {
            // If a different error is already on screen, this one is appended to errorsToHandle
            // and shown when the slot is freed.
            if (errorHandling != null) {
                // error queued to be handled
                errorsToHandle.add(error);
                return;
            }
            Log.e(TAG, "Handling error: " + error);
            errorHandling = error;
            Snackbar snackbar = Snackbar.make(mCoordinatorLayout, ErrorMessageMapping.get(error),
                                              Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_retry, retryListener);
            snackbar.show();
            // The Handler is bound to the calling thread's looper; after the delay only the slot
            // is freed, and the indefinite snackbar is not dismissed here.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    errorHandling = null;
                    // check if we have another error waiting
                    if (errorsToHandle.size() > 0) {
                        // Takes the oldest queued error. Queued duplicates are each shown in turn;
                        // for example, NOT_FOUND queued twice behind UNAUTHORIZED gives two
                        // further releases, 3000 ms apart.
                        handleError(errorsToHandle.remove(0));
                    }
                }
            }, DURATION_LONG_MILLS);
        }
    }

    /**
     * Both lists must have arrived; if either fetch failed, the next resume refetches both tabs.
     */
    private boolean hasFetchedContent() {
        return acceptedFetched && offeredFetched;
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter();

        // One listener serves both tabs, so a tap in either list opens the same details screen,
        // whose result returns to onActivityResult.
        BaseViewHolder.OnItemSelectedListener<Trip> listener = new BaseViewHolder.OnItemSelectedListener<Trip>() {
            @Override
            public void onItemSelected(Trip trip) {
                Intent intent = RideDetailsAcceptedActivity.detailsForTripIntent(getActivity(),
                                                                                 trip);
                startActivityForResult(intent, REQUEST_CODE);
            }
        };

        acceptedRidesView = new MyRidesView(getActivity(), R.string.text_no_accepted_trips);
        mAcceptedRidesAdapter = new AcceptedRidesAdapter(listener);
        acceptedRidesView.setAdapter(mAcceptedRidesAdapter);
        // Pulling to refresh reloads only this tab, with caching off.
        acceptedRidesView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchAcceptedRides(false);
            }
        });

        offeredRidesView = new MyRidesView(getActivity(), R.string.text_no_offered_trips);
        mOfferedRidesAdapter = new OfferedRidesAdapter(listener);
        offeredRidesView.setAdapter(mOfferedRidesAdapter);
        offeredRidesView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchOfferedRides(false);
            }
        });

        // The order of addView sets the page positions that ACCEPTED_TRIP_INDEX and
        // OFFERED_TRIP_INDEX rely on.
        adapter.addView(acceptedRidesView, getString(R.string.tab_accepted));
        adapter.addView(offeredRidesView, getString(R.string.tab_offered));
        viewPager.setAdapter(adapter);
    }

    /**
     * The two adapters differ only in the view holder class and row layout passed to
     * SimpleAdapter.
     */
    static class OfferedRidesAdapter extends SimpleAdapter<OfferedRidesViewHolder, Trip> {

        public OfferedRidesAdapter(BaseViewHolder.OnItemSelectedListener<Trip> listener) {
            super(OfferedRidesViewHolder.class, R.layout.list_item_offered_rides, listener);
        }
    }

    static class AcceptedRidesAdapter extends SimpleAdapter<AcceptedRidesViewHolder, Trip> {

        public AcceptedRidesAdapter(BaseViewHolder.OnItemSelectedListener<Trip> listener) {
            super(AcceptedRidesViewHolder.class, R.layout.list_item_accepted_rides, listener);
        }
    }
}
