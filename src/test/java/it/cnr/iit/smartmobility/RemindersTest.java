/*
 * Robolectric tests of reminders, driven through the real screens against the test backend. The
 * first test creates a reminder from a search that found nothing and checks its row. It then
 * deletes the reminder with a swipe, restores it with the snackbar action, and finally sees a
 * delete made on the server vanish after a pull to refresh. The second test saves two reminders
 * through RemindersManager and offers a ride that fits both. It feeds the backend's recorded
 * pushes to the GCM listener service and follows the notification intents into RideDetailsActivity
 * and MainActivity. The helpers turn callback-style manager calls into waits with idleUntil.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static it.cnr.iit.smartmobility.SearchTest.FIRENZE_SMN;
import static it.cnr.iit.smartmobility.SearchTest.PISA_CENTRALE;
import static it.cnr.iit.smartmobility.SearchTest.offer;
import static it.cnr.iit.smartmobility.SearchTest.open;
import static it.cnr.iit.smartmobility.SearchTest.ride;
import static it.cnr.iit.smartmobility.SearchTest.rows;
import static it.cnr.iit.smartmobility.SearchTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.ocpsoft.pretty.time.PrettyTime;

import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.notifications.MyGcmListenerService;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.RemindersManager;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsActivity;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RemindersTest extends AppTestCase {

    @Test
    public void aReminderFromAnEmptySearchIsListedDeletedBySwipeAndRestored() {
        final MainActivity main = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        // The same time feeds the search and the expected texts, so the empty-search message and
        // the reminder's relative day come from one value.
        long at = tomorrow(10);
        View form = search(main, "Pisa Centrale", "Lucca", at);
        final View offer = form.findViewById(R.id.empty_search_results);
        idleUntil("the reminder offer", offer::isShown);
        // The expected text uses the default medium date and short time formats, the ones the form
        // shows, so the check holds in any locale.
        assertEquals(String.format(main.getString(R.string.text_empty_search_reminder), DateFormat.getDateInstance(DateFormat.MEDIUM)
                .format(at), DateFormat.getTimeInstance(DateFormat.SHORT).format(at)), text(form, R.id.empty_search_text));
        form.findViewById(R.id.button_add_reminder).performClick();
        // Waiting on the snackbar text ties the check to the save having returned, not just to the
        // button press.
        idleUntil("the reminder", () -> main.getString(R.string.new_reminder_created).equals(snackbarText(main)));
        assertFalse(offer.isShown());

        String day = new PrettyTime(Locale.getDefault()).format(new Date(at));
        View reminders = open(main, R.id.menu_reminders).getView();
        final RecyclerView list = reminders.findViewById(R.id.recycler_view);
        rows(list, 1);
        View row = list.getChildAt(0);
        assertTrue(text(row, R.id.ride_day).equals(day) || text(row, R.id.ride_day).equals(new PrettyTime(Locale.getDefault()).format(new Date(at))));
        // 500 and 15 come from the distance and wait options that search picks in the form, so
        // changing those picks changes these texts.
        assertEquals("500 mt", text(row, R.id.walking_distance));
        assertEquals("15 min", text(row, R.id.waiting_time));
        assertEquals("Manual", text(row, R.id.reminder_type));
        assertEquals("Pisa", text(row, R.id.accepted_rides_starting_point));
        assertEquals("Lucca", text(row, R.id.accepted_rides_destination));

        // The delete goes through real touch events, so the list's own touch handling decides
        // whether the row is dismissed.
        swipe(list, row);
        idleUntil("the deletion", () -> main.getString(R.string.message_reminder_deleted).equals(snackbarText(main)));
        // The adapter is empty once the snackbar shows, but the row view stays laid out until its
        // removal animation ends, hence the separate wait below.
        assertEquals(0, list.getAdapter().getItemCount());
        idleUntil("the row to go once its animation ends", () -> list.getChildCount() == 0);
        assertTrue(reminders.findViewById(R.id.reminders_empty).isShown());
        // active asks the backend, so this proves the delete was sent and not only removed from
        // the screen.
        assertEquals(0, active(main).size());
        // The snackbar's action is looked up from the decor view by the design library id, since
        // the snackbar is not inside the reminders view.
        main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        idleUntil("the reminder back", () -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Lucca", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.accepted_rides_destination));
        // A delta of 0 requires exactly full scale, so a restored row left shrunk by the swipe
        // animation fails here.
        assertEquals("shown at full size", 1f, list.findViewHolderForAdapterPosition(0).itemView.getScaleX(), 0);
        assertFalse(reminders.findViewById(R.id.reminders_empty).isShown());
        assertEquals(1, active(main).size());

        // deleted on another phone: a pull lists none
        Reminder left = (Reminder) active(main).get(0);
        // The delete goes straight to the web service with the passenger's token, so the app can
        // learn of it only through the refresh.
        http("DELETE", WebServiceHelper.getDeleteReminderUrl(left.reminderId, AccessToken.currentToken(main).getToken()), null);
        DashboardTest.pullToRefresh(reminders);
        idleUntil("the empty list", () -> reminders.findViewById(R.id.reminders_empty).isShown());
        // The adapter count is checked as well, so the empty view cannot pass while stale rows
        // remain.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aSuggestedRideForAReminderIsJoinedForThatReminder() {
        // Only the driver's token is kept; main belongs to the passenger registered next.
        String dora = AccessToken.currentToken(register("dora.neri@example.com", "Dora", "Neri", "Moruzzi")).getToken();
        MainActivity main = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        long at = tomorrow(10);
        // two reminders that the same ride fits: the join must name the one whose suggestion was accepted
        remind(main, at, 500, 15);
        // The second reminder has broader limits that the same ride also fits, so each reminder
        // yields its own suggestion.
        remind(main, at, 2000, 60);
        Trip trip = offer(dora, ride(at, 3, PISA_CENTRALE, FIRENZE_SMN))[0];
        // Only pushes of type "1" are kept; two are expected, one per reminder.
        List<Map<String, String>> suggestions = pushes("paola.verdi@example.com", "1");
        assertEquals(2, suggestions.size());

        // the first suggestion arrives as GCM delivers it; its "accept" opens the ride and joins at once
        Intent[] accept = shadowOf(deliver(suggestions.get(0)).actions[0].actionIntent).getSavedIntents();
        // getSavedIntents gives the stacked intents of the action's pending intent; the last one
        // is the activity the tap opens, so that one is built.
        RideDetailsActivity details = Robolectric.buildActivity(RideDetailsActivity.class, accept[accept.length - 1]).setup().get();
        assertEquals("Dora Neri", text(details.getWindow().getDecorView(), R.id.driver_name));
        RideDetailsTest.join(details);
        // The details screen finishing is taken as the sign that the join went through.
        idleUntil("the join", details::isFinishing);
        View rides = open(main, R.id.menu_rides).getView();
        idleUntil("the ride under my rides", () -> SearchTest.shows(rides, "Dora Neri"));

        // the driver cancels the ride; "search again" searches with that reminder (500 m, 15 min)
        http("DELETE", WebServiceHelper.getDeleteTripUrl(trip.tripId, dora), null);
        // Type "5" picks the push sent after the ride's deletion; its first action's last intent
        // is what a tap would start.
        Intent[] again = shadowOf(deliver(pushes("paola.verdi@example.com", "5").get(0)).actions[0].actionIntent).getSavedIntents();
        // A fresh MainActivity is built from that intent and main is reassigned, so later lookups
        // use this instance.
        main = Robolectric.buildActivity(MainActivity.class, again[again.length - 1]).setup().get();
        View form = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        final View offer = form.findViewById(R.id.empty_search_results);
        idleUntil("the search", offer::isShown);
        assertEquals("Pisa Centrale, Piazza della Stazione, Pisa, Italy", text(form, R.id.search_cnr));
        // 500 m and 15 min are the first reminder's limits, not the 2000 m, 60 min ones, showing
        // the join kept the reminder of the accepted suggestion.
        assertEquals("500 m", text(form, R.id.search_distance));
        assertEquals("15 min", text(form, R.id.search_wait));
    }

    /** Hands the push to the app as GCM does; returns the notification it posts (id 100 + type + 10 * trip). */
    private static Notification deliver(Map<String, String> push) {
        // Every push field goes into the extras as a string, the form in which GCM hands data to
        // the listener service.
        Bundle data = new Bundle();
        for (Map.Entry<String, String> e : push.entrySet()) data.putString(e.getKey(), e.getValue());
        // startCommand(0, 1) runs one start with no flags and start id 1; the notification may be
        // posted later, so it is polled for below.
        Robolectric.buildService(MyGcmListenerService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // For example, a push of type 5 for trip 12 gives 100 + 5 + 120 = 225.
        final int id = 100 + Integer.parseInt(push.get("type")) + 10 * Integer.parseInt(push.get("tripId"));
        idleUntil("the notification", () -> shadowOf(notifications).getNotification(id) != null);
        return shadowOf(notifications).getNotification(id);
    }

    /** Saves a reminder from Pisa Centrale to Florence as the empty search does. */
    private static void remind(MainActivity main, long at, int walk, int wait) {
        Reminder r = new Reminder();
        r.startPoint = PISA_CENTRALE;
        r.destPoint = FIRENZE_SMN;
        r.startTime = new Timestamp(at);
        r.maxWalkingDistance = walk;
        r.waitingTime = wait;
        // A one-element array lets the success lambda record completion, since a lambda cannot
        // assign a local variable.
        final boolean[] saved = new boolean[1];
        RemindersManager.saveRemoteReminderForNewResults(r, main, AccessToken.currentToken(main),
                e -> fail("reminder refused: " + e), () -> saved[0] = true);
        idleUntil("the reminder", () -> saved[0]);
    }

    /** The user's active reminders, as the reminders screen fetches them. */
    private static List<?> active(MainActivity main) {
        final Object[] list = new Object[1];
        // The result arrives through a callback, so it is kept in an array slot and polled until
        // set.
        RemindersManager.getUserActiveReminders(main, e -> fail("reminders: " + e), r -> list[0] = r);
        idleUntil("the reminders", () -> list[0] != null);
        // The element type is left open; callers cast each element, as the first test does to
        // Reminder.
        return (List<?>) list[0];
    }

    /** The pushes of a type sent to the user, without the push token. */
    private List<Map<String, String>> pushes(String email, String type) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> push : backend.pushesFor(email)) {
            // Works on a copy, so removing the token leaves the backend's records as they were.
            Map<String, String> data = new HashMap<>(push);
            data.remove("pushToken");
            // Calling equals on type means a push without a type field never matches.
            if (type.equals(data.get("type"))) found.add(data);
        }
        return found;
    }

    /** A finger drags the row across most of the list and lifts. */
    private static void swipe(RecyclerView list, View row) {
        // Every event shares one down time t, as the events of a single gesture must.
        long t = SystemClock.uptimeMillis();
        // The touch starts 20 px from the left edge, at the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = 20;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // There are ten moves 10 ms apart, each 8% of the width further; on a 1000 px list
            // they end at 20 + 800 = 820 px.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + i * list.getWidth() * 0.08f, y, 0));
        }
        // The lift comes 10 ms after the last move, at the same point; idling then runs the queued
        // animation and callbacks.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + list.getWidth() * 0.8f, y, 0));
        shadowOf(getMainLooper()).idle();
    }
}
