/*
 * Lets the user pick one address, as a starting point or a destination, and returns it to the
 * caller as a result extra. Once the Google API client connects, text typed in the search view
 * goes to Places autocomplete. Predictions or recent searches fill the list, and a spinner offers
 * preset places. A tapped entry gets coordinates from a place lookup or the geocoder before
 * selectAddress finishes with RESULT_OK. A map mode, opened from the menu and animated in over the
 * list, instead returns the point under its centre. fetchingResults allows one autocomplete
 * request at a time, and mResolvingError stops repeated connection-error resolutions, even across
 * recreation.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.adapter.AddressAdapter;
import it.cnr.iit.smartmobility.ui.fragment.GoogleErrorDialogFragment;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asks users to choose a starting point or a destination
 */
public class ChooseAddressActivity extends AppCompatActivity
        implements
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            ResultCallback<AutocompletePredictionBuffer>,
            OnMapReadyCallback {

    /**
     * Return param: the address chosen by the user
     */
    public static final String EXTRA_ADDRESS = "address";

    /**
     * Return param: flag indicating if destination was chosen
     */
    public static final String EXTRA_IS_DESTINATION = "is_destination";

    /**
     * Extra param: the query pre-populated in search bar, usually result of a previous search
     */
    public static final String EXTRA_QUERY_TEXT = "query_text";

    /**
     * Request code used when starting sub-activities or fragments
     */
    public static final int REQUEST_CODE_CHOOSE_ADDRESS = 1000;

    /**
     * Starts the picker from a fragment, so the result comes back to that fragment's
     * onActivityResult with REQUEST_CODE_CHOOSE_ADDRESS. The result carries EXTRA_ADDRESS and
     * echoes isDestination in EXTRA_IS_DESTINATION.
     */
    public static void chooseAddress(Fragment invoker, String previousQuery, boolean isDestination) {
        Intent intent = new Intent(invoker.getActivity(), ChooseAddressActivity.class);
        intent.putExtra(ChooseAddressActivity.EXTRA_QUERY_TEXT, previousQuery);
        intent.putExtra(ChooseAddressActivity.EXTRA_IS_DESTINATION, isDestination);
        invoker.startActivityForResult(intent, ChooseAddressActivity.REQUEST_CODE_CHOOSE_ADDRESS);
    }

    /**
     * Same as the fragment variant, but the result is delivered to the calling activity's
     * onActivityResult.
     */
    public static void chooseAddress(AppCompatActivity invoker, String previousQuery, boolean isDestination) {
        Intent intent = new Intent(invoker, ChooseAddressActivity.class);
        intent.putExtra(ChooseAddressActivity.EXTRA_QUERY_TEXT, previousQuery);
        intent.putExtra(ChooseAddressActivity.EXTRA_IS_DESTINATION, isDestination);
        invoker.startActivityForResult(intent, ChooseAddressActivity.REQUEST_CODE_CHOOSE_ADDRESS);
    }

    private static final String TAG = "ChooseAddressActivity";
    /**
     * Request code for the Play services resolution screen; onActivityResult reacts only to this
     * code, which differs from REQUEST_CODE_CHOOSE_ADDRESS (1001 against 1000).
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final String EXTRA_STATE_RESOLVING_ERROR = "resolving_error";

    /**
     * Spinner presets, static so every instance shares them; populateFixedPlaces clears and
     * rebuilds the list on each onCreate. selectAddress uses membership in this list to return an
     * entry as it is, without geocoding it or saving it to recent searches.
     */
    private static final List<Address> fixedAddressList = new ArrayList<>();

    private User user;

    private CoordinatorLayout mCoordinatorLayout;
    private SearchView mSearchView;
    private RecyclerView mRecyclerView;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private View mAppBarLayout;
    private View mapWrapper;

    private LoadingView loadingView;
    private Button canceButton;
    private Button okButton;

    private Animation shrinkAppBar;
    private Animation expandAppBar;
    private Animation slideUpMap;
    private Animation slideDownMap;
    private Animation shrinkContent;
    private Animation expandContent;

    private GoogleApiClient mGoogleApiClient;
    /**
     * The autocomplete request in flight, kept so that clearing the query can cancel it.
     */
    private PendingResult<AutocompletePredictionBuffer> autocompleteResults;
    private AddressAdapter autocompleteAdapter;

    /**
     * Set while a resolution screen or error dialog is showing. It is saved in onSaveInstanceState
     * and read back in onCreate, so a recreated activity neither connects nor starts a second
     * resolution meanwhile.
     */
    private boolean mResolvingError = false;
    /**
     * True from the moment an autocomplete request is sent until onResult arrives or the query is
     * cleared; while true, updateAutocompleteQuery drops new queries rather than queueing them.
     */
    private boolean fetchingResults = false;
    private boolean isMapLoaded = false;
    private boolean isMapVisible = false;

    private boolean isDestination;

    private Geocoder geocoder;

    private List<Address> recentSearches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        user = User.getCurrentUser(this);
        setContentView(R.layout.activity_choose_address);
        // The flag is restored only when a saved state exists; a fresh start begins with false, so
        // onStart connects.
        mResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_STATE_RESOLVING_ERROR, false);

        // Used to get suggestions for the address
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Initialize views
        Toolbar toolbar = (Toolbar) findViewById(R.id.choose_address_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        mSearchView = (SearchView) findViewById(R.id.choose_address_search_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.choose_address_recycler_view);
        final Spinner mFixedPlacesSpinner = (Spinner) findViewById(R.id.fixed_places_list);
        mAppBarLayout = findViewById(R.id.choose_address_appbar);
        mapWrapper = findViewById(R.id.choose_address_map_wrapper);
        canceButton = (Button) findViewById(R.id.choose_address_cancel);
        okButton = (Button) findViewById(R.id.choose_address_ok);
        loadingView = (LoadingView) findViewById(R.id.choose_address_loading);

        // Initialize search bar
        mSearchView.setEnabled(false); // Disable it until connected

        // Set search bar always expanded
        mSearchView.setIconified(false);

        Intent intent = getIntent();
        // A missing extra counts as a destination, so the hint and the returned
        // EXTRA_IS_DESTINATION both default to the destination case.
        isDestination = intent.getBooleanExtra(EXTRA_IS_DESTINATION, true);

        // Set hint
        mSearchView.setQueryHint(getString(isDestination ? R.string.hint_choose_destination :
            R.string.hint_choose_starting_point));

        // Fill-in previous searched query if needed
        if (intent.hasExtra(EXTRA_QUERY_TEXT)) {
            mSearchView.setQuery(intent.getStringExtra(EXTRA_QUERY_TEXT), true);
        }

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting queries whatever was typed, with no minimum length, though the query
                // is still dropped if a request is in flight.
                updateAutocompleteQuery(query.trim());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Length is measured before trimming. Clearing the field shows recent searches,
                // one or two characters do nothing and return false, and three or more query
                // autocomplete. For example "Pi" is ignored while "Pis" sends "Pis", and "ab "
                // passes the length check and sends "ab".
                boolean isEmpty = newText.length() == 0;
                boolean isLongEnough = newText.length() >= 3;
                boolean handled = false;
                if (isEmpty) {
                    Log.d(TAG, "onQueryTextChange showing previous searches");
                    autocompleteAdapter.setAddressList(recentSearches);
                    if (autocompleteResults != null) {
                        autocompleteResults.cancel();
                        // A cancelled request never reaches onResult, so unlock new queries here
                        fetchingResults = false;
                    }
                    handled = true;
                } else if (isLongEnough) {
                    handled = true;
                    updateAutocompleteQuery(newText.trim());
                }
                return handled;
            }
        });
        // The search view is kept expanded, so closing it ends the whole screen as cancelled.
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
        });

        // Populate fixed places
        populateFixedPlaces();
        // Initialize fixed places, no need to query API (the address is exactly what we need)
        final ArrayAdapter<Address> fixedPlacesAdapter =
                new ArrayAdapter<>(this, R.layout.spinner_item, fixedAddressList);
        mFixedPlacesSpinner.setAdapter(fixedPlacesAdapter);
        mFixedPlacesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 holds the placeholder prompt, which has no coordinates, so it is
                // never returned; any other entry goes straight to selectAddress.
                if (position > 0) {
                    Address selectedAddress = fixedPlacesAdapter.getItem(position);
                    selectAddress(selectedAddress);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Initialize recycler view
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recentSearches = Address.getRecentAddresses(this);
        // The list starts with recent searches. onResult swaps in predictions, and emptying the
        // query swaps recent searches back in.
        autocompleteAdapter = new AddressAdapter(recentSearches,
                new AddressAdapter.OnAddressSelectedListener() {
                    @Override
                    public void onSelect(final Address address) {
                        hideKeyboard();
                        // Get actual LatLng
                        if (address instanceof Address.Google) {
                            loadingView.show();
                            String placeId = ((Address.Google) address).placeId;
                            PendingResult<PlaceBuffer> placeBufferPendingResult =
                                    Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
                            placeBufferPendingResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
                                @Override
                                public void onResult(PlaceBuffer places) {
                                    // A place is read only when the status succeeded and the
                                    // buffer holds at least one item. Otherwise the loading view
                                    // is hidden and an error is shown, and the user stays on this
                                    // screen.
                                    Place place = places.getStatus().isSuccess() && places.getCount() > 0
                                            ? places.get(0) : null;
                                    if (places.getStatus().isSuccess() && place != null) {
                                        // Setting latLng here makes selectAddress skip its
                                        // geocoder step for this entry.
                                        address.latLng = place.getLatLng();
                                        selectAddress(address);
                                    } else {
                                        loadingView.hide();
                                        Snackbar.make(mCoordinatorLayout,
                                                R.string.error_geocoding_point, Snackbar.LENGTH_SHORT).show();
                                    }
                                    // The buffer is released in both branches, after its place has
                                    // been read.
                                    places.release();
                                }
                            });
                        } else {
                            selectAddress(address);
                        }
                    }
                });
        mRecyclerView.setAdapter(autocompleteAdapter);

        // Initialize map UI
        canceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMap();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks whatever point sits under the map center. googleMap is set only in
                // onMapReady: before it there is no point to pick. The description comes from
                // reverse geocoding that point.
                if (googleMap == null) return;
                LatLng target = googleMap.getCameraPosition().target;
                Address selectedAddress = new Address(Tools.geocodePoint(geocoder, target), target, false);
                Log.d(TAG, "Address selected: " + selectedAddress);
                // The point is saved to recent searches and returned with the same two extras as
                // selectAddress, so callers handle both paths alike.
                selectedAddress.addToRecent(ChooseAddressActivity.this);
                Intent response = new Intent();
                response.putExtra(ChooseAddressActivity.EXTRA_ADDRESS, selectedAddress);
                response.putExtra(ChooseAddressActivity.EXTRA_IS_DESTINATION, isDestination);
                setResult(RESULT_OK, response);
                finish();
            }
        });

        geocoder = new Geocoder(this, Locale.getDefault()); // Used to get address from latlng
        // Map setup continues in onAttachFragment and onMapReady, which assign mapFragment and
        // googleMap.
        Tools.initMapIn(this, R.id.choose_address_map);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // While a resolution is pending the client is left disconnected; onActivityResult
        // reconnects once the user comes back with RESULT_OK.
        if (!mResolvingError) {
            Log.d(TAG, "Disconnecting to Google API");
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisting the flag keeps a rotation during resolution from launching a second
        // resolution screen.
        outState.putBoolean(EXTRA_STATE_RESOLVING_ERROR, mResolvingError);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "Disconnecting from Google API");
        // Paired with connect in onStart, so the client is connected only while the activity is
        // started; onConnected then enables the search view.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        Log.d(TAG, "Fragment attached: " + fragment.getClass().getSimpleName());
        // Only the map fragment matters here; getMapAsync later calls onMapReady, which is where
        // googleMap is set.
        if (fragment instanceof SupportMapFragment) {
            isMapLoaded = true;
            mapFragment = (SupportMapFragment) fragment;
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Whatever the result, continue and un-flag it
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Try to reconnect everything
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, even while the map is showing, instead of returning to the list.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.choose_address, menu);
        Drawable mapIcon = menu.getItem(0).getIcon();
        if (mapIcon != null) {
            // SRC_ATOP with opaque white recolours the icon's visible pixels white and keeps its
            // shape.
            mapIcon.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Up cancels like back, the map action slides the map in, and any other item falls through
        // to the superclass.
        if (android.R.id.home == item.getItemId()) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (R.id.action_choose_on_map == item.getItemId()) {
            showMap();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected to Google API");
        // Typing is allowed only once connected, since autocomplete and place lookups both need
        // the client.
        mSearchView.setEnabled(true);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Connection with Google API suspended");
        // LENGTH_INDEFINITE keeps the message on screen until dismissed; nothing here disables the
        // search view.
        Snackbar.make(mCoordinatorLayout, R.string.error_cant_reach_google, Snackbar.LENGTH_INDEFINITE).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result){
        Log.d(TAG, "Connection with Google API failed");
        // Skipped entirely while a resolution or dialog is already showing, so repeated failures
        // don't stack screens.
        if (!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    // The flag is set only if startResolutionForResult returns without throwing.
                    // If the intent can't be sent, the client simply tries to connect again.
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                    mResolvingError = true;
                    Log.d(TAG, "Trying to resolve error");
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            } else {
                // Show the localized error dialog in case of unknown error
                mResolvingError = true;
                GoogleErrorDialogFragment.newDialogForError(result.getErrorCode(),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mResolvingError = false;
                            }
                        }).show(getSupportFragmentManager());
            }
        }
    }

    @Override
    synchronized public void onResult(AutocompletePredictionBuffer predictions) {
        // Cleared first, so the next query can be sent even when this result is an error.
        fetchingResults = false;
        Log.d(TAG, "Got autocomplete predictions: " + predictions.toString());
        if (predictions.getStatus().isSuccess()) {
            List<Address> predictionList = new ArrayList<>();
            for (AutocompletePrediction prediction : predictions) {
                Address.Google address = new Address.Google(prediction.getDescription(), prediction.getPlaceId());
                predictionList.add(address);
            }
            // An empty successful result falls back to recent searches instead of an empty list. A
            // failed status leaves the current list as it is and shows a snackbar.
            if (predictionList.size() > 0) {
                autocompleteAdapter.setAddressList(predictionList);
            } else {
                autocompleteAdapter.setAddressList(recentSearches);
            }
        } else {
            Log.e(TAG, "Error in getting predictions");
            Snackbar.make(mCoordinatorLayout, R.string.error_fetching_predictions, Snackbar.LENGTH_LONG)
                    .show();
        }
        // Released only after the loop has copied each prediction into an Address.
        predictions.release();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "Got googleMap!");
        this.googleMap = googleMap;
        this.googleMap.setMyLocationEnabled(true);
        // The listener returns centerOnLastLocation's result. Returning false when no last
        // location exists lets the map run its own default handling for the button.
        this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                return centerOnLastLocation(true);
            }
        });
        // The first centring jumps without animation; invalidateOptionsMenu then rebuilds the
        // menu.
        centerOnLastLocation(false);
        invalidateOptionsMenu();
    }

    /**
     * Returns true only if a last known location existed and the camera moved to it at zoom 13.
     * getLastLocation can return null, for example before the client connects or when no fix is
     * known. Before onMapReady there is no map to move, and onMapReady centres it then.
     */
    private boolean centerOnLastLocation(boolean animate) {
        boolean handled = false;
        Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (lastLoc != null && googleMap != null) {
            LatLng latLng = new LatLng(lastLoc.getLatitude(), lastLoc.getLongitude());
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, Tools.MAP_DEFAULT_ZOOM_LEVEL);
            // animate is true only for the location button, so a tap glides there while the first
            // centring and showMap jump.
            if (animate) {
                googleMap.animateCamera(update);
            } else {
                googleMap.moveCamera(update);
            }
            handled = true;
        }
        return handled;
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                mSearchView.getWindowToken(), 0);
    }

    /**
     * The animations are built on first use and reused. The slide-down starts the list and app-bar
     * expansions from its own start callback.
     */
    private synchronized void hideMap() {
        initHideAnimations();
        mapWrapper.startAnimation(slideDownMap);
    }

    /**
     * When slideDownMap starts, it runs expandContent on the list. expandContent's start shows the
     * list and runs expandAppBar, whose start shows the app bar. The map wrapper goes GONE and
     * isMapVisible turns false only when the slide ends. The null checks build each animation and
     * its listener once.
     */
    private void initHideAnimations() {
        if (expandAppBar == null) {
            expandAppBar = AnimationUtils.loadAnimation(this, R.anim.expand);
            expandAppBar.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    mAppBarLayout.setVisibility(View.VISIBLE);
                }
                @Override public void onAnimationEnd(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
            });
        }
        if (expandContent == null) {
            expandContent = AnimationUtils.loadAnimation(this, R.anim.expand);
            expandContent.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mAppBarLayout.startAnimation(expandAppBar);
                }
                @Override public void onAnimationEnd(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}
            });
        }
        if (slideDownMap == null) {
            slideDownMap = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            slideDownMap.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    mRecyclerView.startAnimation(expandContent);
                }
                @Override public void onAnimationEnd(Animation animation) {
                    mapWrapper.setVisibility(View.GONE);
                    isMapVisible = false;
                }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    /**
     * Mirror of the hide chain. When slideUpMap starts, it shows the map wrapper and starts
     * shrinkContent, whose start runs shrinkAppBar. The app bar and the list go GONE at the end of
     * their shrinks, and isMapVisible turns true when the slide ends.
     */
    private void initShowAnimations() {
        if (shrinkAppBar == null) {
            shrinkAppBar = AnimationUtils.loadAnimation(this, R.anim.shrink);
            shrinkAppBar.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationEnd(Animation animation) {
                    mAppBarLayout.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
        }
        if (shrinkContent == null) {
            shrinkContent = AnimationUtils.loadAnimation(this, R.anim.shrink);
            shrinkContent.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    mAppBarLayout.startAnimation(shrinkAppBar);
                }
                @Override public void onAnimationEnd(Animation animation) {
                    mRecyclerView.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
        }
        if (slideUpMap == null) {
            slideUpMap = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            slideUpMap.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {
                    mapWrapper.setVisibility(View.VISIBLE);
                    mRecyclerView.startAnimation(shrinkContent);
                }

                @Override public void onAnimationEnd(Animation animation) {
                    isMapVisible = true;
                }

                @Override public void onAnimationRepeat(Animation animation) {}
            });
        }
    }

    private void populateFixedPlaces() {
        // The static list is cleared first, so rebuilding it on each onCreate doesn't append
        // duplicates.
        fixedAddressList.clear();
        // The first option is a don't care
        fixedAddressList.add(0, new Address(getResources()
                .getString(R.string.spinner_item_pick_a_place), null));
        // Presets carry fixed coordinates, so selecting one needs no API call.
        fixedAddressList.add(1, new Address(getResources()
                .getString(R.string.place_florence_airport),
                new LatLng(43.802049, 11.201362),
                false));
        fixedAddressList.add(2, new Address(getResources()
                .getString(R.string.place_pisa_airport),
                new LatLng(43.698950, 10.399450),
                false));
        // With a saved home address, home takes index 3 with its description replaced by the home
        // label, and the later presets shift down one, giving eight entries; without it there are
        // seven.
        Address userHomeAddress = Tools.getUserHomeAddress(this);
        if (userHomeAddress != null) {
            userHomeAddress.description = getString(R.string.home);
            fixedAddressList.add(3, userHomeAddress);
            fixedAddressList.add(4, Address.getCNRAddress());
            fixedAddressList.add(5, new Address(getResources()
                    .getString(R.string.place_cisanello_hospital),
                    new LatLng(43.705694800, 10.441702200),
                    false));
            fixedAddressList.add(6, new Address(getResources()
                    .getString(R.string.place_santa_chiara_hospital),
                    new LatLng(43.719798100, 10.392928900),
                    false));
            fixedAddressList.add(7, new Address(getResources()
                    .getString(R.string.place_central_station),
                    new LatLng(43.708997, 10.398212),
                    false));
        } else {
            fixedAddressList.add(3, Address.getCNRAddress());
            fixedAddressList.add(4, new Address(getResources()
                    .getString(R.string.place_cisanello_hospital),
                    new LatLng(43.705694800, 10.441702200),
                    false));
            fixedAddressList.add(5, new Address(getResources()
                    .getString(R.string.place_santa_chiara_hospital),
                    new LatLng(43.719798100, 10.392928900),
                    false));
            fixedAddressList.add(6, new Address(getResources()
                    .getString(R.string.place_central_station),
                    new LatLng(43.708997, 10.398212),
                    false));
        }
    }

    /**
     * Shows the loading view, then finishes with RESULT_OK and both extras. An address not in the
     * preset list gets coordinates from the geocoder if it lacks them and is added to recent
     * searches; presets are returned untouched.
     */
    private void selectAddress(Address address) {
        loadingView.show();

        if (!fixedAddressList.contains(address)) {
            // Get latlng if needed
            if (address.latLng == null) {
                LatLng latLng = Tools.geocodeAddress(geocoder, address.description);
                // On geocoder failure the loading view is hidden and the activity stays open, so
                // the user can choose again.
                if (latLng == null) {
                    loadingView.hide();
                    Snackbar.make(mCoordinatorLayout, R.string.error_geocoding_point,
                            Snackbar.LENGTH_LONG).show();
                    return;
                } else {
                    address.latLng = latLng;
                }
            }
            address.addToRecent(ChooseAddressActivity.this);
            Intent response = new Intent();
            response.putExtra(EXTRA_ADDRESS, address);
            response.putExtra(EXTRA_IS_DESTINATION, isDestination);
            setResult(RESULT_OK, response);
            finish();
        } else {
            Intent response = new Intent();
            response.putExtra(EXTRA_ADDRESS, address);
            response.putExtra(EXTRA_IS_DESTINATION, isDestination);
            setResult(RESULT_OK, response);
            finish();
        }
    }

    /**
     * The keyboard is hidden and the camera moved to the last known location, if any, before the
     * slide starts; if onMapReady hasn't run yet, the move is skipped.
     */
    private synchronized void showMap() {
        hideKeyboard();
        initShowAnimations();
        centerOnLastLocation(false);
        mapWrapper.startAnimation(slideUpMap);
    }

    synchronized private void updateAutocompleteQuery(String newText) {
        Log.d(TAG, "Querying for autocomplete: " + newText);
        // A query arriving while one is in flight is dropped, not queued, so the list can reflect
        // earlier text until the user types again.
        if (fetchingResults) {
            Log.d(TAG, "####### Already fetching canceling new request");
        } else {
            fetchingResults = true;
            // Predictions are biased to Tools.broadTuscanyBounds with a null filter, and
            // setResultCallback routes the buffer to this activity's onResult.
            autocompleteResults =
                    Places.GeoDataApi
                            .getAutocompletePredictions(mGoogleApiClient, newText.trim(), Tools.broadTuscanyBounds, null);
            autocompleteResults.setResultCallback(this);
        }
    }
}
