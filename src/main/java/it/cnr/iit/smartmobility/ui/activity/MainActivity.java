/*
 * Hosts a navigation drawer that swaps the content area between app sections, and runs a fused
 * location client whose fixes it passes on to registered listeners. Drawer taps, intents (feedback
 * reminder, search again), the offer result and onStart all go through selectMenuItem, then
 * handleNavigationMenuItemSelected, then changeFragment, then replaceFragment. selectedItemId is
 * the shared state: handleIntent sets or restores it, onSaveInstanceState saves it, and onStart
 * reapplies it. createLocationRequest builds and connects the Google API client in onCreate;
 * onStart reconnects it and onStop disconnects it, onConnected starts updates and onPause removes
 * them. The latest fix is cached in mLastLocation, so late listeners and the bike sharing screen
 * can use it.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.hdodenhof.circleimageview.CircleImageView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.notifications.FeedbackReminder;
import it.cnr.iit.smartmobility.notifications.notification.Notification;
import it.cnr.iit.smartmobility.toolbox.BackButtonHandler;
import it.cnr.iit.smartmobility.toolbox.LoginManager;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.fragment.DashboardFragment;
import it.cnr.iit.smartmobility.ui.fragment.LeaveFeedbackFragment;
import it.cnr.iit.smartmobility.ui.fragment.MainRoutesFragment;
import it.cnr.iit.smartmobility.ui.fragment.MyRidesFragment;
import it.cnr.iit.smartmobility.ui.fragment.ParkingFragment;
import it.cnr.iit.smartmobility.ui.fragment.RemindersFragment;
import it.cnr.iit.smartmobility.ui.fragment.SearchFragment;

import java.util.HashSet;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Used as the log tag throughout; the suppression only silences an unused warning.
     */
    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = "MainActivity";

    /**
     * Views and drawer toggle are looked up once in onCreate; every other method assumes they are
     * non-null.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;

    private TextView userTextView;
    private CircleImageView userImageView;

    private static final String STATE_SELECTED_ITEM = "selected_item";
    private static final int REQUEST_CODE_OFFER = 1343;

    // to give the drawer time to animate before performing other actions
    private static final int ACTIVITY_LAUNCH_DELAY = 300;

    /**
     * Menu id of the checked content section, saved under STATE_SELECTED_ITEM. Only content
     * sections are stored here, never offer, bike sharing, terms, settings or logout.
     */
    private int selectedItemId;
    /**
     * The fragment last handed to replaceFragment, tracked here rather than queried from the
     * FragmentManager. After recreation it starts as null, so the first onStart always installs a
     * fresh fragment for the restored section.
     */
    private Fragment currentFragment;
    private User user;

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private FusedLocationProviderApi fusedLocationProviderApi;

    private static final int MIN_INTERVAL = 180000; // 3 minutes
    private static final int MAX_INTERVAL = 300000; // 5 minutes
    /**
     * Built once in createLocationRequest and reused each time startLocationUpdate asks for
     * updates.
     */
    private LocationRequest locationRequest;
    /**
     * True while updates are requested; it stops onConnected from requesting them a second time,
     * and onPause clears it.
     */
    private boolean locationUpdates = false;


    /**
     * Callback for screens that want each new fix; they register through
     * registerForLocationUpdates.
     */
    public interface LocationUpdatesInterface {
        void onLocationUpdate(Location loc);
    }
    /**
     * A set, so a listener registered twice is stored and notified once (by its equals and
     * hashCode).
     */
    private Set<LocationUpdatesInterface> locationListeners = new HashSet<>();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Status bar colour can only be set from Lollipop on, and takes effect only with the
        // system bar background flag; transparency lets the drawer show beneath the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The toggle ties the toolbar's home icon to the drawer; syncState sets the icon to match
        // the drawer's current open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.cd_drawer_open, R.string.cd_drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        mNavigationView = (NavigationView) findViewById(R.id.navigation_drawer);

        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Drawer taps always rebuild the content, unlike internal callers that
                        // pass false to supply a fragment with arguments.
                        handleNavigationMenuItemSelected(menuItem, true);
                        return true;
                    }
                });

        final View header = mNavigationView.inflateHeaderView(R.layout.navigation_drawer_header);
        userTextView = (TextView) header.findViewById(R.id.header_user_name);
        userImageView = (CircleImageView) header.findViewById(R.id.header_user_image);

        // Tapping the header closes the drawer before opening the profile screen.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                startActivity(new Intent(MainActivity.this, UserProfileActivity.class));
            }
        });

        // Must run before onStart, because onStart reads selectedItemId, which handleIntent sets
        // on every branch. The location client is created afterwards, so onStart can find it.
        handleIntent(getIntent(), savedInstanceState);
        createLocationRequest();
    }



    @Override
    protected void onStop() {
        // Disconnecting here pairs with the connect in onStart, so the client only runs while the
        // activity is visible.
        if(null != mGoogleApiClient)
            mGoogleApiClient.disconnect();
        super.onStop();
    }



    @Override
    protected void onStart() {
        if(null != mGoogleApiClient)
            mGoogleApiClient.connect();

        super.onStart();
        // User data is reloaded on every start, so changes made in the profile screen show in the
        // drawer header on return.
        user = User.getCurrentUser(this);
        userTextView.setText(user.firstname + " " + user.lastname);

        Tools.loadUserImageInView(this, user, userImageView);

        // select the correct nav menu item
        selectMenuItem(selectedItemId, true);

        // Parking is hidden unless the workplace, in upper case, contains the literal "CNR".
        if (! user.workplace.toUpperCase().contains("CNR")) {
            hideItem();
        }

    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing again after restore brings the drawer icon in line with a drawer state the
        // framework restored.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent - handling new intent: " + intent);

        // No saved state is passed, so a plain relaunch intent resets the selection to the
        // dashboard.
        handleIntent(intent, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_CODE_OFFER == requestCode) {
            // Only a successful offer that returns offered trips moves the user to the rides
            // section; any other result leaves the screen as it is.
            if (RESULT_OK == resultCode && data.hasExtra(MyRidesFragment.ARG_OFFERED_TRIPS)) {
                // if the user has offered some trips...
                final MyRidesFragment fragment = new MyRidesFragment();
                fragment.setArguments(data.getExtras());

                // go to the my rides section
                selectMenuItem(R.id.menu_rides, false);

                // if the my rides section is already displayed, let it handle the new trips
                if (! replaceFragment(fragment)) {
                    Log.d(TAG, "Setting arguments");
                    ((MyRidesFragment)currentFragment).handleNewOfferedTrips();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Only the selected section is kept; currentFragment is rebuilt from it in onStart.
        outState.putInt(STATE_SELECTED_ITEM, selectedItemId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home button taps to open or close the drawer; other items fall
        // through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is resolved in order: close the drawer, let a fragment that claims the press handle
        // it, return to the dashboard, and only from the dashboard cancel pending network requests
        // and leave.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if ((currentFragment instanceof BackButtonHandler) && ((BackButtonHandler)currentFragment).handleBackPressed()) { // If the current fragment is a backButtonHandler and it wants to handle the back press
            ((BackButtonHandler)currentFragment).onBackPressed();
        } else if (R.id.menu_dashboard != selectedItemId) { // if we are not at the dashboard
            selectMenuItem(R.id.menu_dashboard, true);
        } else {
            Networking.getInstance(this).cancelAllRequests();

            super.onBackPressed();
        }
    }

    public void registerForLocationUpdates(LocationUpdatesInterface lui){
        locationListeners.add(lui);

        // A listener registering after a fix is known gets the cached location at once instead of
        // waiting up to the update interval.
        if(mLastLocation!=null) lui.onLocationUpdate(mLastLocation);
    }

    public void unRegisterForLocationUpdates( LocationUpdatesInterface lui){
        if(locationListeners.contains(lui))
            locationListeners.remove(lui);
    }


    public void showAcceptedRidesAdding(Trip trip) {
        // The accepted trip travels in the fragment arguments; replaceFragment only installs it if
        // the current section is not already a MyRidesFragment.
        final MyRidesFragment fragment = new MyRidesFragment();

        final Bundle args = new Bundle();
        args.putParcelable(MyRidesFragment.ARG_ACCEPTED_TRIP, trip);
        fragment.setArguments(args);

        selectMenuItem(R.id.menu_rides, false);
        replaceFragment(fragment);
    }


    public void showCNRParking() {
        // Passing true builds the section's default fragment, just as a drawer tap does.
        selectMenuItem(R.id.menu_parking, true);
    }

    public void showBikeParking() {
        selectMenuItem(R.id.menu_ciclopi, true);
    }



    /**
     * Maps a menu id to its action: content sections replace the fragment, while offer, bike
     * sharing, terms, settings and logout open another screen or a dialog. Unknown ids throw.
     */
    private void changeFragment(int menuItemId) {
        switch (menuItemId) {
            case R.id.menu_dashboard:
                replaceFragment(new DashboardFragment());
                break;
            case R.id.menu_search:
                replaceFragment(new SearchFragment());
                break;
            case R.id.menu_offer:
                // close the drawer to give it time to animate
                mDrawerLayout.closeDrawers();

                // The drawer is closed first, and the launch waits ACTIVITY_LAUNCH_DELAY ms so the
                // drawer can finish animating; the request code ties the result back to
                // onActivityResult.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForResult(new Intent(MainActivity.this, OfferActivity.class), REQUEST_CODE_OFFER);
                    }
                }, ACTIVITY_LAUNCH_DELAY);

                break;
            case R.id.menu_rides:
                replaceFragment(new MyRidesFragment());
                break;
            case R.id.menu_main_routes:
                replaceFragment(new MainRoutesFragment());
                break;
            case R.id.menu_reminders:
                replaceFragment(new RemindersFragment());
                break;
            case R.id.menu_feedback:
                replaceFragment(new LeaveFeedbackFragment());
                break;
            case R.id.menu_parking:
                replaceFragment(new ParkingFragment());
                break;
            case R.id.menu_ciclopi:
                // The bike sharing list gets coordinates as "lat" and "lng" extras only when a fix
                // has arrived.
                final Intent intent = new Intent(this, CiclopiListActivity.class);
                // the location may not be known yet
                if (mLastLocation != null) {
                    intent.putExtra("lat", mLastLocation.getLatitude());
                    intent.putExtra("lng", mLastLocation.getLongitude());
                }

                startActivity(intent);
                break;
            case R.id.menu_terms_and_privacy:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainActivity.this, PrivacyActivity.class));
                    }
                }, ACTIVITY_LAUNCH_DELAY);
                break;
            case R.id.menu_settings:
                mDrawerLayout.closeDrawers();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    }
                }, ACTIVITY_LAUNCH_DELAY);
                break;
            case R.id.menu_logout:
                // Asks for confirmation first; declining only dismisses the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alert_title_logout)
                        .setMessage(String.format(getString(R.string.alert_message_logout), getString(R.string.app_name)))
                        .setNegativeButton(R.string.alert_button_nope, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                // Only the error path is handled here: whether the network was
                                // down or the service failed, the message is logged and the user
                                // is logged out locally anyway.
                                LoginManager.logout(MainActivity.this, new CustomRequest.HttpErrorListener() {
                                    @Override
                                    public void onError(HttpError error) {
                                        Log.e(TAG, "Error while requesting logout from WS: " + error);

                                        int msg;

                                        if (HttpError.NETWORK_UNAVAILABLE == error) {
                                            msg = R.string.alert_message_logout_no_network;
                                        } else {
                                            msg = R.string.alert_message_logout_error;
                                        }

                                        Log.e(TAG, getString(msg));

                                        // forcing logout locally
                                        final Intent intent = new Intent(MainActivity.this, SocialLogin.class);

                                        // Clearing the task stops back from returning to this
                                        // screen after logout.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        startActivity(intent);

                                        finish();
                                    }
                                });
                            }
                        });
                builder.create().show();
                break;
            default:
                throw new RuntimeException("Unrecognized menu item");
        }
    }



    private void handleIntent(final Intent intent, final Bundle savedInstanceState) {
        Log.d(TAG, "handleIntent - action: " + intent.getAction());

        // A feedback reminder carries a trip id; -1 is used when the extra is absent.
        if (FeedbackReminder.ACTION_LEAVE_FEEDBACK_REMINDER.equals(intent.getAction())) {
            Integer tripId = intent.getIntExtra(FeedbackReminder.EXTRA_TRIP_ID, -1);
            Log.d(TAG, "handleIntent: Leaving feedback for trip " + tripId);

            // The id is removed from the stored intent, so handling this intent again yields the
            // -1 default instead of reopening the same trip.
            intent.removeExtra(FeedbackReminder.EXTRA_TRIP_ID);
            setIntent(intent);

            // The menu item is marked without building a fragment, so the prefilled fragment below
            // is the one shown.
            selectMenuItem(R.id.menu_feedback, false);

            replaceFragment(LeaveFeedbackFragment.leaveFeedbackForTrip(tripId));
        } else if (SearchFragment.ACTION_SEARCH_AGAIN.equals(intent.getAction())) {
            Log.d(TAG, "handleIntent: Searching again from intent");

            selectMenuItem(R.id.menu_search, false);
            // If SearchFragment is already current, the new search arguments are handed to it
            // instead of replacing it.
            if (! replaceFragment(SearchFragment.searchAgainFromIntent(intent))) {
                // if SearchFragment is already displayed...
                ((SearchFragment)currentFragment).parseArguments(intent.getExtras());
            }

            // The notification that launched the search is rebuilt from the extras so it can be
            // cancelled; null means it could not be rebuilt.
            Notification notification = Notification.fromBundle(this, intent.getExtras());
            if (null != notification) {
                notification.cancel();
            } else {
                Log.e(TAG, "Failed to cancel notification");
            }
        } else {
            Log.d(TAG, "handleIntent: restoring instance state - fragment " + getSupportFragmentManager().findFragmentById(R.id.content));

            // use restored selectedItemId if possible
            if (null != savedInstanceState) {
                Log.d(TAG, "Restoring selection from instanceState");

                // Restores the section saved by onSaveInstanceState when the activity is
                // recreated.
                selectedItemId = savedInstanceState.getInt(STATE_SELECTED_ITEM);
            } else {
                Log.d(TAG, "Empty instanceState, setting content to Dashboard");

                // A fresh start with no special action always opens on the dashboard.
                selectedItemId = R.id.menu_dashboard;
            }
        }
    }



    /**
     * Offer, bike sharing, terms, settings and logout open another screen or a dialog, so they never become
     * selectedItemId. This keeps back navigation and saved state pointing at a content section.
     */
    private void handleNavigationMenuItemSelected(final MenuItem menuItem, boolean shouldChangeFragment) {
        // if it's a menu item the user has clicked...
        if (
                R.id.menu_offer != menuItem.getItemId() &&
                R.id.menu_ciclopi != menuItem.getItemId() &&
                R.id.menu_terms_and_privacy != menuItem.getItemId() &&
                R.id.menu_settings != menuItem.getItemId() &&
                R.id.menu_logout != menuItem.getItemId()) {
            selectedItemId = menuItem.getItemId();

            //treat menuitem as a real checked item
            menuItem.setChecked(true);

            setTitle(menuItem.getTitle());
        }

        // The drawer closes on every selection, including those that only open another screen.
        mDrawerLayout.closeDrawers();

        if (shouldChangeFragment) {
            changeFragment(menuItem.getItemId());
        }
    }
    private void selectMenuItem(int menuItemId, boolean shouldChangeFragment) {
        // The id is resolved to the drawer's own MenuItem, so programmatic selection takes the
        // same path as a tap.
        handleNavigationMenuItemSelected(mNavigationView.getMenu().findItem(menuItemId), shouldChangeFragment);
    }

    /***
     * @param fragment New fragment
     * @return Whether the new fragment really replace current one or not
     */
    private synchronized boolean replaceFragment(final Fragment fragment) {
        Log.d(TAG, "replaceFragment " + currentFragment + " with " + fragment);

        // Fragments are compared only by class: the same section with different arguments counts
        // as already displayed and returns false, which lets callers pass new data to the existing
        // fragment.
        if ((null != currentFragment) && fragment.getClass().equals(currentFragment.getClass())) {
            Log.d(TAG, "Skipping frame replacement cause it's already displayed");

            return false;
        }

        // Set before the commit, so the next call compares against the new fragment even while the
        // transaction is still pending.
        currentFragment = fragment;

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.content, fragment).commit();

        return true;
    }

    private void hideItem()
    {
        Menu menu = mNavigationView.getMenu();
        // Only hides the parking item; nothing in this class shows it again.
        menu.findItem(R.id.menu_parking).setVisible(false);
    }

    /*GPS*/

    public void createLocationRequest() {
        // High accuracy updates, preferred every MAX_INTERVAL ms (5 minutes) but accepted as often
        // as every MIN_INTERVAL ms (3 minutes).
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(MAX_INTERVAL);
        locationRequest.setFastestInterval(MIN_INTERVAL);

        fusedLocationProviderApi = LocationServices.FusedLocationApi;
        // This activity receives connection, failure and location callbacks; connecting at once
        // means onConnected can start updates before the first onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    private void startLocationUpdate() {
        locationUpdates = true;
        // Fixes arrive in onLocationChanged on this activity.
        fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Updates can only be removed through a connected client. The flag is cleared anyway, so
        // the next onConnected requests them again.
        if (null != fusedLocationProviderApi && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        locationUpdates = false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected");
        // onConnected is the only caller that starts updates, and the flag keeps a repeated
        // connect from requesting them twice.
        if(!locationUpdates) startLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     *
     * @param location New location
     */
    @Override
    public void onLocationChanged(Location location) {

        // Cached before notifying, so the bike sharing intent and late registrants see this fix.
        mLastLocation = location;

        Log.d(TAG, "New location: " + location);
        // Each step indexes into a fresh array copy of the set rather than iterating it directly;
        // null entries are skipped.
        for (int i = 0; i < locationListeners.size(); i++) {
            LocationUpdatesInterface lui = (LocationUpdatesInterface) locationListeners.toArray()[i];
            if (lui != null) lui.onLocationUpdate(location);
        }
    }
}
