/*
 * Lets the user build a trip search from a start address, a destination, a date and time, a
 * maximum walking distance and a waiting time. The search goes through TripManager with this
 * fragment as both error and response listener, and the returned trips fill two tabs of a
 * ViewPager, one ordered by smart ranking and one by simple ranking. Address fields open
 * ChooseAddressActivity, and the result comes back in onActivityResult, where the forDestination
 * flag set at click time picks the field to fill. The search time lives in searchCalendar and is
 * kept at least one hour ahead of now by minSearchTime. An empty result triggers one automatic
 * retry with broader limits, and a second empty result shows a view offering to save a reminder.
 * Arguments carrying a query or reminder ID reload a past query and search it again.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Query;
import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.BackButtonHandler;
import it.cnr.iit.smartmobility.toolbox.BaseItemAnimator;
import it.cnr.iit.smartmobility.toolbox.RemindersManager;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.TripManager;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.activity.ChooseAddressActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsActivity;
import it.cnr.iit.smartmobility.ui.adapter.SimpleAdapter;
import it.cnr.iit.smartmobility.ui.adapter.ViewPagerAdapter;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.BaseViewHolder;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.SearchResultViewHolder;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Fragment handling a search. It displays a sort of "search card" where the user can input a query for
 * new trips. Once the results are back, they are displayed in two different RecyclerViews, each under
 * a different tab in a ViewPager.
 */
public class SearchFragment extends Fragment implements BackButtonHandler, CustomRequest.HttpErrorListener, CustomRequest.ResponseListener {

    private static final String TAG = "SearchFragment";
    public static final String ACTION_SEARCH_AGAIN = "it.cnr.iit.smartmobility.SEARCH_AGAIN_ACTION";

    /**
     * Page indexes in the ViewPager, in the order setupPagerViewsAndTabs adds the smart list and
     * then the default list; clearResults uses SMART_RESULTS_ITEM to go back to the first tab.
     */
    private static final int SMART_RESULTS_ITEM = 0;
    private static final int DEFAULT_RESULTS_ITEM = 1;
    /**
     * Hours that minSearchTime adds to the current time, so no search can start earlier than one
     * hour from now.
     */
    private static final int SEARCH_HOUR_THRESHOLD = 1;

    // Broader parameters used when the first search returns nothing.
    private static final int BROAD_WAITING_TIME = 60;
    /**
     * The broad values go straight into the retry request, not through setDistance or setWaiting,
     * so the form fields and the saved preferences keep the user's own choice.
     */
    private static final int BROAD_WALKING_DISTANCE = 2000;

    private static final Pattern NumberPattern = Pattern.compile("^([0-9]+)");
    /**
     * Shared formatters for the date and time fields and for the empty-result message; both follow
     * the device's default locale.
     */
    private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Waiting times indexed in parallel with the R.array.waitings labels: setWaiting reads
     * waitingStrings[position] and waitings[position] with the same index, so the resource must
     * have the same length and order.
     */
    private static final int[] waitings = {0, 5, 15, 30, 45, 60};
    /**
     * Walking distances indexed in parallel with R.array.distances in the same way as waitings;
     * the last entry equals BROAD_WALKING_DISTANCE.
     */
    private static final int[] distances = {0, 500, 1000, 1500, 2000};

    /**
     * Both address listeners are built once in onAttach and attached to the fields in each
     * onCreateView.
     */
    private View.OnClickListener chooseDestinationListener;
	private View.OnClickListener chooseStartingPointListener;

    private CoordinatorLayout mCoordinatorLayout;
    private LoadingView loadingView;
    private View emptySearchResults;
    private TextView emptySearchText;
    private TabLayout pagerTabs;
    private ViewPager resultPager;
    /**
     * Built lazily by showFAB and hideFAB on first use, then reused for every later show or hide.
     */
    private Animation expandFAB;
    private Animation shrinkFAB;
    private Animation rotateAnimation;

    // These are the different pagers shown in the ViewPager. Both display Trips.
    private RecyclerView smartSearchResults;
    /**
     * Filled by processFoundTrips in smart-ranking order; emptied by clearResults before each
     * search.
     */
    private SearchResultAdapter smartResultAdapter;

    private RecyclerView defaultSearchResults;
    /**
     * Receives the same trips, re-sorted by simple ranking, through setData.
     */
    private SearchResultAdapter defaultResultAdapter;

    private FloatingActionButton fab;

    private EditText startingPoint;
    private EditText destination;
    private EditText date;
    private EditText time;
    private EditText distance;
    private EditText waiting;
    private ImageButton switchFromTo;

    // Support variables for date and time selection.
    private final Calendar searchCalendar = Calendar.getInstance();
    /**
     * Looked up by tag in onCreateView so a dialog restored after a configuration change is reused
     * and gets this view's listener.
     */
    private CalendarPickerFragment datePickerFragment;
    /**
     * One instance reused for every time pick; onCreateView sets its listener and the time field's
     * click handler passes it the current search time.
     */
    private final TimePickerFragment timePickerFragment = new TimePickerFragment();

    private boolean forDestination; // Whether the user clicked on the destination button (FALSE => starting address)
    private EditText choosingEditText;
    private Address choosingAddress;
    /**
     * Both stay null until the user picks an address or a query is loaded; sendSearchQuery refuses
     * to search while either is null, and swapStartEnd exchanges them.
     */
    private Address startAddress;
    private Address endAddress;
    /**
     * Boxed so that null can mean "not chosen", which sendSearchQuery checks; onCreateView always
     * sets both through setDistance and setWaiting.
     */
    private Integer walkingDistance;
    private Integer waitingTime;
    /**
     * Cleared by sendSearchQuery and set by onResponse when it sends the broadened retry, so a
     * second empty response shows the reminder view instead of retrying again.
     */
    private boolean automaticSearch;

    // Used for keeping user preferences.
    public static final String SP_KEY_LAST_SEARCH_DISTANCE = "lastSearchDistance";
    public static final String SP_KEY_LAST_SEARCH_WAITING = "lastSearchWaiting";
    /**
     * Indexes of the last chosen distance and waiting entries; sendSearchQuery saves them to
     * preferences so the next onCreateView restores the same choice.
     */
    private int distancesPosition;
    private int waitingsPosition;
    private String[] distanceStrings;
    private String[] waitingStrings;
    /**
     * ID of the last non-empty response, sent to RideDetailsActivity with each selected trip; it
     * stays null before any results arrive.
     */
    private Integer queryId;

    /**
     * Orders trips by ascending smartRankingPosition and puts null trips last. Example: positions
     * 2 and 5 give 2 - 5 = -3, so the trip ranked 2 comes first.
     */
    private final Comparator<? super Trip> smartComparator = new Comparator<Trip>() {
        @Override
        public int compare(Trip t1, Trip t2) {
            if (t1 == null) {
                return 1;
            } else if (t2 == null) {
                return -1;
            } else {
                return t1.smartRankingPosition - t2.smartRankingPosition;
            }
        }
    };

    /**
     * Same ordering as smartComparator but on simpleRankingPosition; used for the second tab.
     */
    private final Comparator<? super Trip> simpleComparator = new Comparator<Trip>() {
        @Override
        public int compare(Trip t1, Trip t2) {
            if (t1 == null) {
                return 1;
            } else if (t2 == null) {
                return -1;
            } else {
                return t1.simpleRankingPosition - t2.simpleRankingPosition;
            }
        }
    };

    /**
     * Read in onAttach and sent with every TripManager and RemindersManager call made here.
     */
    private AccessToken mAccessToken;

    /**
     * The intent extras become the fragment arguments; parseArguments reads a "queryId" or
     * "reminderId" string from them once the view exists. Null extras mean parseArguments does
     * nothing.
     */
    public static SearchFragment searchAgainFromIntent(Intent intent) {
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(intent.getExtras());
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAccessToken = AccessToken.currentToken(getActivity());
        // Load these once for all.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
        // Each address field records in forDestination which one was clicked before opening the
        // chooser with the field's current text, because onActivityResult only receives the
        // address and must know where to put it.
        chooseStartingPointListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forDestination = false;
                String description = String.valueOf(((EditText) v).getText());
                ChooseAddressActivity.chooseAddress(SearchFragment.this, description, false);
            }
        };
        chooseDestinationListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forDestination = true;
                String description = String.valueOf(((EditText) view).getText());
                ChooseAddressActivity.chooseAddress(SearchFragment.this, description, true);
            }
        };
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        mCoordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinator_layout);
        loadingView = (LoadingView) v.findViewById(R.id.search_loading);
        emptySearchResults = v.findViewById(R.id.empty_search_results);
        emptySearchText = (TextView) v.findViewById(R.id.empty_search_text);
        startingPoint = (EditText) v.findViewById(R.id.search_cnr);
        destination = (EditText) v.findViewById(R.id.search_address);
        date = (EditText) v.findViewById(R.id.search_date);
        time = (EditText) v.findViewById(R.id.search_time);
        distance = (EditText) v.findViewById(R.id.search_distance);
        waiting = (EditText) v.findViewById(R.id.search_wait);
        switchFromTo = (ImageButton) v.findViewById(R.id.switch_from_to);
        resultPager = (ViewPager) v.findViewById(R.id.viewpager);
        pagerTabs = (TabLayout) v.findViewById(R.id.tabs);
        fab = (FloatingActionButton) v.findViewById(R.id.search_fab);
        Button addReminderButton = (Button) v.findViewById(R.id.button_add_reminder);

        // Must run before parseArguments, which can call clearResults on the adapters created
        // here.
        setupPagerViewsAndTabs(resultPager, pagerTabs);

        startingPoint.setOnClickListener(chooseStartingPointListener);
		destination.setOnClickListener(chooseDestinationListener);
        // A picker still open from before a rotation gets this screen's listener.
        datePickerFragment = (CalendarPickerFragment) getFragmentManager().findFragmentByTag(CalendarPickerFragment.TAG);
        // Without a restored picker, a fresh one is created with the search-date title.
        if (datePickerFragment == null) datePickerFragment = CalendarPickerFragment
                .newInstance(getResources().getString(R.string.alert_title_search_date), false);
        datePickerFragment.setListener(new CalendarPickerFragment.DateSelectedListener() {
            @Override
            public void onDateSelected(List<Date> dates) {
                // An empty selection leaves searchCalendar's day unchanged but still redraws the
                // field. Only year, month and day are copied, so the chosen hour and minute
                // survive a date change.
                if (dates.size() > 0) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(dates.get(0));

                    searchCalendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
                    searchCalendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
                    searchCalendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
                }

                date.setText(dateFormat.format(searchCalendar.getTime()));
                showFAB();
            }
        });
        timePickerFragment.setTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // The new hour and minute are tried on a copy first, so a rejected time leaves
                // searchCalendar untouched. Example: at 14:20 the minimum is 15:20 today; picking
                // 15:00 today fails the before() test, shows the past-time alert, and the field is
                // redrawn with the old time.
                Calendar c = Calendar.getInstance();
                c.setTime(searchCalendar.getTime());
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);

                if (minSearchTime(false).before(c.getTime())) {
                    searchCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    searchCalendar.set(Calendar.MINUTE, minute);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.error_cant_search_in_past)
                            .setPositiveButton(R.string.button_ok, null)
                            .create().show();
                }

                time.setText(timeFormat.format(searchCalendar.getTime()));
                showFAB();
            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag check stops a second dialog opening if the field is tapped while one is
                // showing; the picker opens with the current search day selected.
                if (getFragmentManager().findFragmentByTag(CalendarPickerFragment.TAG) == null) {
                    datePickerFragment.setSelectedDays(Arrays.asList(searchCalendar.getTime()));
                    datePickerFragment.show(getFragmentManager(), CalendarPickerFragment.TAG);
                }
            }
        });
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFragmentManager().findFragmentByTag(TimePickerFragment.TAG) == null) {
                    timePickerFragment.setCalendar(searchCalendar.getTime());
                    timePickerFragment.show(getFragmentManager(), TimePickerFragment.TAG);
                }
            }
        });
        distanceStrings = getResources().getStringArray(R.array.distances);
        // Fix some html tags.
        distanceStrings[3] = String.valueOf(Html.fromHtml(distanceStrings[3]));
        distance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title_pick_distance)
                                .setItems(distanceStrings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // which is the tapped row, so it indexes distanceStrings
                                        // and distances alike.
                                        setDistance(which);
                                        showFAB();
                                    }
                                })
                                .create().show();
            }
        });
        waitingStrings = getResources().getStringArray(R.array.waitings);
        waiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_title_pick_waiting_time)
                        .setItems(waitingStrings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setWaiting(which);
                                showFAB();
                            }
                        })
                        .create().show();
            }
        });
        // A missing key gives -1, and a value stored under the key with another type throws
        // ClassCastException, also mapped to -1; setDistance turns -1 into the last entry, so a
        // first launch starts with the widest distance.
        int lastDistance;
        try {
            lastDistance = Tools.readPreferences(getActivity())
                    .getInt(SP_KEY_LAST_SEARCH_DISTANCE, -1);
        } catch (ClassCastException ignored) {
            lastDistance = -1;
        }
        setDistance(lastDistance);

        int lastWaiting;
        try {
            lastWaiting = Tools.readPreferences(getActivity())
                    .getInt(SP_KEY_LAST_SEARCH_WAITING, -1);
        } catch (ClassCastException ignored) {
            lastWaiting = -1;
        }
        // Same restore rule as the distance: missing or mistyped preference selects the last
        // waiting entry.
        setWaiting(lastWaiting);

        switchFromTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFromTo.startAnimation(rotateAnimation);
                // The animation only spins the button; swapStartEnd exchanges the addresses and
                // the field texts.
                swapStartEnd();
                showFAB();
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All validation happens inside sendSearchQuery, which also hides this button
                // while the search runs.
                sendSearchQuery();
            }
        });
        addReminderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reminder takes the same values a search would send: both addresses as
                // coordinates, the chosen distance and waiting time, and the start time from
                // searchCalendar in milliseconds. The loading view stays up until one of the two
                // callbacks fires.
                loadingView.show();
                Reminder newReminder = new Reminder();
                newReminder.startPoint =
                        new GeoPoint(startAddress.latLng.latitude, startAddress.latLng.longitude);
                newReminder.destPoint =
                        new GeoPoint(endAddress.latLng.latitude, endAddress.latLng.longitude);
                newReminder.maxWalkingDistance = walkingDistance;
                newReminder.waitingTime = waitingTime;
                newReminder.startTime = new Timestamp(searchCalendar.getTimeInMillis());

                RemindersManager.saveRemoteReminderForNewResults(newReminder, getActivity(), mAccessToken,
                        new CustomRequest.HttpErrorListener() {
                            @Override
                            public void onError(HttpError error) {
                                Log.e(TAG, "Failed to add reminder: " + error);
                                loadingView.hide();
                                Snackbar.make(mCoordinatorLayout, R.string.error_adding_reminder, Snackbar.LENGTH_LONG)
                                        .show();
                            }
                        }, new CustomRequest.SuccessListener() {
                            @Override
                            public void onSuccess() {
                                loadingView.hide();
                                Snackbar.make(mCoordinatorLayout, R.string.new_reminder_created, Snackbar.LENGTH_LONG)
                                        .show();
                                // On success the empty-results view is hidden as well as the
                                // loading view.
                                emptySearchResults.setVisibility(View.GONE);
                            }
                        });
            }
        });

        // The first search time is the minimum rounded up by Tools.timeRoundedByNextHalf; onResume
        // later uses the unrounded minimum only to push a stale time forward.
        searchCalendar.setTime(minSearchTime(true));
        date.setText(dateFormat.format(searchCalendar.getTime()));
        time.setText(timeFormat.format(searchCalendar.getTime()));

        JodaTimeAndroid.init(getActivity());

        // Runs last, once every view, adapter and picker is set up, because a loaded query fills
        // the fields and starts a search immediately.
        parseArguments(getArguments());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the screen was away the chosen time may have fallen behind now plus one hour; if
        // so it is moved up to that unrounded minimum and both fields redrawn. Example: chosen
        // 10:00, resumed at 9:30, minimum 10:30, so the time becomes 10:30.
        Date minTime = minSearchTime(false);
        Log.d(TAG, "Current calendar: " + searchCalendar.getTime() + " - min time: " + minTime);
        if (searchCalendar.getTime().before(minTime)) {
            searchCalendar.setTime(minTime);
            date.setText(dateFormat.format(searchCalendar.getTime()));
            time.setText(timeFormat.format(searchCalendar.getTime()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // forDestination, set by the click listener that opened the address chooser, decides which
        // field the address fills. A result without an "address" extra changes nothing.
        if (ChooseAddressActivity.REQUEST_CODE_CHOOSE_ADDRESS == requestCode) {
            // The user picked an address.
            if (Activity.RESULT_OK == resultCode) {
                // Only a result carrying the address extra is used; a cancelled or empty result
                // leaves both fields as they were.
                if (data.hasExtra(ChooseAddressActivity.EXTRA_ADDRESS)) {
                    updateAddress((Address) data.getParcelableExtra(ChooseAddressActivity.EXTRA_ADDRESS));
                }
            }
        } else if (RideDetailsActivity.REQUEST_CODE_JOIN_RIDE == requestCode && Activity.RESULT_OK == resultCode && data.hasExtra(RideDetailsActivity.EXTRA_TRIP)) {
            Log.d(TAG, "User joined a ride");
            // Notify the activity that we have added rides.
            ((MainActivity) getActivity()).showAcceptedRidesAdding((Trip) data.getParcelableExtra(RideDetailsActivity.EXTRA_TRIP));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Every pending TripManager request is cancelled first; returning false leaves the back
        // press for the caller to handle.
        Log.d(TAG, "Canceling all requests");
        TripManager.cancelAll(getActivity());
        return false;
    }

    @Override
    public void onBackPressed() { /* Nope */ }

    @Override
    public void onError(HttpError error) {
        // Serves both the user's search and the broadened retry; the search button comes back so
        // the user can try again after the error message.
        loadingView.hide();
        showFAB();
        Log.e(TAG, "Request error: " + error);
        Snackbar.make(mCoordinatorLayout, R.string.error_failed_to_fetch_trips, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(Object response) {
        // Any other response type just ends the loading state and restores the search button
        // without touching the results.
        if (!(response instanceof Trip.ResultWrapper)) {
            Log.d(TAG, "Not a trip response, WTF?! " + response.toString());
            // Well, I guess we simply got out of the loading state.
            loadingView.hide();
            showFAB();
            return;
        }
        Trip.ResultWrapper tripResponse = (Trip.ResultWrapper) response;
        if (tripResponse.isEmpty()) {
            if (!automaticSearch) {
                // Make new request, this time with broader conditions.
                Log.d(TAG, "Empty result set, resubmitting with broader params");
                // Set before sending so that the retry's empty response takes the else branch.
                // Example: a search with 500 walking and 15 waiting that finds nothing is resent
                // once with 2000 and 60.
                automaticSearch = true;
                TripManager.searchTrips(getActivity(), mAccessToken, this, this, startAddress, endAddress,
                        new Timestamp(searchCalendar.getTimeInMillis()), Integer.valueOf(BROAD_WALKING_DISTANCE),
                        Integer.valueOf(BROAD_WAITING_TIME));
            } else {
                // Easy: simply display a message proposing to add a reminder.
                Log.d(TAG, "Empty result set, showing 'add reminder'");
                // The message names the date and time that were searched, both taken from
                // searchCalendar.
                emptySearchText.setText(String.format(
                        getString(R.string.text_empty_search_reminder),
                        dateFormat.format(searchCalendar.getTime()),
                        timeFormat.format(searchCalendar.getTime())));
                loadingView.hide();
                showEmptyView();
            }
        } else {
            // Perfect data. Save the query ID and show the results.
            queryId = tripResponse.queryId;
            emptySearchResults.setVisibility(View.GONE);
            Log.d(TAG, "Found " + tripResponse.trips.size() + " trips");
            loadingView.hide();
            // The adapters were emptied by clearResults before the first request, so the trips
            // from this response are the only items shown.
            processFoundTrips(tripResponse.trips);
        }
    }

    /**
     * Reads an ID string from the arguments; "queryId" is checked before "reminderId", so it wins
     * when both exist. A missing or non-numeric string makes parseInt throw NumberFormatException,
     * which is only logged and nothing loads. Both fetches share listeners that hide the loading
     * view and, for a Query, fill the form and search it.
     */
    public void parseArguments(Bundle args) {
        if (args == null) {
            return;
        }
        CustomRequest.HttpErrorListener errorListener = new CustomRequest.HttpErrorListener() {
            @Override
            public void onError(HttpError error) {
                Log.e(TAG, "Failed to fetch query: " + error);
                loadingView.hide();
                Snackbar.make(mCoordinatorLayout, R.string.error_failed_to_fetch_query, Snackbar.LENGTH_LONG).show();
            }
        };
        CustomRequest.ResponseListener listener = new CustomRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                loadingView.hide();
                if (response instanceof Query) {
                    populateFromQuery((Query) response);
                }
            }
        };
        if (args.containsKey("queryId")) {
            try {
                int id = Integer.parseInt(args.getString("queryId"));
                TripManager.fetchQuery(getActivity(), mAccessToken, id, errorListener, listener);
                loadingView.show();
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Failed to parse query ID: " + nfe.getMessage());
            }
        } else if (args.containsKey("reminderId")) {
            try {
                int id = Integer.parseInt(args.getString("reminderId"));
                TripManager.fetchQueryFromReminder(getActivity(), mAccessToken, id, errorListener, listener);
                loadingView.show();
            } catch (NumberFormatException nfe) {
                Log.e(TAG, "Failed to parse query ID: " + nfe.getMessage());
            }
        }
    }

    private void clearResults() {
        // Resets to an empty state on the first tab, so results from an earlier search never mix
        // with new ones.
        hideEmptyView();
        smartResultAdapter.clear();
        defaultResultAdapter.clear();
        resultPager.setCurrentItem(SMART_RESULTS_ITEM);
    }

    private void handleError(@StringRes int stringId) {
        Snackbar.make(mCoordinatorLayout, stringId, Snackbar.LENGTH_LONG).show();
    }

    private void hideEmptyView() {
        emptySearchResults.setVisibility(View.GONE);
    }

    /**
     * The listener hides the button only when the shrink animation ends, so it stays visible while
     * it shrinks.
     */
    private void hideFAB() {
        // Need to build the animation object here because we set a listener on it.
        if (shrinkFAB == null) {
            shrinkFAB = AnimationUtils.loadAnimation(getActivity(), R.anim.shrink);
            shrinkFAB.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { /* Nothing to do */ }

                @Override
                public void onAnimationEnd(Animation animation) { fab.setVisibility(View.GONE); }

                @Override
                public void onAnimationRepeat(Animation animation) { /* Nothing to do */ }
            });
        }
        fab.startAnimation(shrinkFAB);
    }

    /**
     * Replaces every form value from the stored query, redraws the fields and searches at once
     * with the query object itself.
     */
    private void populateFromQuery(Query searchQuery) {
        // Populate the fields and start the search.
        startAddress = Address.fromPoint(getActivity(), searchQuery.startPoint);
        endAddress = Address.fromPoint(getActivity(), searchQuery.destPoint);
        searchCalendar.setTime(searchQuery.startTime);
        walkingDistance = searchQuery.maxWalkingDistance;
        waitingTime = searchQuery.waitingTime;
        startingPoint.setText(startAddress.description);
        destination.setText(endAddress.description);

        date.setText(dateFormat.format(searchCalendar.getTime()));
        time.setText(timeFormat.format(searchCalendar.getTime()));

        // Find the correct indices in the distances and waitings arrays; a value that is not in
        // them selects the last entry.
        int i;
        // Integer is unboxed for the comparison. Example: walkingDistance 1000 stops at i = 2 and
        // selects that entry; 750 runs past the end, leaving i = 5, so -1 is passed and the last
        // entry, 2000, replaces the loaded value.
        for (i = 0; i < distances.length; i++) {
            if (walkingDistance == distances[i]) {
                break;
            }
        }
        setDistance(i < distances.length ? i : -1);
        for (i = 0; i < waitings.length; i++) {
            if (waitingTime == waitings[i]) {
                break;
            }
        }
        // Same lookup for waiting time: a value such as 20, absent from waitings, ends up as the
        // last entry, 60.
        setWaiting(i < waitings.length ? i : -1);

        clearResults();
        loadingView.show();
        Log.d(TAG, "Fetching trips from query: \n" +
                "S: " + startAddress.description + "\n" +
                "D: " + endAddress.description + "\n" +
                "time: " + searchCalendar.getTime() + "\n" +
                "walk: " + walkingDistance + "\n" +
                "waiting: " + waitingTime);
        // This path does not save the distance and waiting preferences; only sendSearchQuery
        // writes them.
        TripManager.searchTrips(getActivity(), mAccessToken, this, this, searchQuery);
    }

    /**
     * The same list is sorted twice. The smart order is copied into the smart adapter item by item
     * before the second sort reorders the list, which then goes to the default adapter.
     */
    private void processFoundTrips(List<Trip> trips) {
        // Two tabs: smart ranking and simple.
        Collections.sort(trips, smartComparator);
        for (Trip trip : trips) {
            smartResultAdapter.add(trip);
        }
        Collections.sort(trips, simpleComparator);
        defaultResultAdapter.setData(trips);
    }

    private void sendSearchQuery() {
        // Checks run in order and only the first missing value is reported; nothing is sent or
        // cleared until all four are present.
        if (startAddress == null) {
            // Missing starting point.
            handleError(R.string.error_missing_starting_address);
        } else if (endAddress == null) {
            // Missing destination.
            handleError(R.string.error_missing_ending_address);
        } else if (walkingDistance == null) {
            // Missing walking distance.
            handleError(R.string.error_missing_walking_distance);
        } else if (waitingTime == null) {
            // Missing waiting time.
            handleError(R.string.error_missing_waiting_time);
        } else {
            clearResults();
            loadingView.show();
            hideFAB();
            // Each user search gets at most one broadened retry, counted from here.
            automaticSearch = false;
            Log.d(TAG, "Fetching trips for: \n" +
                    "S: " + startAddress.description + "\n" +
                    "D: " + endAddress.description + "\n" +
                    "time: " + searchCalendar.getTime() + "\n" +
                    "walk: " + walkingDistance + "\n" +
                    "waiting: " + waitingTime);
            TripManager.searchTrips(getActivity(), mAccessToken, this, this, startAddress, endAddress,
                    new Timestamp(searchCalendar.getTimeInMillis()), walkingDistance, waitingTime);

            // Save the elements' indices so we can show the correct values further down the line.
            Tools.writePreferences(getActivity())
                    .putInt(SP_KEY_LAST_SEARCH_DISTANCE, distancesPosition)
                    .apply();
            // Written after the request is sent, so the preferences hold the positions of the
            // values just searched.
            Tools.writePreferences(getActivity())
                    .putInt(SP_KEY_LAST_SEARCH_WAITING, waitingsPosition)
                    .apply();
        }
    }

    /**
     * -1 means "no valid choice" and selects the last entry; any other value must be a valid index
     * into both distanceStrings and distances. Example: -1 becomes 4, showing the last label and
     * setting walkingDistance to 2000.
     */
    private void setDistance(int position) {
        if (-1 == position) {
            position = distanceStrings.length - 1;
        }
        distance.setText(distanceStrings[position]);
        walkingDistance = distances[position];
        distancesPosition = position;
    }

    /**
     * Same rules as setDistance, applied to waitingStrings and waitings.
     */
    private void setWaiting(int position) {
        if (-1 == position) {
            position = waitingStrings.length - 1;
        }
        waiting.setText(waitingStrings[position]);
        waitingTime = waitings[position];
        waitingsPosition = position;
    }

    /**
     * Both tabs are RecyclerViews created in code with vertical lists and the same item listener,
     * so picking a trip in either tab opens the same details screen.
     */
    private void setupPagerViewsAndTabs(final ViewPager pager, final TabLayout tabs) {
        BaseViewHolder.OnItemSelectedListener<Trip> itemSelectedListener =
                new BaseViewHolder.OnItemSelectedListener<Trip>() {
                    @Override
                    public void onItemSelected(Trip trip) {
                        // Each result opens ride details together with the query ID and the user's
                        // own start and end points. A joined ride comes back through
                        // REQUEST_CODE_JOIN_RIDE.
                        Intent intent = new Intent(getActivity(), RideDetailsActivity.class);
                        // Each result opens ride details with the query ID and the user's own
                        // start and end points; a joined ride comes back through
                        // REQUEST_CODE_JOIN_RIDE in onActivityResult.
                        intent.putExtra(RideDetailsActivity.EXTRA_TRIP, trip);
                        intent.putExtra(RideDetailsActivity.EXTRA_QUERY_ID, queryId);
                        intent.putExtra(RideDetailsActivity.EXTRA_USER_REQUESTED_START_ADDRESS,
                                new GeoPoint(
                                        startAddress.latLng.latitude, startAddress.latLng.longitude));
                        intent.putExtra(RideDetailsActivity.EXTRA_USER_REQUESTED_START_ADDRESS_STRING,
                                startAddress.description);
                        intent.putExtra(RideDetailsActivity.EXTRA_USER_REQUESTED_END_ADDRESS,
                                new GeoPoint(
                                        endAddress.latLng.latitude, endAddress.latLng.longitude));
                        intent.putExtra(RideDetailsActivity.EXTRA_USER_REQUESTED_END_ADDRESS_STRING,
                                endAddress.description);
                        startActivityForResult(intent, RideDetailsActivity.REQUEST_CODE_JOIN_RIDE);
                    }
                };

        smartResultAdapter = new SearchResultAdapter(itemSelectedListener);
        smartSearchResults = new RecyclerView(getActivity());
        smartSearchResults.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        smartSearchResults.setItemAnimator(new BaseItemAnimator());
        smartSearchResults.setAdapter(smartResultAdapter);

        defaultResultAdapter = new SearchResultAdapter(itemSelectedListener);
        defaultSearchResults = new RecyclerView(getActivity());
        defaultSearchResults.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        defaultSearchResults.setItemAnimator(new BaseItemAnimator());
        defaultSearchResults.setAdapter(defaultResultAdapter);

        // Tab titles come from the order in which the two lists are added here.
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        adapter.addView(smartSearchResults, getString(R.string.tab_smart_results));
        adapter.addView(defaultSearchResults, getString(R.string.tab_default_results));
        pager.setAdapter(adapter);

        // Setup the whole tabs in a runnable in order to create the new tabs.
        tabs.post(new Runnable() {
            @Override
            public void run() {
                tabs.setupWithViewPager(pager);
            }
        });
    }

    /**
     * The search button comes back with the empty view so the user can change the form and search
     * again.
     */
    private void showEmptyView() {
        showFAB();
        emptySearchResults.setVisibility(View.VISIBLE);
    }

    /**
     * The button becomes visible as soon as the expand starts, undoing the GONE that hideFAB
     * leaves at the end of its animation.
     */
    private void showFAB() {
        // Need to build the animation object here because we set a listener on it.
        if (expandFAB == null) {
            expandFAB = AnimationUtils.loadAnimation(getActivity(), R.anim.expand);
            expandFAB.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { fab.setVisibility(View.VISIBLE); }

                @Override
                public void onAnimationEnd(Animation animation) { /* Nothing to do */ }

                @Override
                public void onAnimationRepeat(Animation animation) { /* Nothing to do */ }
            });
        }
        fab.startAnimation(expandFAB);
    }

    private void swapStartEnd() {
        // Since we deal with the attached Editables, we also swap those two beasts.
        Address temp = startAddress;
        startAddress = endAddress;
        endAddress = temp;

        // The start field's Editable is kept before setText replaces it, then given to the
        // destination field.
        Editable text = startingPoint.getText();
        startingPoint.setText(destination.getText());
        destination.setText(text);
    }

    /**
     * forDestination still holds the value set when the chooser was opened, so the address lands
     * in the field that was clicked.
     */
    private void updateAddress(Address address) {
        if (forDestination) {
            endAddress = address;
            destination.setText(address.description);
        } else {
            startAddress = address;
            startingPoint.setText(address.description);
        }

        showFAB();
    }

    /**
     * Seconds are zeroed so comparisons work at minute precision. Example: at 14:07:42 the
     * unrounded result is 15:07:00; the rounded form is left to Tools.timeRoundedByNextHalf.
     */
    private static Date minSearchTime(boolean rounded) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.HOUR, SEARCH_HOUR_THRESHOLD);
        time.set(Calendar.SECOND, 0); // Ignore seconds

        // Round up this minimum time so we give ~1 hour.
        return rounded ? Tools.timeRoundedByNextHalf(time) : time.getTime();
    }

    /**
     * Binds each Trip to a SearchResultViewHolder inflated from list_item_search_result and
     * forwards a selection to the listener given by setupPagerViewsAndTabs.
     */
    static class SearchResultAdapter extends SimpleAdapter<SearchResultViewHolder, Trip> {
        public SearchResultAdapter(BaseViewHolder.OnItemSelectedListener<Trip> viewHolderButtonListener) {
            super(SearchResultViewHolder.class, R.layout.list_item_search_result, viewHolderButtonListener);
        }
    }
}
