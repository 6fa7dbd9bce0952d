package it.cnr.iit.smartmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.notifications.MyGcmListenerService;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideChatroomActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsAcceptedActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsActivity;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTestCase {

    static final String PAOLA = "paola.verdi@example.com", DORA = "dora.neri@example.com";

    @Test
    public void aSuggestionOpensTheRideItsAcceptJoinsAndTheDriverHearsOfIt() {
        // Paola finds no ride and asks for a reminder; Dora then offers one that matches it
        long at = tomorrow(10);
        MainActivity main = register(PAOLA, "Paola", "Verdi", "Moruzzi");
        View form = SearchTest.search(main, "Pisa Centrale", "Firenze Santa Maria Novella", at);
        View add = form.findViewById(R.id.button_add_reminder);
        idleUntil("the reminder offer", add::isShown);
        add.performClick();
        final MainActivity paola = main;
        idleUntil("the reminder", () -> paola.getString(R.string.new_reminder_created).equals(snackbarText(paola)));
        main = register(DORA, "Dora", "Neri", "Moruzzi");
        String doraToken = Tools.readPreferences(main).getString(Tools.PREF_PUSH_TOKEN, null);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(at);
        OfferTest.offer(main, start);
        while (shadowOf(main).getNextStartedActivity() != null) ; // the address choosers the offer screen started

        // Paola gets the suggestion: it shows the ride, its tap opens it, its "accept" joins it
        login(PAOLA);
        Map<String, String> suggestion = push(PAOLA, "1");
        deliver(suggestion);
        Notification n = posted(101 + 10 * Integer.parseInt(suggestion.get("tripId")));
        assertEquals("New ride", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT), n.extras.getString(Notification.EXTRA_TEXT)
                .startsWith("Dora Neri drives from Pisa Centrale, Piazza della Stazione, Pisa, Italy to Firenze"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent(), accept = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        for (Intent i : new Intent[]{open, accept}) {
            assertEquals(RideDetailsActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(Integer.parseInt(suggestion.get("reminderId")), i.getIntExtra(RideDetailsActivity.EXTRA_REMINDER_ID, -1));
        }
        assertFalse(open.getBooleanExtra(RideDetailsActivity.EXTRA_ACCEPT, true));
        assertTrue(accept.getBooleanExtra(RideDetailsActivity.EXTRA_ACCEPT, false));
        Trip trip = confirmJoin(Robolectric.buildActivity(RideDetailsActivity.class, accept).setup().get());

        // Dora hears of it (type 3, with the token of her login); the tap opens the ride
        login(DORA);
        Map<String, String> joined = push(DORA, "3");
        assertEquals(doraToken, joined.get("pushToken"));
        deliver(joined);
        n = posted(103 + 10 * trip.tripId);
        assertEquals("New passenger", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Paola Verdi joined your trip of "));
        RideDetailsAcceptedActivity ride = open(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("Pisa Centrale, Piazza della Stazione, Pisa, Italy",
                text(ride.getWindow().getDecorView(), R.id.ride_details_accepted_starting_point));
    }

    @Test
    public void aChatMessageIsNotifiedUnlessItsChatIsOpenThenItArrivesThere() {
        long at = tomorrow(10);
        offerRide(register(DORA, "Dora", "Neri", "Moruzzi"), at);
        MainActivity main = register(PAOLA, "Paola", "Verdi", "Moruzzi");
        Trip trip = joinFirst(main, at);
        RideChatroomActivity chat = Robolectric.buildActivity(RideChatroomActivity.class,
                RideChatroomActivity.chatForTripIntent(main, trip.tripId)).setup().get();
        ((EditText) chat.findViewById(R.id.chatroom_text)).setText("Ci vediamo alla stazione");
        chat.findViewById(R.id.chatroom_send).performClick();
        idleUntil("the message to be sent", () -> backend.pushesFor(DORA).stream().anyMatch(p -> "2".equals(p.get("type"))));

        login(DORA);
        Map<String, String> message = push(DORA, "2");
        deliver(message);
        Notification n = posted(102 + 10 * trip.tripId);
        assertEquals("Paola Verdi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ci vediamo alla stazione", n.extras.getString(Notification.EXTRA_TEXT));

        // its tap opens the chat of the trip; while it is open, the message comes as the broadcast to it
        chat = Robolectric.buildActivity(RideChatroomActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        final RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chatroom_messages);
        idleUntil("the messages", () -> messages.getAdapter().getItemCount() == 1);
        ((NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        deliver(message);
        idleUntil("the message from the broadcast", () -> messages.getAdapter().getItemCount() == 2);
        assertEquals(0, notifications().size());
    }

    @Test
    public void aPassengerLeavingAndADeletedTripAreNotifiedAndSearchAgainSearchesFromTheQuery() {
        long at = tomorrow(10);
        offerRide(register(DORA, "Dora", "Neri", "Moruzzi"), at);
        MainActivity main = register(PAOLA, "Paola", "Verdi", "Moruzzi");
        Trip trip = joinFirst(main, at);
        RideDetailsAcceptedActivity ride = open(RideDetailsAcceptedActivity.detailsForTripIntent(main, trip.tripId));
        delete(ride, R.string.alert_title_remove_passenger);
        joinFirst(main, at);

        // Dora hears that Paola left (type 4); from its tap she deletes the ride
        login(DORA);
        deliver(push(DORA, "4"));
        Notification n = posted(104 + 10 * trip.tripId);
        assertEquals("Passenger left", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Paola Verdi left your trip of "));
        delete(open(shadowOf(n.contentIntent).getSavedIntent()), R.string.alert_title_delete_trip);

        // Paola hears it was deleted (type 5): "search again" searches from her query
        login(PAOLA);
        deliver(push(PAOLA, "5"));
        n = posted(105 + 10 * trip.tripId);
        assertEquals("Trip deleted", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Dora Neri deleted the trip of "));
        assertEquals(null, n.contentIntent);
        assertEquals("Search again", n.actions[0].title.toString());
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).setup().get();
        final View form = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        idleUntil("the form from the query", () -> text(form, R.id.search_address).startsWith("Firenze"));
        assertEquals("Pisa Centrale, Piazza della Stazione, Pisa, Italy", text(form, R.id.search_cnr));
        assertEquals(null, notifications().getNotification(105 + 10 * trip.tripId));
    }

    @Test
    public void noticesOfTwoRidesKeepTheirOwnNotificationAndTap() {
        // Dora offers two rides in a row (consecutive trip ids); Paola joins both and writes in each chat
        long at = tomorrow(10), later = tomorrow(16);
        Trip[] rides = SearchTest.offer(AccessToken.currentToken(register(DORA, "Dora", "Neri", "Moruzzi")).getToken(),
                SearchTest.ride(at, 3, SearchTest.PISA_CENTRALE, SearchTest.FIRENZE_SMN),
                SearchTest.ride(later, 3, SearchTest.PISA_CENTRALE, SearchTest.FIRENZE_SMN));
        MainActivity main = register(PAOLA, "Paola", "Verdi", "Moruzzi");
        for (long time : new long[]{at, later}) {
            Trip trip = joinFirst(main, time);
            RideChatroomActivity chat = Robolectric.buildActivity(RideChatroomActivity.class,
                    RideChatroomActivity.chatForTripIntent(main, trip.tripId)).setup().get();
            ((EditText) chat.findViewById(R.id.chatroom_text)).setText(time == at ? "A domani alle 10" : "A domani alle 16");
            chat.findViewById(R.id.chatroom_send).performClick();
            idleUntil("the message to be sent", () -> backend.pushesFor(DORA).stream()
                    .anyMatch(p -> "2".equals(p.get("type")) && String.valueOf(trip.tripId).equals(p.get("tripId"))));
        }

        // Dora hears that Paola joined the first ride, then of her messages in both chats
        login(DORA);
        int first = rides[0].tripId, second = rides[1].tripId;
        deliver(push(DORA, "3", first));
        deliver(push(DORA, "2", first));
        deliver(push(DORA, "2", second));
        idleUntil("three notifications", () -> notifications().size() == 3);
        Notification joined = null, message = null;
        for (Notification n : notifications().getAllNotifications()) {
            if ("New passenger".equals(n.extras.getString(Notification.EXTRA_TITLE))) joined = n;
            if ("A domani alle 10".equals(n.extras.getString(Notification.EXTRA_TEXT))) message = n;
        }
        assertNotNull(joined);
        Intent[] tap = shadowOf(message.contentIntent).getSavedIntents();
        RideChatroomActivity chat = Robolectric.buildActivity(RideChatroomActivity.class, tap[tap.length - 1]).setup().get();
        final RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chatroom_messages);
        idleUntil("the messages", () -> messages.getAdapter().getItemCount() == 1 && messages.getChildCount() == 1);
        viewWithText(messages, "A domani alle 10");
    }

    /** As the driver on main: offers a ride from Pisa Centrale to Firenze SMN at the time, as the offer screen sends it. */
    static void offerRide(MainActivity main, long at) {
        SearchTest.offer(AccessToken.currentToken(main).getToken(), SearchTest.ride(at, 3, SearchTest.PISA_CENTRALE, SearchTest.FIRENZE_SMN));
    }

    /** Searches from Pisa Centrale to Firenze SMN at the time, opens the first ride found and joins it; returns it. */
    static Trip joinFirst(MainActivity main, long at) {
        View form = SearchTest.search(main, "Pisa Centrale", "Firenze Santa Maria Novella", at);
        RecyclerView results = SearchTest.results(form, 0);
        idleUntil("a ride", () -> results.getChildCount() > 0);
        results.getChildAt(0).performClick();
        RideDetailsActivity details = next(main, RideDetailsActivity.class);
        viewWithText(details.getWindow().getDecorView(), "Join this ride").performClick();
        return confirmJoin(details);
    }

    /** Opens the accepted ride of the intent and waits until it shows. */
    static RideDetailsAcceptedActivity open(Intent intent) {
        RideDetailsAcceptedActivity ride = Robolectric.buildActivity(RideDetailsAcceptedActivity.class, intent).setup().get();
        final TextView from = (TextView) ride.findViewById(R.id.ride_details_accepted_starting_point);
        idleUntil("the ride", () -> from.getText().length() > 0);
        return ride;
    }

    /** Taps "delete" in the menu of the accepted ride, confirms the dialog with the title, and waits for the answer. */
    static void delete(RideDetailsAcceptedActivity ride, int title) {
        shadowOf(ride).clickMenuItem(R.id.action_trip_detail_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        viewWithText(dialog.getWindow().getDecorView(), ride.getString(title));
        viewWithText(dialog.getWindow().getDecorView(), "Yes").performClick();
        idleUntil("the deletion", ride::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ride).getResultCode());
    }

    /** The last push of the type the backend sent to the user, with the keys GCM would deliver. */
    Map<String, String> push(String email, String type) {
        List<Map<String, String>> pushes = backend.pushesFor(email);
        for (int i = pushes.size() - 1; i >= 0; i--) {
            if (type.equals(pushes.get(i).get("type"))) return pushes.get(i);
        }
        throw new AssertionError("no push of type " + type + " to " + email + ": " + pushes);
    }

    /** The last push of the type about the trip that the backend sent to the user. */
    Map<String, String> push(String email, String type, int tripId) {
        for (Map<String, String> p : backend.pushesFor(email)) {
            if (type.equals(p.get("type")) && String.valueOf(tripId).equals(p.get("tripId"))) return p;
        }
        throw new AssertionError("no push of type " + type + " about trip " + tripId + " to " + email);
    }

    /** Delivers the push data as GCM does: the listener service started with the data as extras. */
    static void deliver(Map<String, String> data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class);
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (!"pushToken".equals(e.getKey())) intent.putExtra(e.getKey(), e.getValue());
        }
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The notification posted with the id, once it is there. */
    static Notification posted(final int id) {
        idleUntil("notification " + id, () -> notifications().getNotification(id) != null);
        return notifications().getNotification(id);
    }

    /** Confirms the join dialog of the ride details and waits for the join; returns the joined ride. */
    static Trip confirmJoin(RideDetailsActivity details) {
        idleUntil("the join dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        viewWithText(dialog.getWindow().getDecorView(), details.getString(R.string.alert_title_add_to_ride));
        viewWithText(dialog.getWindow().getDecorView(), "Yes").performClick();
        idleUntil("the join", details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        Trip trip = shadowOf(details).getResultIntent().getParcelableExtra(RideDetailsActivity.EXTRA_TRIP);
        assertNotNull(trip);
        return trip;
    }
}
