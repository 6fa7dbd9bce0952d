/*
 * Covers a ride's details screen reached from the rides lists. A passenger leaving and a driver
 * deleting are allowed for a ride next month and refused for one that starts within the hour. A
 * ride opened by its id must also show again after recreation. Users and rides are set up through
 * the app's screens and network queue, and the backend's trip list gives the ride ids. open,
 * delete, answer and closed are used in that order: tap a row, ask to delete, answer the dialog,
 * and hand the result back to the main screen.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static it.cnr.iit.smartmobility.OfferTest.WS;
import static it.cnr.iit.smartmobility.OfferTest.firenze;
import static it.cnr.iit.smartmobility.OfferTest.menu;
import static it.cnr.iit.smartmobility.OfferTest.nextMonth;
import static it.cnr.iit.smartmobility.OfferTest.offer;
import static it.cnr.iit.smartmobility.OfferTest.pisa;
import static it.cnr.iit.smartmobility.OfferTest.rides;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonParser;

import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsAcceptedActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MyRidesTest extends AppTestCase {

    @Test
    public void passengerLeavesAndDriverDeletesUpToTwoHoursBefore() {
        MainActivity driver = register("dario.rossi@example.com", "Dario", "Rossi", "CNR");
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.HOUR_OF_DAY, 1);
        offer(driver, soon);
        offer(driver, nextMonth(5, 8, 30));
        int[] trips = offeredTrips(User.getCurrentUser(driver).userId); // by start: soon, then later

        MainActivity passenger = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        // The passenger joins both rides through the app's own request queue while signed in.
        join(passenger, trips[0]);
        join(passenger, trips[1]);
        menu(passenger, R.id.menu_rides);
        RecyclerView accepted = rides(passenger, R.string.text_no_accepted_trips);
        // Position 1 of 2 is the ride next month, as the removal message below shows its date.
        RideDetailsAcceptedActivity details = open(passenger, accepted, 2, 1);
        assertEquals("Dario Rossi", text(details, R.id.ride_details_accepted_driver_name));
        assertEquals(details.getString(R.string.you), text(details, R.id.passenger_name));
        assertEquals(pisa().description, text(details, R.id.intersection_start_address));
        assertEquals(firenze().description, text(details, R.id.intersection_dest_address));
        assertEquals(pisa().description, text(details, R.id.ride_details_accepted_starting_point));
        assertEquals("68.7 km", text(details, R.id.ride_details_accepted_distance));
        assertEquals("1 h 22 min", text(details, R.id.ride_details_accepted_duration));
        GoogleMap map = OfferTest.map(details, R.id.ride_details_accepted_map);
        assertEquals(2, map.getPolylines().get(0).getPoints().size()); // the route
        assertEquals(4, map.getMarkers().size()); // start, end, own pick-up and drop-off
        // The map menu item makes the map view visible.
        shadowOf(details).clickMenuItem(R.id.action_show_on_map);
        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.ride_details_accepted_map).getVisibility());
        details.onBackPressed(); // back to the details
        // Leaving is confirmed for the ride next month. The details then close, and the list drops
        // to the one ride left.
        answer(delete(details, R.string.alert_message_remove_passenger), DialogInterface.BUTTON_POSITIVE);
        closed(passenger, details);
        idleUntil("the ride to go", () -> accepted.getAdapter().getItemCount() == 1);
        // The message is filled with the left ride's date and time, in the device's date and time
        // formats.
        assertEquals(String.format(passenger.getString(R.string.message_passenger_removed),
                android.text.format.DateFormat.getDateFormat(passenger).format(nextMonth(5, 8, 30).getTime()),
                android.text.format.DateFormat.getTimeFormat(passenger).format(nextMonth(5, 8, 30).getTime())),
                snackbarText(passenger));
        details = open(passenger, accepted, 1, 0);
        // The ride that starts within the hour gets a refusal instead, and answering it leaves the
        // details open.
        answer(delete(details, R.string.alert_message_cant_delete_reservation), DialogInterface.BUTTON_POSITIVE);
        assertFalse(details.isFinishing());

        // The driver signs in again, since the passenger was the current user.
        driver = login("dario.rossi@example.com");
        menu(driver, R.id.menu_rides);
        RecyclerView offered = rides(driver, R.string.text_no_offered_trips);
        // Position 0 is the ride that starts soon and still has the passenger; its map has a
        // pick-up marker but no drop-off.
        details = open(driver, offered, 2, 0);
        assertEquals("Paola Verdi", text(details, R.id.passenger_name));
        assertEquals(pisa().description, text(details, R.id.intersection_address));
        assertEquals(3, OfferTest.map(details, R.id.ride_details_accepted_map).getMarkers().size()); // start, end, pick-up
        // Deleting that ride is refused.
        answer(delete(details, R.string.alert_message_cant_delete_trip), DialogInterface.BUTTON_POSITIVE);
        details.onBackPressed();
        details = open(driver, offered, 2, 1);
        // The ride next month has no passenger left, so it is deleted after confirmation, and the
        // backend then lists one offered trip.
        answer(delete(details, R.string.alert_message_delete_trip), DialogInterface.BUTTON_POSITIVE);
        closed(driver, details);
        idleUntil("the ride to go", () -> offered.getAdapter().getItemCount() == 1);
        assertEquals(1, offeredTrips(User.getCurrentUser(driver).userId).length);
    }

    /** Opened by its id (as from a push), the ride shows again after a rotation, with its route on the map and its menu. */
    @Test
    public void aRideOpenedByItsIdShowsAgainAfterARotation() {
        MainActivity driver = register("dario.rossi@example.com", "Dario", "Rossi", "CNR");
        Trip trip = SearchTest.offer(AccessToken.currentToken(driver).getToken(),
                SearchTest.ride(nextMonth(5, 8, 30).getTimeInMillis(), 3, SearchTest.PISA_CENTRALE, SearchTest.FIRENZE_SMN))[0];
        // The details are started from the intent built for a trip id, with no trip object passed.
        ActivityController<RideDetailsAcceptedActivity> rotated = Robolectric.buildActivity(RideDetailsAcceptedActivity.class,
                RideDetailsAcceptedActivity.detailsForTripIntent(driver, trip.tripId)).setup();
        idleUntil("the ride", () -> text(rotated.get(), R.id.ride_details_accepted_starting_point).length() > 0);
        OfferTest.map(rotated.get(), R.id.ride_details_accepted_map); // its fragment is committed off the main thread
        // recreate destroys and rebuilds the activity as a rotation does, so the ride must load
        // again into the new instance.
        rotated.recreate();
        final RideDetailsAcceptedActivity details = rotated.get();
        idleUntil("the ride again", () -> text(details, R.id.ride_details_accepted_starting_point).length() > 0);
        assertEquals(1, OfferTest.map(details, R.id.ride_details_accepted_map).getPolylines().size());
        final android.view.Menu menu = ((android.support.v7.widget.Toolbar) details.findViewById(R.id.toolbar)).getMenu();
        // The toolbar menu is filled after the ride loads, so its delete item is waited for.
        idleUntil("the menu", () -> menu.findItem(R.id.action_trip_detail_delete) != null);
        assertEquals(details.getString(R.string.menu_delete_trip), menu.findItem(R.id.action_trip_detail_delete).getTitle().toString());
    }

    /** The ids of the user's offered trips, from the backend. */
    static int[] offeredTrips(int userId) {
        // Ids come in the order of the backend's JSON array; an empty array gives an empty result.
        com.google.gson.JsonArray list = new JsonParser().parse(http("GET", WS + "user/" + userId + "/trips", null)).getAsJsonArray();
        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = list.get(i).getAsJsonObject().get("tripId").getAsInt();
        return ids;
    }

    /** Joins the trip as the app's cluster join does, from Pisa to Firenze. */
    static void join(Context context, int tripId) {
        // A one-element array lets the lambda set the flag, because captured locals must be
        // effectively final. A refused request fails the test instead of leaving it waiting.
        final boolean[] done = {false};
        Networking.getInstance(context).addToQueue(CustomRequest.Builder.put(WebServiceHelper.getAddPassengerFromClusterUrl(
                tripId, AccessToken.currentToken(context).getToken(), pisa().latLng, firenze().latLng))
                .setErrorListener(e -> fail("join refused: " + e)).setListener(() -> done[0] = true).build());
        idleUntil("the join", () -> done[0]);
    }

    /** Once the list shows count rides, taps the one at position and returns its details once shown. */
    static RideDetailsAcceptedActivity open(MainActivity main, final RecyclerView list, final int count, final int position) {
        // Waiting on both the count and a bound holder at the position keeps the click from
        // hitting a row of older list content.
        idleUntil(count + " rides", () -> list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        final RideDetailsAcceptedActivity details = next(main, RideDetailsAcceptedActivity.class);
        // The details are returned once the loading view is no longer visible.
        idleUntil("the details", () -> details.findViewById(R.id.ride_details_accepted_loading_view).getVisibility() != android.view.View.VISIBLE);
        return details;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the delete menu item and returns the dialog it shows, checking its message. */
    static Dialog delete(RideDetailsAcceptedActivity details, int message) {
        shadowOf(details).clickMenuItem(R.id.action_trip_detail_delete);
        // Idling lets the click's dialog show before it is read as the latest dialog.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        viewWithText(dialog.getWindow().getDecorView(), details.getString(message));
        return dialog;
    }

    static void answer(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling runs the button's handler, and whatever it posts, before the test goes on.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits for the details to close and hands their result to the main screen, as Android does. */
    static void closed(MainActivity main, final RideDetailsAcceptedActivity details) {
        idleUntil("the details to close", details::isFinishing);
        // Only this call delivers the result, so without it the main screen would never react to
        // the closed details.
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }
}
