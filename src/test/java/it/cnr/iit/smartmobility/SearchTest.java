/*
 * Robolectric tests of the search screen, plus helpers that the other ride tests import
 * statically. The tests fill the form as a user would: addresses through ChooseAddressActivity,
 * the day in a calendar dialog, the time in a time picker, and the limits in list dialogs. They
 * then read the smart and simple result tabs. ride and offer post rides to the backend, open and
 * fill drive the drawer and the form, and back hands a finished activity's result to its caller.
 * rows, tap and map poll with idleUntil until the looper has produced the expected state.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Trajectory;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.ui.activity.ChooseAddressActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsActivity;
import it.cnr.iit.smartmobility.ui.fragment.SearchFragment;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppTestCase {

    /**
     * The two stations searched for, used both as ride points and as the expected ends of walks.
     */
    static final GeoPoint PISA_CENTRALE = new GeoPoint(43.708997, 10.398212), FIRENZE_SMN = new GeoPoint(43.776389, 11.247778);

    @Test
    public void searchShowsRidesRankedInTwoTabsAndSearchesAgainFromTheQuery() {
        // The driver registers first, so its rides exist before the passenger searches.
        String dora = driver();
        long at = tomorrow(10);
        // close to the passenger's tastes (all 3) but 300 m from both ends, and at both ends but far from her tastes
        offer(dora, ride(at, 3, north(PISA_CENTRALE, 300), north(FIRENZE_SMN, -300)), ride(at, 1, PISA_CENTRALE, FIRENZE_SMN));
        MainActivity main = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        View form = open(main, R.id.menu_search).getView();
        // Today at 00:00 is in the past, so the form must refuse it with a dialog.
        pickDay(form, System.currentTimeMillis());
        pickTime(form, 0, 0);
        assertEquals(main.getString(R.string.error_cant_search_in_past), message(ShadowDialog.getLatestDialog()));
        fill(main, form, "Pisa Centrale", "Firenze Santa Maria Novella", at);

        RecyclerView smart = results(form, 0), simple = results(form, 1);
        // Both tabs list the same two rides, in different orders.
        rows(smart, 2);
        rows(simple, 2);
        assertEquals("Smart results", ((android.support.design.widget.TabLayout) form.findViewById(R.id.tabs)).getTabAt(0).getText());
        // Smart puts first the ride needing 600 m of walking (300 + 300) with prefs 3; simple puts
        // the 0 m ride first.
        assertRow(smart.getChildAt(0), "600 mt", R.drawable.ic_smoke_60_50dp);
        assertRow(smart.getChildAt(1), "0 mt", R.drawable.ic_smoke_20_50dp);
        assertRow(simple.getChildAt(0), "0 mt", R.drawable.ic_smoke_20_50dp);
        assertRow(simple.getChildAt(1), "600 mt", R.drawable.ic_smoke_60_50dp);

        // a row opens the ride with the stored query; "search again" from that query fills the form and searches
        smart.getChildAt(0).performClick();
        // Only the details intent is read, for its query id; the activity is not started.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(RideDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The query id is an int extra on the details intent but a string extra here, hence the
        // conversion; -1 if it is missing.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(SearchFragment.ACTION_SEARCH_AGAIN)
                .putExtra("queryId", String.valueOf(details.getIntExtra("extra_query_id", -1)))).setup().get();
        form = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        // MainActivity built with ACTION_SEARCH_AGAIN refills the form and searches, returning the
        // same two rows.
        rows(results(form, 0), 2);
        assertEquals("Pisa Centrale, Piazza della Stazione, Pisa, Italy", text(form, R.id.search_cnr));
        assertEquals("Firenze Santa Maria Novella, Piazza della Stazione, Florence, Italy", text(form, R.id.search_address));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(at), text(form, R.id.search_date));
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(at), text(form, R.id.search_time));
        // 500 m and 15 min are the limits fill used for the stored query.
        assertEquals("500 m", text(form, R.id.search_distance));
        assertEquals("15 min", text(form, R.id.search_wait));
    }

    @Test
    public void anEmptySearchIsRetriedOnceWithBroaderLimits() {
        String dora = driver();
        long at = tomorrow(10);
        // 1.2 km from both ends and 40 minutes later: beyond 500 m / 15 min, within the broad 2 km / 60 min
        offer(dora, ride(at + 40 * 60000, 3, north(PISA_CENTRALE, 1200), north(FIRENZE_SMN, -1200)));
        MainActivity main = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        View form = search(main, "Pisa Centrale", "Firenze Santa Maria Novella", at);
        rows(results(form, 0), 1);
        // 2400 mt is the two 1200 m walks. The row shows while the form still reads 500 m, so the
        // retry widened the limits without changing the form.
        assertEquals("2400 mt", text(results(form, 0).getChildAt(0), R.id.search_result_walking_distance));
        assertEquals("500 m", text(form, R.id.search_distance));
    }

    @Test
    public void chooseAnAddressFromSuggestionsFixedPlacesTheMapAndRecentOnes() {
        MainActivity main = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        View form = open(main, R.id.menu_search).getView();

        // a suggestion, from the third letter on
        form.findViewById(R.id.search_cnr).performClick();
        ChooseAddressActivity chooser = next(main, ChooseAddressActivity.class);
        SearchView query = chooser.findViewById(R.id.choose_address_search_view);
        idleUntil("Places to connect", query::isEnabled);
        // Two letters give no suggestions; the list is checked empty after idling.
        query.setQuery("Bo", false);
        shadowOf(getMainLooper()).idle();
        RecyclerView list = chooser.findViewById(R.id.choose_address_recycler_view);
        assertEquals(0, list.getAdapter().getItemCount());
        query.setQuery("Bor", false);
        // The third letter brings suggestions; tap waits for the wanted row to appear.
        tap(list, "Borgo Stretto, Pisa, Italy");
        Address borgo = back(main, chooser);
        // The chosen address carries the suggestion's coordinates.
        assertEquals(43.717833, borgo.latLng.latitude, 1e-9);
        assertEquals("Borgo Stretto, Pisa, Italy", text(form, R.id.search_cnr));

        // a fixed place
        form.findViewById(R.id.search_address).performClick();
        chooser = next(main, ChooseAddressActivity.class);
        Spinner fixed = chooser.findViewById(R.id.fixed_places_list);
        for (int i = 0; i < fixed.getCount(); i++) {
            // Selecting the spinner item picks it; back then waits for the chooser to finish.
            if ("CNR".equals(fixed.getItemAtPosition(i).toString())) fixed.setSelection(i);
        }
        assertEquals(new LatLng(43.719492, 10.423909), back(main, chooser).latLng);
        assertEquals("CNR", text(form, R.id.search_address));

        // the point under the centre of the map, which the phone knows where it is: "choose on map" is tapped before
        // the map has come (the test holds up its fragment, as a slow phone would)
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.719492);
        here.setLongitude(10.423909);
        // The phone gets a known location before the chooser opens.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        form.findViewById(R.id.search_address).performClick();
        // The chooser's intent is polled for and built by hand, so the test controls when its
        // fragments are set up.
        idleUntil("the chooser", () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<ChooseAddressActivity> slow = Robolectric.buildActivity(ChooseAddressActivity.class,
                shadowOf(main).getNextStartedActivity());
        synchronized (slow.get().getSupportFragmentManager()) {
            chooser = slow.setup().get();
            idleUntil("Places to connect", ((SearchView) chooser.findViewById(R.id.choose_address_search_view))::isEnabled);
            shadowOf(chooser).clickMenuItem(R.id.action_choose_on_map);
            chooser.findViewById(R.id.choose_address_ok).performClick(); // no map yet: nothing to pick
            assertFalse(chooser.isFinishing());
        }
        // Once the lock is released, map() can get the map; the camera is moved so that OK picks
        // the point under the centre.
        map(chooser).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(43.7231, 10.3967), 16));
        chooser.findViewById(R.id.choose_address_ok).performClick();
        assertEquals(new LatLng(43.7231, 10.3967), back(main, chooser).latLng);
        // The address text comes from geocoding that point.
        assertEquals("Piazza dei Miracoli, Pisa, Italy", text(form, R.id.search_address));

        // a recent one: the newest first; picked again, it comes first
        form.findViewById(R.id.search_cnr).performClick();
        chooser = next(main, ChooseAddressActivity.class);
        list = chooser.findViewById(R.id.choose_address_recycler_view);
        // Two recent addresses are listed: the one chosen on the map and the suggestion; the fixed
        // place is not among them.
        rows(list, 2);
        assertEquals("Piazza dei Miracoli, Pisa, Italy", text(list.getChildAt(0), R.id.address_description));
        tap(list, "Borgo Stretto, Pisa, Italy");
        assertEquals(borgo.latLng, back(main, chooser).latLng);
        assertEquals("Borgo Stretto, Pisa, Italy", text(form, R.id.search_cnr));
        form.findViewById(R.id.search_cnr).performClick();
        chooser = next(main, ChooseAddressActivity.class);
        list = chooser.findViewById(R.id.choose_address_recycler_view);
        rows(list, 2);
        // Picking the older one again moved it to the top.
        assertEquals("Borgo Stretto, Pisa, Italy", text(list.getChildAt(0), R.id.address_description));
    }

    // ------------------------------------------------------------------ helpers (also used by the other ride tests)

    /** Registers the driver Dora on a phone of her own; returns her token. */
    String driver() {
        // Only the token is returned; the activity that register gives back is dropped.
        return AccessToken.currentToken(register("dora.neri@example.com", "Dora", "Neri", "Moruzzi")).getToken();
    }

    /** A ride as the offer screen makes it, through the points, an hour long, 3 seats, every preference at prefs. */
    static Trip ride(long start, int prefs, GeoPoint... points) {
        Trip t = new Trip();
        // The chained assignment sets both the total and the free seats to 3.
        t.nSeats = t.freeSeats = 3;
        // prefs 3 and prefs 1 give the two smoking icons that the search test checks.
        t.smoke = t.music = t.neighbors = t.colleagues = prefs;
        t.startTime = new Timestamp(start);
        t.arrivalTime = new Timestamp(start + 3600000);
        t.startAddress = "Pisa";
        t.endAddress = "Firenze";
        t.trajectory = new Trajectory();
        t.trajectory.points.addAll(Arrays.asList(points));
        // length is a fixed 75000, whatever the points are.
        t.length = 75000;
        return t;
    }

    /** Offers the rides as the offer screen sends them (POST trip/listoftrips); returns them as the backend made them. */
    static Trip[] offer(String token, Trip... trips) {
        // All rides go in one POST as a JSON array, and callers index the returned array in the
        // order the rides were given.
        return Trip.getGson().fromJson(http("POST", WebServiceHelper.getAddTripsUrl(token),
                Trip.getGson().toJson(trips)), Trip[].class);
    }

    static GeoPoint north(GeoPoint p, double metres) {
        // Shifts the latitude by metres / 111195, the metres in one degree of latitude; 300 m is
        // about 0.0027 degrees, and negative metres go south.
        return new GeoPoint(p.latitude + metres / 111195, p.longitude);
    }

    /** Opens a drawer section and returns its fragment. */
    static Fragment open(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(item, 0);
        // Idling runs the fragment transaction, so findFragmentById returns the new section.
        shadowOf(getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Opens the search, fills the form (suggestions, the day and time, 500 m, 15 min) and searches; returns the form. */
    static View search(MainActivity main, String from, String to, long at) {
        View form = open(main, R.id.menu_search).getView();
        fill(main, form, from, to, at);
        return form;
    }

    static void fill(MainActivity main, View form, String from, String to, long at) {
        // Sets the start field, then the destination field, each through the chooser.
        choose(main, form, R.id.search_cnr, from);
        choose(main, form, R.id.search_address, to);
        pickDay(form, at);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        // Hour and minute are read from at in the default time zone, the one the form shows.
        pickTime(form, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        // Option 1 of distance and option 2 of wait give the 500 m and 15 min that the tests
        // expect.
        pickItem(form, R.id.search_distance, 1);
        pickItem(form, R.id.search_wait, 2);
        // The results load asynchronously; callers wait for them with rows.
        form.findViewById(R.id.search_fab).performClick();
    }

    /** Taps an address field of the form, types the query in the chooser and takes its first suggestion. */
    static Address choose(MainActivity main, View form, int field, String query) {
        form.findViewById(field).performClick();
        ChooseAddressActivity chooser = next(main, ChooseAddressActivity.class);
        SearchView search = chooser.findViewById(R.id.choose_address_search_view);
        // Typing waits until the search view is enabled.
        idleUntil("Places to connect", search::isEnabled);
        search.setQuery(query, false);
        RecyclerView list = chooser.findViewById(R.id.choose_address_recycler_view);
        // Requiring the first row to start with the query skips rows left from an earlier query.
        idleUntil("suggestions for " + query, () -> list.getChildCount() > 0
                && text(list.getChildAt(0), R.id.address_description).startsWith(query));
        list.getChildAt(0).performClick();
        return back(main, chooser);
    }

    /** Waits for done to finish and hands its result to the caller, as Android does; returns the address chosen. */
    static Address back(Activity caller, Activity done) {
        // receiveResult needs the intent that launched done, plus its result code and data.
        idleUntil(done.getClass().getSimpleName() + " to finish", done::isFinishing);
        Intent result = shadowOf(done).getResultIntent();
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), result);
        shadowOf(getMainLooper()).idle();
        // Returns null when the finished activity set no result data.
        return result == null ? null : (Address) result.getParcelableExtra(ChooseAddressActivity.EXTRA_ADDRESS);
    }

    /** Picks the day of time in the search form's calendar. */
    static void pickDay(View form, long time) {
        form.findViewById(R.id.search_date).performClick();
        idleUntil("the calendar", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dateTitle) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        // Advances at most one month, enough for the next-day times that the tests use.
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            dialog.findViewById(R.id.rightButton).performClick();
        }
        // The cells tagged 1 to 42 are scanned, and a visible one whose number is the day is
        // clicked.
        for (int i = 1; i < 43; i++) {
            View cell = dialog.getWindow().getDecorView().findViewWithTag("dayOfMonthContainer" + i);
            TextView number = cell.findViewWithTag("dayOfMonthText" + i);
            if (number.getVisibility() == View.VISIBLE && number.getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                cell.performClick();
            }
        }
        // OK confirms the day; idling applies it to the form.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void pickTime(View form, int hour, int minute) {
        form.findViewById(R.id.search_time).performClick();
        idleUntil("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker directly instead of turning its dials.
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps a field that offers a list of options and picks one. */
    static void pickItem(View form, int field, int position) {
        form.findViewById(field).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the list position directly, with no item view.
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The list of a results tab: 0 smart, 1 simple. */
    static RecyclerView results(View form, int tab) {
        // Relies on the pager's children being in tab order.
        return (RecyclerView) ((ViewPager) form.findViewById(R.id.viewpager)).getChildAt(tab);
    }

    static void rows(final RecyclerView list, final int count) {
        // The laid-out children and the adapter must both reach count, so the rows are bound and
        // not only loaded.
        idleUntil(count + " rows", () -> list.getChildCount() == count && list.getAdapter().getItemCount() == count);
    }

    /** Taps the row of the list that shows the address. */
    static void tap(final RecyclerView list, final String address) {
        idleUntil(address, () -> row(list, address) != null);
        row(list, address).performClick();
    }

    private static View row(RecyclerView list, String address) {
        // Only laid-out children are scanned, so a row that is not laid out is never found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (address.equals(text(list.getChildAt(i), R.id.address_description))) return list.getChildAt(i);
        }
        return null;
    }

    /** A result row: the driver, five empty stars, the smoking icon, three free seats, the walk and no wait. */
    static void assertRow(View row, String walk, int smoke) {
        assertEquals("Dora Neri", text(row, R.id.search_result_user_name));
        // The outlined fifth star, seat 3 free and seat 4 hidden match the three seats that ride()
        // sets.
        assertEquals(R.drawable.ic_star_border_black_18dp, image(row, R.id.search_result_user_rating_5));
        assertEquals(smoke, image(row, R.id.search_result_smoke));
        assertEquals(R.drawable.ic_single_seat_free, image(row, R.id.search_result_free_seats_3));
        assertEquals(View.GONE, row.findViewById(R.id.search_result_free_seats_4).getVisibility());
        assertEquals(walk, text(row, R.id.search_result_walking_distance));
        assertEquals("0 min", text(row, R.id.search_result_waiting_time));
    }

    /** Whether a view under root shows the text. */
    static boolean shows(View v, String text) {
        // A hidden view hides its subtree, so nothing under it counts.
        if (!v.isShown()) return false;
        // contentEquals compares against any CharSequence, styled text included.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static int image(View root, int id) {
        // Returns the resource id the drawable was created from, as recorded by the Robolectric
        // shadow.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The map the activity shows, once it is ready. */
    static GoogleMap map(final AppCompatActivity a) {
        final GoogleMap[] map = new GoogleMap[1];
        idleUntil("the map", () -> {
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                // Asks each map fragment for its map on every poll until one answers; the null
                // check stops further requests once the callback has set it.
                if (f instanceof SupportMapFragment && map[0] == null) ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
            }
            return map[0] != null;
        });
        return map[0];
    }
}
