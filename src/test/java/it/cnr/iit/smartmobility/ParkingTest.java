/*
 * Exercises the parking section of the main screen against the test backend: the coin and slot
 * counts, a reservation made through the reservation screen and then deleted, and the refusals for
 * a taken day, no coins and a blocked account. Reservations and profile changes "from another
 * phone" go straight to the server over HTTP with the user's token, and refresh then pulls them
 * into the screen. book picks a day and hours on the reservation screen and sends them, and its
 * result is handed back to the main screen by hand. The last test holds backend's monitor while
 * leaving the parking screen, then lets the late answers run.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.marcohc.robotocalendar.RobotoCalendarView;

import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.ParkingReservationActivity;
import it.cnr.iit.smartmobility.ui.fragment.ParkingFragment;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ParkingTest extends AppTestCase {

    @Test
    public void coinsSlotsAndANewReservationThatIsThenDeleted() {
        // a shared mailbox: ParkingWeb must get the whole address, "&" included
        final MainActivity main = register("luca&anna.neri@example.com", "Luca", "Neri", "CNR");
        openParking(main);
        // A new account starts with 3 coins and no reservations; the wait covers all three
        // answers, coins, slots and reservations.
        idleUntil("the coins, slots and reservations", () -> "3".equals(text(main, R.id.parking_available_coins))
                && !text(main, R.id.parking_free_slots).isEmpty()
                && main.findViewById(R.id.parking_empty_reservation).isShown());
        assertEquals("3", text(main, R.id.parking_total_coins));
        assertEquals("40 slots", text(main, R.id.parking_free_slots));
        assertEquals("4 slots", text(main, R.id.parking_handicap_slots));
        assertTrue(text(main, R.id.parking_last_update).startsWith("Last update: "));

        ParkingReservationActivity booking = book(main, nextWeekday(), 9, 12);
        // From 9 to 12 is shown as "3 hours" before sending.
        assertEquals("3 hours", text(booking, R.id.new_parking_reservation_total));
        idleUntil("the reservation to be made", booking::isFinishing);
        shadowOf(main).receiveResult(booking.getIntent(), shadowOf(booking).getResultCode(), shadowOf(booking).getResultIntent());
        final RecyclerView reservations = (RecyclerView) main.findViewById(R.id.parking_reservations);
        // The reservation takes one coin, 3 to 2, and adds one row.
        idleUntil("the coin it took", () -> "2".equals(text(main, R.id.parking_available_coins)) && reservations.getChildCount() == 1);
        View row = reservations.getChildAt(0);
        assertEquals("1", ((TextView) row.findViewById(R.id.parking_reservation_slot)).getText().toString());
        String when = ((TextView) row.findViewById(R.id.parking_reservation_date)).getText().toString();
        // The picked hours were 9:30 and 12:30, but the row shows 9:00 to 12:00 because the screen
        // keeps whole hours.
        assertTrue(when, when.endsWith(" from 9:00 AM to 12:00 PM"));

        row.findViewById(R.id.parking_reservation_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("the reservation to go", () -> main.findViewById(R.id.parking_empty_reservation).isShown());
        assertEquals("Reservation deleted.", snackbarText(main));
    }

    @Test
    public void aTakenDayNoCoinsAndABlockedAccountAreRefused() {
        final MainActivity main = register("elena.rosa@example.com", "Elena", "Rosa", "CNR");
        String token = AccessToken.currentToken(main).getToken();
        Calendar day = nextWeekday();
        // The same day from 9 to 12 is booked straight at the server, so the screen loads it with
        // one coin spent.
        http("PUT", WebServiceHelper.getAddParkingReservationUrl(token, at(day, 9), at(day, 12)), null); // on another phone
        openParking(main);
        final RecyclerView reservations = (RecyclerView) main.findViewById(R.id.parking_reservations);
        idleUntil("the reservation made elsewhere", () -> "2".equals(text(main, R.id.parking_available_coins))
                && reservations.getChildCount() == 1);

        final ParkingReservationActivity booking = book(main, day, 10, 11);
        // Asking 10 to 11 on a day that already has a reservation is refused with a snackbar on
        // the reservation screen.
        idleUntil("the refusal", () -> "This day is not available.".equals(snackbarText(booking)));

        http("PUT", WebServiceHelper.getAddParkingReservationUrl(token, at(day, 13), at(day, 14)), null);
        http("PUT", WebServiceHelper.getAddParkingReservationUrl(token, at(day, 15), at(day, 16)), null);
        refresh(main);
        // Two more server-side bookings spend the last two coins, so the count reads 0 and "new
        // reservation" shows the no-coins message.
        assertEquals("0", text(main, R.id.parking_available_coins));
        assertEquals("You have no parking coins left.", addReservationDialog(main));

        JsonObject profile = User.getGson().toJsonTree(User.getCurrentUser(main)).getAsJsonObject();
        profile.addProperty("workplace", "Università di Pisa"); // changed on another phone: no CNR parking any more
        // The profile is rebuilt from the current user with a new workplace and sent whole to the
        // edit-profile URL.
        http("PUT", WebServiceHelper.getEditProfileUrl(profile.get("userId").getAsInt(), token), profile.toString());
        refresh(main);
        assertEquals("Parking reservations are blocked for now.", addReservationDialog(main));
    }

    @Test
    public void parkingLeftBeforeItsAnswers() {
        final MainActivity main = register("luca.neri@example.com", "Luca", "Neri", "CNR");
        synchronized (backend) { // the server is busy until the parking screen is gone
            openParking(main);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // its first fetch waits half a second
            leaveForTheDashboard(main);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        final View dashboard = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        idleUntil("the dashboard", () -> "3".equals(text(dashboard, R.id.dashboard_total_coins)));
        // Idles a further second of wall-clock time so answers arriving after the parking screen
        // is gone run on the looper; the test passes when none of them throws.
        long until = System.currentTimeMillis() + 1000;
        idleUntil("the answers to the parking screen", () -> System.currentTimeMillis() > until);
    }

    private static void leaveForTheDashboard(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.menu_dashboard, 0);
        // Running the pending transaction at once takes the parking fragment off before the
        // backend is released.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    private static void openParking(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.menu_parking, 0);
        shadowOf(getMainLooper()).idle();
    }

    /** Pulls to refresh and waits for the three answers. */
    private static void refresh(MainActivity main) {
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.parking_swipe_refresh_layout);
        ((ParkingFragment) main.getSupportFragmentManager().findFragmentById(R.id.content)).onRefresh();
        idleUntil("the refresh", () -> !swipe.isRefreshing());
    }

    /** Taps "new reservation" and returns the message of the dialog shown. */
    private static String addReservationDialog(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_add_reservation);
        shadowOf(getMainLooper()).idle();
        // Reads the standard message view of the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the new reservation screen, picks the day on the calendar and the hours, and sends. */
    private static ParkingReservationActivity book(MainActivity main, Calendar day, int from, int to) {
        shadowOf(main).clickMenuItem(R.id.action_add_reservation);
        ParkingReservationActivity booking = next(main, ParkingReservationActivity.class);
        RobotoCalendarView calendar = (RobotoCalendarView) booking.findViewById(R.id.new_parking_reservation_date);
        // Pages right at most once, so day must be in this month or the next; nextWeekday always
        // gives such a day.
        if (day.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            calendar.findViewWithTag("rightButton").performClick();
        }
        viewWithText(calendar, String.valueOf(day.get(Calendar.DAY_OF_MONTH))).performClick();
        hour(booking, R.id.new_parking_reservation_from, from);
        hour(booking, R.id.new_parking_reservation_to, to);
        booking.findViewById(R.id.new_parking_reservation_fab).performClick();
        return booking;
    }

    private static void hour(Activity booking, int field, int hour) {
        booking.findViewById(field).performClick();
        idleUntil("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 30 minutes is passed on purpose so the test checks that the screen rounds to the whole
        // hour, e.g. 9:30 becomes 9:00.
        picker.updateTime(hour, 30); // the screen takes whole hours
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The first Monday to Friday after today. */
    private static Calendar nextWeekday() {
        // Starts from tomorrow and skips weekends, e.g. a Friday gives the next Monday; the result
        // may fall in next month.
        Calendar day = Calendar.getInstance();
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
        return day;
    }

    private static Date at(Calendar day, int hour) {
        // Works on a clone so the caller's day stays unchanged across several calls.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
