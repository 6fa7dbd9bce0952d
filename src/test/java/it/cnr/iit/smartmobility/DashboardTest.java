/*
 * Drives the main screen against the backend from end to end. Users and rides are set up through
 * the backend's HTTP API with the static helpers at the bottom. The dashboard, the drawer, and a
 * refresh that fails or whose screen is left are then checked through the real views. The helpers
 * api, apiUser, ride, join and rate build URLs and bodies as the app sends them, and return tokens
 * or trips that the tests pass back in. backend.passTime moves the server clock so that rides
 * become past. Waits go through idleUntil with a condition on the views, and content idles the
 * main looper before it reads the fragment shown.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static it.cnr.iit.smartmobility.SearchTest.offer;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarEntry;

import it.cnr.iit.smartmobility.data.Feedback;
import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Trajectory;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.activity.AllFeedbackActivity;
import it.cnr.iit.smartmobility.ui.activity.CiclopiListActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.OfferActivity;
import it.cnr.iit.smartmobility.ui.activity.PrivacyActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsAcceptedActivity;
import it.cnr.iit.smartmobility.ui.activity.SettingsActivity;
import it.cnr.iit.smartmobility.ui.activity.UserProfileActivity;
import it.cnr.iit.smartmobility.ui.fragment.DashboardFragment;
import it.cnr.iit.smartmobility.ui.fragment.LeaveFeedbackFragment;
import it.cnr.iit.smartmobility.ui.fragment.MainRoutesFragment;
import it.cnr.iit.smartmobility.ui.fragment.MyRidesFragment;
import it.cnr.iit.smartmobility.ui.fragment.ParkingFragment;
import it.cnr.iit.smartmobility.ui.fragment.RemindersFragment;
import it.cnr.iit.smartmobility.ui.fragment.SearchFragment;
import it.cnr.iit.smartmobility.ui.view.FiveStarsView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class DashboardTest extends AppTestCase {

    @Test
    public void dashboardShowsNextTripReputationParkingSharedKmAndBikes() {
        // The signed-in user comes from the app's registration. The second user exists only on the
        // backend: it is registered and logged in over HTTP to get a token.
        MainActivity main = register("carla.neri@example.com", "Carla", "Neri", "CNR");
        String carla = AccessToken.currentToken(main).getToken();
        User bruno = person("bruno.rossi@example.com", "Bruno", "Rossi");
        String brunoToken = apiUser(bruno);
        // Carla drives Bruno a short way, rides with him a short way, and rides with him tomorrow
        long soon = System.currentTimeMillis() + HOUR;
        // Each short ride starts an hour ahead and lasts one second, so the two-hour jump below
        // puts both in the past, while the ride tomorrow at 8 stays the upcoming one.
        Trip driven = offer(carla, ride(soon, 12000, "Via Moruzzi", "Corso Italia", 0.01))[0];
        Trip[] his = offer(brunoToken, ride(soon, 1112, "Piazza dei Miracoli", "Borgo Stretto", 0.01),
                ride(tomorrow(8), 20000, "Pisa Centrale", "Via Moruzzi", 0.1));
        // Each join uses the passenger's token: the other user joins the ride offered here, and
        // this user joins both of the other's rides.
        join(brunoToken, driven);
        join(carla, his[0]);
        join(carla, his[1]);
        backend.passTime(2 * HOUR); // the short rides are over
        // The rating comes after the rides are over. Its single score of 4 is what the reputation
        // text 4.0 and the four stars check below.
        rate(brunoToken, bruno, driven, 4, "Great ride");

        final View view = content(main).getView();
        // Refreshes so the dashboard reloads with the backend changes made since it was first
        // shown.
        pullToRefresh(view);
        idleUntil("the dashboard", () -> "4".equals(text(view, R.id.dashboard_total_coins)));
        assertEquals("Pisa Centrale", text(view, R.id.upcoming_ride_starting_point));
        assertEquals("Via Moruzzi", text(view, R.id.upcoming_ride_destination));
        // The message argument shows the actual time text if the suffix check fails.
        assertTrue(text(view, R.id.upcoming_ride_time), text(view, R.id.upcoming_ride_time).endsWith("8:00 AM"));
        assertEquals("4.0", text(view, R.id.dashboard_reputation));
        assertEquals(4, ((FiveStarsView) view.findViewById(R.id.dashboard_reputation_stars)).getValue());
        assertEquals("4", text(view, R.id.dashboard_available_coins));
        // The parking counters get their own wait, apart from the other dashboard figures.
        idleUntil("the parking counters", () -> "40 slots".equals(text(view, R.id.dashboard_free_slots)));
        assertEquals("4 slots", text(view, R.id.dashboard_handicap_slots));
        List<BarEntry> km = ((HorizontalBarChart) view.findViewById(R.id.dashboard_shared_km)).getData().getDataSets().get(0).getYVals();
        // Chart values are the rides' lengths in metres divided by 1000: 12000 gives 12.0 and 1112
        // gives 1.112.
        assertEquals(12.0, km.get(0).getVal(), 0.001);
        assertEquals(1.112, km.get(1).getVal(), 0.001);
        // The total is 12.0 + 1.112 = 13.112 km, shown with one decimal.
        assertEquals("13.1 km shared", text(view, R.id.dashboard_shared_km_total));

        // the nearest bike station once a location is known
        final LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A fix is simulated only once the dashboard has registered a listener; earlier, no one
        // would receive it.
        idleUntil("location updates", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.7090);
        here.setLongitude(10.3985);
        shadowOf(locations).simulateLocation(here);
        idleUntil("the bike station", () -> "Stazione Centrale".equals(text(view, R.id.ciclopiZoneTV)));
        assertEquals("7", text(view, R.id.ciclopiBikesTV));
        assertEquals("5", text(view, R.id.ciclopiSlotsTV));

        // The trip card opens the upcoming ride, so the trip passed must be tomorrow's, not one of
        // the finished rides.
        view.findViewById(R.id.dashboard_card_trip).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(RideDetailsAcceptedActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(his[1].tripId, ((Trip) details.getParcelableExtra("extra_trip")).tripId);

        view.findViewById(R.id.dashboard_card_reputation).performClick();
        // The reputation card opens the list of received feedback, which holds the one rating left
        // above with its author's full name.
        AllFeedbackActivity all = next(main, AllFeedbackActivity.class);
        final RecyclerView list = (RecyclerView) all.findViewById(R.id.all_feedback);
        idleUntil("the feedback", () -> list.getChildCount() == 1);
        assertEquals("Great ride", text(list.getChildAt(0), R.id.feedback_text));
        assertEquals("Bruno Rossi", text(list.getChildAt(0), R.id.feedback_user));

        // The parking item is visible for this user's workplace; the drawer test checks that it is
        // hidden for another one.
        assertTrue(((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().findItem(R.id.menu_parking).isVisible());
        view.findViewById(R.id.dashboard_card_parking).performClick();
        // The card switches the content fragment through a transaction that runs only when the
        // looper is idled.
        shadowOf(getMainLooper()).idle();
        assertTrue(content(main) instanceof ParkingFragment);
    }

    @Test
    public void drawerShowsTheUserAndOpensEveryScreen() {
        register("dario.gialli@example.com", "Dario", "Gialli", "Pisa Centrale");
        // From here on, main is this new activity; the one returned by register is not used again.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup(); // the app started again
        MainActivity main = app.get();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_drawer);
        View header = drawer.getHeaderView(0);
        final ImageView picture = (ImageView) header.findViewById(R.id.header_user_image);
        assertEquals("Dario Gialli", text(header, R.id.header_user_name));
        // The header picture counts as loaded once its drawable is the image loader's own drawable
        // class, checked by simple name.
        idleUntil("the picture", () -> picture.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // This user registered with another workplace than in the dashboard test, so the parking
        // item is hidden.
        assertFalse(drawer.getMenu().findItem(R.id.menu_parking).isVisible());
        header.performClick();
        assertEquals(UserProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Each pair is a menu id and the fragment it must put in the content area. The dashboard
        // comes last, so it is the content when the later checks run.
        Object[][] sections = {{R.id.menu_search, SearchFragment.class}, {R.id.menu_rides, MyRidesFragment.class},
                {R.id.menu_main_routes, MainRoutesFragment.class}, {R.id.menu_reminders, RemindersFragment.class},
                {R.id.menu_feedback, LeaveFeedbackFragment.class}, {R.id.menu_dashboard, DashboardFragment.class}};
        for (Object[] section : sections) {
            drawer.getMenu().performIdentifierAction((Integer) section[0], 0);
            assertEquals(section[1], content(main).getClass());
            // The activity title follows the selected section's menu title.
            assertEquals(drawer.getMenu().findItem((Integer) section[0]).getTitle(), main.getTitle());
        }
        // These items start other activities instead of swapping fragments.
        Object[][] screens = {{R.id.menu_offer, OfferActivity.class}, {R.id.menu_terms_and_privacy, PrivacyActivity.class},
                {R.id.menu_settings, SettingsActivity.class}, {R.id.menu_ciclopi, CiclopiListActivity.class}};
        for (Object[] screen : screens) {
            drawer.getMenu().performIdentifierAction((Integer) screen[0], 0);
            // peek leaves the started intent queued, and getNextStartedActivity then takes it, so
            // each item is checked against its own intent only.
            idleUntil("a screen", () -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // back from the bike stations the main screen shows again what it showed, and opens nothing
        app.pause().stop().restart().start().resume();
        // Stopping and resuming must not change the section or start any screen, and the loop
        // above already emptied the queue of started activities.
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(content(main) instanceof DashboardFragment);

        // Logout asks first: it only shows a dialog, with a Logout control in it.
        drawer.getMenu().performIdentifierAction(R.id.menu_logout, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Logout"));
    }

    @Test
    public void failedLoadOffersRetry() {
        MainActivity main = register("ezio.blu@example.com", "Ezio", "Blu", "Pisa Centrale");
        final View view = content(main).getView();
        // Waits for the first load, so that the refresh below is the one that fails.
        idleUntil("the dashboard", () -> "3".equals(text(view, R.id.dashboard_total_coins)));
        assertEquals(View.GONE, view.findViewById(R.id.dashboard_card_parking).getVisibility()); // not at CNR
        assertEquals(View.GONE, view.findViewById(R.id.dashboard_card_coins).getVisibility());

        // The old value is kept so the finally block can restore it, letting later requests reach
        // the backend again.
        String proxyPort = System.getProperty("http.proxyPort");
        // closedPort gives a port nothing listens on, so connections through the proxy are
        // refused.
        System.setProperty("http.proxyPort", String.valueOf(closedPort())); // no network
        try {
            pullToRefresh(view);
            idleUntil("the error", () -> "Network unavailable.".equals(snackbarText(main)));
            // On failure the fields drop their earlier values and show placeholders: a hash for
            // the coins and 0.0 for the reputation.
            assertEquals("#", text(view, R.id.dashboard_total_coins));
            assertEquals("0.0", text(view, R.id.dashboard_reputation));
        } finally {
            // Restoring before Retry lets the retry reach the backend. finally also restores it
            // when an assertion above fails.
            System.setProperty("http.proxyPort", proxyPort);
        }
        // The snackbar's Retry action reloads without another pull.
        viewWithText(main.getWindow().getDecorView(), "Retry").performClick();
        idleUntil("the dashboard again", () -> "3".equals(text(view, R.id.dashboard_total_coins)));
    }

    @Test
    public void locationOffStaysShownOnRefreshAndALeftDashboardDropsItsLateAnswer() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off before the user registers, so the first dashboard already has no
        // location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = register("ezio.blu@example.com", "Ezio", "Blu", "Pisa Centrale");
        final View view = content(main).getView();
        idleUntil("the dashboard", () -> "3".equals(text(view, R.id.dashboard_total_coins)));
        synchronized (backend) { // the server is busy until the dashboard is gone
            pullToRefresh(view); // the location message and its settings link stay
            // Both views must still be shown after the refresh, since location is still off.
            assertTrue(view.findViewById(R.id.location_errorTV).isShown());
            assertTrue(view.findViewById(R.id.open_loc_settingsTV).isShown());
            ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.menu_reminders, 0);
            // Advancing the looper clock by one second lets the drawer's fragment switch finish
            // while the refresh is still unanswered.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        final View reminders = content(main).getView();
        // Once the monitor is released, the reminders screen shows, with no reminders in it.
        idleUntil("the reminders", () -> reminders.findViewById(R.id.reminders_empty).isShown());
        // A wall-clock second gives the late answer time to return to the dashboard, which is no
        // longer shown.
        long until = System.currentTimeMillis() + 1000;
        idleUntil("the late answer", () -> System.currentTimeMillis() > until);
        // A zero next task time means the main looper has nothing queued, so the dropped answer
        // left no work behind.
        assertEquals("nothing left running", Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    static int closedPort() {
        // Port 0 lets the system choose a free port. The socket is closed when the block ends,
        // before the number is used, so nothing listens there afterwards. A binding IOException is
        // rethrown unchecked.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static Fragment content(MainActivity main) {
        // Idling first commits any pending fragment transaction, so the result is the fragment now
        // in the content container, or null if none is there.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** What a pull on the dashboard does: its refresh listener is called. */
    static void pullToRefresh(View dashboard) {
        try {
            // No drag gesture is simulated: the layout's private listener field is read by
            // reflection and called directly. If the field is missing, the reflective error is
            // rethrown unchecked and the test fails.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(dashboard.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- the other side, through the backend's HTTP API as the app calls it

    static final long HOUR = 3600000;
    static final String WS = "http://ws.transitdemo.example:8090/smartmobilityws/";

    /** Calls the main backend as the app does, the token as a query parameter. */
    static String api(String method, String path, String token, String json) {
        // The token is added with ? or &, depending on whether the path already has a query: path
        // trip/5/addPassenger?queryId=-1 with token t ends in ?queryId=-1&token=t. A null token
        // leaves the path as is, as registration and login use it.
        return http(method, WS + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "token=" + token), json);
    }

    static User person(String email, String firstName, String lastName) {
        // Every profile field has a fixed value except email and name. One chained assignment sets
        // all four preference fields to 3.
        User u = new User();
        u.email = email;
        u.firstname = firstName;
        u.lastname = lastName;
        u.gender = User.GENDER_MALE;
        Calendar dob = Calendar.getInstance();
        dob.set(1980, Calendar.MARCH, 3);
        u.dob = dob.getTime();
        u.address = "Piazza dei Miracoli, Pisa, Italy";
        u.workplace = "Pisa Centrale, Piazza della Stazione, Pisa, Italy";
        u.smoke = u.music = u.neighbors = u.colleagues = 3;
        return u;
    }

    /** Registers and logs in the user as the app does (POST user/register, PUT user/loginNew); returns the token. */
    static String apiUser(User u) {
        // Sets the hashed test password on u, so u is changed in place.
        u.password = Tools.md5(PASSWORD);
        // The id that register returns is copied into u, so later uses of u carry it, such as the
        // feedback author in rate. Login has to come after registration and sends the same JSON.
        u.userId = User.getGson().fromJson(api("POST", "user/register", null, User.getGson().toJson(u)), User.class).userId;
        return User.getGson().fromJson(api("PUT", "user/loginNew", null, User.getGson().toJson(u)), User.class).loginDevice.accessToken;
    }

    /** A ride as the offer screen makes it: a straight route north from Pisa of dLat degrees, one second long. */
    static Trip ride(long start, int metres, String from, String to, double dLat) {
        Trip t = new Trip();
        // Seats and free seats both start at 3. The length comes from metres, not from the
        // trajectory, whose second point only moves dLat degrees north.
        t.nSeats = t.freeSeats = 3;
        t.startTime = new Timestamp(start);
        // Arrival is 1000 ms after the start, so the ride is over one second after it begins.
        t.arrivalTime = new Timestamp(start + 1000);
        t.startAddress = from;
        t.endAddress = to;
        t.trajectory = new Trajectory();
        t.trajectory.points.add(new GeoPoint(43.70, 10.40));
        t.trajectory.points.add(new GeoPoint(43.70 + dLat, 10.40));
        t.length = metres;
        return t;
    }

    static void join(String token, Trip trip) {
        // The token decides who is added as passenger. The path already has a query, so api
        // appends the token with &.
        api("PUT", "trip/" + trip.tripId + "/addPassenger?queryId=-1", token, null);
    }

    /** The passenger leaves feedback to the trip's driver, as the feedback screen sends it. */
    static void rate(String token, User from, Trip trip, int score, String text) {
        // trip.driver must be non-null: its userId forms the URL path, and it becomes the
        // feedback's recipient.
        Feedback f = new Feedback();
        f.text = text;
        f.score = (float) score;
        f.from = from;
        f.to = trip.driver;
        f.tripId = trip.tripId;
        api("POST", "user/" + trip.driver.userId + "/feedback", token, Feedback.getGson().toJson(f));
    }
}
