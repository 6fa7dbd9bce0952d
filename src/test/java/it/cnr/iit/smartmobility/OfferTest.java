/*
 * Drives the ride-offer screen end to end under Robolectric and checks the screen, the stored
 * preferences and what the web service keeps. Each test registers a user and opens the offer
 * screen from the drawer. It then fills the screen with the same taps a user would make: addresses
 * through the chooser activity, and days, time, seats and reason through dialog fragments looked
 * up by tag. The static helpers must run in that order, and most of them idle the main looper
 * after a tap so that posted work settles before the next check. offer() chains them into a single
 * call that posts a ride and hands the result back to the main screen.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.ui.activity.ChooseAddressActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.OfferActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class OfferTest extends AppTestCase {

    /**
     * Base of the web service's paths; the first test appends user/{id}/trips to it to read back
     * what the offer stored on the server.
     */
    static final String WS = "http://ws.transitdemo.example:8090/smartmobilityws/";

    @Test
    public void offersARideOnTwoDays() {
        MainActivity main = register("dario.rossi@example.com", "Dario", "Rossi", "CNR");
        OfferActivity offer = openOffer(main);
        assertEquals("CNR", ((TextView) offer.findViewById(R.id.offer_starting_point)).getText().toString()); // at CNR: the start
        choose(offer, R.id.offer_destination, firenze());
        final TextView recap = (TextView) offer.findViewById(R.id.offer_trip_recap);
        idleUntil("the recap", () -> recap.getText().length() > 0);
        // The pattern takes any distance with one decimal and any minutes past one hour, e.g.
        // "85.3 km - 1 hour 12 mins", so small changes in the computed route don't break the
        // check.
        assertTrue(recap.getText().toString(), recap.getText().toString().matches("\\d+\\.\\d km - 1 hour \\d+ mins?"));
        assertEquals(View.VISIBLE, recap.getVisibility());

        // Pressing the negative button must keep the screen open, which the isFinishing check
        // below confirms.
        offer.onBackPressed(); // a route is there: leaving asks first
        Dialog leave = ShadowDialog.getLatestDialog();
        viewWithText(leave.getWindow().getDecorView(), offer.getString(R.string.alert_message_leave_offer));
        ((android.support.v7.app.AlertDialog) leave).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(offer.isFinishing());

        GoogleMap map = map(offer, R.id.map);
        // A long press adds a waypoint, and the route is redrawn as one polyline of 3 points; the
        // same count is checked in each stored trajectory further down.
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(43.6631, 10.6327)); // a waypoint in Pontedera
        idleUntil("the route through the waypoint", () -> map.getPolylines().size() == 1
                && map.getPolylines().get(0).getPoints().size() == 3);

        shadowOf(offer).clickMenuItem(R.id.action_preferences);
        Dialog preferences = dialog(offer, "TripPreferencesDialogFragment");
        ((RatingBar) preferences.findViewById(R.id.smokingRatingBar)).setRating(5);
        preferences.findViewById(R.id.same_sex_switch).performClick();
        ((android.app.AlertDialog) preferences).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Days 3 and 10 of next month fall in the same month, so tickDays pages the calendar only
        // once.
        Calendar first = nextMonth(3, 8, 30), second = nextMonth(10, 8, 30);
        pickDays(offer, first, second);
        assertEquals("2 days", ((TextView) offer.findViewById(R.id.offer_date)).getText().toString());
        pickTime(offer, first);
        pickSeats(offer, 3);
        // The chosen seat count is kept as the default; the fallback of 0 makes a missing key fail
        // the check.
        assertEquals(3, Tools.readPreferences(offer).getInt("defaultNSeats", 0));
        post(offer);
        // save always picks the first reason in the list, which must be the one stored here.
        assertEquals("Work", Tools.readPreferences(offer).getString("PrefTripReason", null));

        JsonArray trips = new JsonParser().parse(http("GET", WS + "user/" + User.getCurrentUser(main).userId + "/trips", null))
                .getAsJsonArray();
        assertEquals(2, trips.size());
        for (int i = 0; i < 2; i++) {
            JsonObject trip = trips.get(i).getAsJsonObject();
            // Trips come back in day order, and each start must equal the ticked day at the picked
            // time to the millisecond; this is why nextMonth zeroes seconds and milliseconds.
            assertEquals((i == 0 ? first : second).getTimeInMillis(), trip.get("startTime").getAsLong());
            // 3600000 ms is one hour, which matches the "1 hour" shown in the recap.
            assertTrue(trip.get("arrivalTime").getAsLong() > trip.get("startTime").getAsLong() + 3600000);
            assertEquals(3, trip.get("nSeats").getAsInt());
            assertEquals("Work", trip.get("reason").getAsString());
            assertEquals(5, trip.get("smoke").getAsInt());
            assertTrue(trip.get("driverSameGender").getAsBoolean());
            assertEquals(3, trip.getAsJsonObject("trajectory").getAsJsonArray("points").size());
            assertEquals("CNR", trip.get("startAddress").getAsString());
        }

        // The offer screen's result has to be handed to the main screen by hand before the rides
        // list and snackbar can appear.
        offered(main, offer);
        RecyclerView list = rides(main, R.string.text_no_offered_trips);
        idleUntil("the offered rides", () -> list.getAdapter().getItemCount() == 2);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(main.getString(R.string.message_new_trip_offered), snackbarText(main));
    }

    @Test
    public void aRefusedOfferIsReportedSilently() {
        MainActivity main = register("elena.neri@example.com", "Elena", "Neri", "CNR");
        String token = AccessToken.currentToken(main).getToken();
        OfferActivity offer = openOffer(main);
        choose(offer, R.id.offer_destination, firenze());
        Calendar start = nextMonth(5, 8, 30);
        pickDays(offer, start);
        pickTime(offer, start);
        pickSeats(offer, 2);
        idleUntil("the route", () -> ((TextView) offer.findViewById(R.id.offer_trip_recap)).length() > 0);
        // Ending the session at the server makes the next save fail with UNAUTHORIZED. The screen
        // must then stay open and show the login-required snackbar.
        http("DELETE", WebServiceHelper.getUserLogoutUrl(User.getCurrentUser(main).userId, token), null); // the session ends at the server
        save(offer);
        idleUntil("the snackbar", () -> snackbarText(offer) != null);
        assertEquals(offer.getString(R.string.error_login_required), snackbarText(offer));
        assertFalse(offer.isFinishing());

        // the report names the driver by id: her token stays out of it
        String report = silentReport(offer);
        // The report is JSON; its STACK_TRACE must carry the error code and the user id.
        String stackTrace = new JsonParser().parse(report).getAsJsonObject().get("STACK_TRACE").getAsString();
        assertTrue(stackTrace, stackTrace.contains("Failed to insert new trip (error " + HttpError.UNAUTHORIZED + ") for user "
                + User.getCurrentUser(main).userId + ". List of trips:"));
        assertFalse(report, report.contains(token));
    }

    @Test
    public void theDaysTickedStayThroughARotation() {
        MainActivity main = register("dario.rossi@example.com", "Dario", "Rossi", "CNR");
        menu(main, R.id.menu_offer);
        idleUntil("the offer screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        ActivityController<OfferActivity> screen = Robolectric.buildActivity(OfferActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Calendar day = nextMonth(3, 8, 30);
        tickDays(screen.get(), day);
        OfferActivity offer = screen.recreate().get();
        ((android.support.v7.app.AlertDialog) dialog(offer, "CalendarPickerFragment")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // A single ticked day is shown as its medium date format instead of a day count.
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(day.getTime()),
                ((TextView) offer.findViewById(R.id.offer_date)).getText().toString());
    }

    static Address pisa() {
        return new Address("Pisa Centrale, Piazza della Stazione, Pisa, Italy", new LatLng(43.708997, 10.398212));
    }

    static Address firenze() {
        return new Address("Firenze Santa Maria Novella, Piazza della Stazione, Florence, Italy", new LatLng(43.776389, 11.247778));
    }

    /** The day of next month at the time. */
    static Calendar nextMonth(int day, int hour, int minute) {
        // Moves to day 1 before stepping a month, so the step starts from a day every month has.
        // It then sets the wanted day and time with seconds and milliseconds at zero, so the value
        // compares exactly with a stored startTime.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * As a driver: offers from the drawer a ride from Pisa to Firenze on the days of starts at the time of the first,
     * with 2 seats; comes back to the main screen with the answer, which shows the offered rides.
     */
    static void offer(MainActivity main, Calendar... starts) {
        OfferActivity offer = openOffer(main);
        choose(offer, R.id.offer_starting_point, pisa());
        choose(offer, R.id.offer_destination, firenze());
        pickDays(offer, starts);
        pickTime(offer, starts[0]);
        pickSeats(offer, 2);
        post(offer);
        offered(main, offer);
    }

    static OfferActivity openOffer(MainActivity main) {
        menu(main, R.id.menu_offer);
        // Waits until the loading view is gone, so the map and route fields are ready for the
        // helpers that follow.
        final OfferActivity offer = next(main, OfferActivity.class);
        idleUntil("the map", () -> offer.findViewById(R.id.offer_loading).getVisibility() == View.GONE);
        return offer;
    }

    /** Taps an item of the drawer. */
    static void menu(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(item, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the field and answers the address chooser it starts with address. */
    static void choose(OfferActivity offer, int field, Address address) {
        // Tapping the field starts the chooser; the answer echoes the request's destination flag
        // back, so the offer screen fills the same field it asked for.
        offer.findViewById(field).performClick();
        Intent request = shadowOf(offer).getNextStartedActivity();
        assertEquals(ChooseAddressActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(offer).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(ChooseAddressActivity.EXTRA_ADDRESS, address)
                .putExtra(ChooseAddressActivity.EXTRA_IS_DESTINATION,
                        request.getBooleanExtra(ChooseAddressActivity.EXTRA_IS_DESTINATION, false)));
        shadowOf(getMainLooper()).idle();
    }

    /** Ticks the days on the calendar (this month and the next), and OK. */
    static void pickDays(OfferActivity offer, Calendar... days) {
        ((android.support.v7.app.AlertDialog) tickDays(offer, days)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the calendar and ticks the days (this month and the next); returns its dialog. */
    static Dialog tickDays(OfferActivity offer, Calendar... days) {
        offer.findViewById(R.id.offer_date).performClick();
        Dialog dialog = dialog(offer, "CalendarPickerFragment");
        View calendar = dialog.getWindow().getDecorView();
        // Counting starts from the current month. A day in another month pages right once, so days
        // must be given in order and no more than one month ahead: a day two months out would be
        // looked for one month short.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        for (Calendar day : days) {
            if (day.get(Calendar.MONTH) != month) {
                calendar.findViewById(R.id.rightButton).performClick();
                month = day.get(Calendar.MONTH);
            }
            // Walks the cells tagged 1 to 42 and clicks the first visible one whose text is the
            // day number. Invisible cells are skipped, and the break stops a second match.
            for (int i = 1; i <= 42; i++) {
                TextView text = (TextView) calendar.findViewWithTag("dayOfMonthText" + i);
                if (text.getVisibility() == View.VISIBLE && text.getText().toString().equals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)))) {
                    calendar.findViewWithTag("dayOfMonthContainer" + i).performClick();
                    break;
                }
            }
        }
        return dialog;
    }

    static void pickTime(OfferActivity offer, Calendar time) {
        offer.findViewById(R.id.offer_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) dialog(offer, "TimePickerFragment");
        // The hour and minute come from the Calendar; its date is ignored here.
        picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void pickSeats(OfferActivity offer, int seats) {
        offer.findViewById(R.id.seats_image_button).performClick();
        Dialog dialog = dialog(offer, "seatsPickerFragment");
        ((RatingBar) viewOf(dialog.getWindow().getDecorView(), RatingBar.class)).setRating(seats);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps save, picks the first reason ("Work"), confirms, and waits for the answer. */
    static void post(final OfferActivity offer) {
        save(offer);
        // Finishing is the sign that the server accepted the offer; a RESULT_OK code is then
        // required.
        idleUntil("the offer to be posted", offer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
    }

    /** Taps save, picks the first reason ("Work") and confirms. */
    static void save(final OfferActivity offer) {
        offer.findViewById(R.id.fab_save_trip).performClick();
        // After the tap the latest dialog is the confirm alert; the reason list shows over it and
        // must be answered before the confirm is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        viewWithText(confirm.getWindow().getDecorView(), offer.getString(R.string.alert_message_offer));
        final ListView reasons = ((android.app.AlertDialog) dialog(offer, "TripReasonFragment")).getListView();
        // The reason list fills after it shows, so clicking row 0 before any row exists would
        // click nothing.
        idleUntil("the reasons", () -> reasons.getChildCount() > 0);
        reasons.performItemClick(reasons.getChildAt(0), 0, reasons.getItemIdAtPosition(0));
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Hands the offer's result to the main screen, as Android does when the offer screen closes. */
    static void offered(MainActivity main, OfferActivity offer) {
        // Robolectric does not pass results between activities on its own, so the offer screen's
        // code and intent are delivered to the main screen here.
        shadowOf(main).receiveResult(offer.getIntent(), shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /** The dialog of the dialog fragment with the tag, once it shows. */
    static Dialog dialog(final FragmentActivity activity, final String tag) {
        // Polls until the fragment exists and its dialog is showing, then looks the fragment up
        // again to return that dialog.
        idleUntil("the dialog " + tag, () -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The map of the map fragment in the container, once the screen has drawn on it. */
    static GoogleMap map(final FragmentActivity activity, final int container) {
        // A one-element array lets the callback store the map, since a lambda can't assign a local
        // variable.
        final GoogleMap[] map = new GoogleMap[1];
        idleUntil("the map", () -> activity.getSupportFragmentManager().findFragmentById(container) != null);
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(container)).getMapAsync(m -> map[0] = m);
        // getMapAsync answers through the looper, so idling is needed before the map is there.
        idleUntil("the map", () -> map[0] != null);
        return map[0];
    }

    /** The list of the my-rides tab whose empty text is emptyText. */
    static RecyclerView rides(final MainActivity main, int emptyText) {
        // Waits for the pager to hold both tabs before searching it.
        idleUntil("my rides", () -> main.findViewById(R.id.viewpager) != null
                && ((ViewGroup) main.findViewById(R.id.viewpager)).getChildCount() == 2);
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            // A tab is recognised by its first child, which must be a TextView holding the
            // empty-list message; no match throws AssertionError.
            if (main.getString(emptyText).contentEquals(((TextView) page.getChildAt(0)).getText())) {
                return (RecyclerView) viewOf(page, RecyclerView.class);
            }
        }
        throw new AssertionError("no tab with " + main.getString(emptyText));
    }

    static View viewOf(View root, Class<? extends View> type) {
        // Searches depth first, checking a view before its children, and returns the first view of
        // the type or null when there is none.
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
