/*
 * Drives a chat between two registered users on one emulated device. A driver offers a ride, and a
 * passenger joins it, opens the chat from the accepted ride and sends a message, which must show
 * as the passenger's own row and produce a push for the driver. The driver's replies are posted
 * straight to the server with the driver's saved token, and the pushes they cause are handed to
 * the passenger's listener service through push. While the chat is open, a reply joins the list
 * and no notification appears. Once the chat stops, it clears its preference, and the next reply
 * becomes a notification whose intent reopens the chat with all three messages.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static it.cnr.iit.smartmobility.OfferTest.WS;
import static it.cnr.iit.smartmobility.OfferTest.menu;
import static it.cnr.iit.smartmobility.OfferTest.nextMonth;
import static it.cnr.iit.smartmobility.OfferTest.offer;
import static it.cnr.iit.smartmobility.OfferTest.rides;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;

import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.notifications.MyGcmListenerService;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideChatroomActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsAcceptedActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChatTest extends AppTestCase {

    @Test
    public void chatAboutAnAcceptedRide() {
        MainActivity driver = register("dario.rossi@example.com", "Dario", "Rossi", "CNR");
        offer(driver, nextMonth(5, 8, 30));
        int trip = MyRidesTest.offeredTrips(User.getCurrentUser(driver).userId)[0];
        // Must be read here: registering the passenger goes through otherPhone, whose newProcess
        // invalidates AccessToken, so afterwards this call would no longer return the driver's
        // token.
        String driverToken = AccessToken.currentToken(driver).getToken(); // the driver's phone stays logged in

        MainActivity passenger = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        MyRidesTest.join(passenger, trip);
        menu(passenger, R.id.menu_rides);
        RideDetailsAcceptedActivity details = MyRidesTest.open(passenger, rides(passenger, R.string.text_no_accepted_trips), 1, 0);
        details.findViewById(R.id.ride_details_accepted_fab).performClick();
        final boolean[] loaded = {false}; // the chat's first list, which would replace a message sent before it comes
        // The listener goes on the passenger's queue before the activity starts, so the first
        // message GET is seen even if it finishes during setup.
        Networking.getInstance(passenger).getRequestQueue().addRequestFinishedListener(
                r -> loaded[0] |= r.getMethod() == Request.Method.GET && r.getUrl().contains("/message/?"));
        ActivityController<RideChatroomActivity> chat = Robolectric.buildActivity(RideChatroomActivity.class,
                shadowOf(details).getNextStartedActivity()).setup();
        // The open chat records its trip in preferences, and the check after stop shows that entry
        // removed.
        assertEquals(String.valueOf(trip), Tools.readPreferences(passenger).getString("ActiveChatTripId", null));
        idleUntil("the chat's messages", () -> loaded[0]);
        ((EditText) chat.get().findViewById(R.id.chatroom_text)).setText("Where do we meet?");
        chat.get().findViewById(R.id.chatroom_send).performClick();
        RecyclerView messages = (RecyclerView) chat.get().findViewById(R.id.chatroom_messages);
        assertRow(messages, 1, 0, "Where do we meet?", null);
        List<Map<String, String>> toDriver = backend.pushesFor("dario.rossi@example.com");
        // Only the latest push is checked, because the list may also hold earlier pushes to the
        // driver.
        assertEquals("2", toDriver.get(toDriver.size() - 1).get("type"));

        http("POST", WS + "message/?token=" + driverToken, "{\"tripId\":" + trip + ",\"text\":\"At the station\"}");
        push(passenger, backend.pushesFor("paola.verdi@example.com")); // the chat is open: the message joins the list
        assertRow(messages, 2, 1, "At the station", "Dario Rossi");
        assertEquals(0, shadowOf((NotificationManager) passenger.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Pausing and stopping the activity clears ActiveChatTripId, so the next push is handled
        // as one for a closed chat.
        chat.pause().stop();
        assertNull(Tools.readPreferences(passenger).getString("ActiveChatTripId", null));
        http("POST", WS + "message/?token=" + driverToken, "{\"tripId\":" + trip + ",\"text\":\"8:25 at the bar\"}");
        push(passenger, backend.pushesFor("paola.verdi@example.com")); // now as a notification
        NotificationManager notifications = (NotificationManager) passenger.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric records the intents of the notification's tap PendingIntent, and the last
        // saved one builds the chat as a tap would.
        PendingIntent tap = shadowOf(notifications).getAllNotifications().get(0).contentIntent;
        List<Intent> opened = java.util.Arrays.asList(shadowOf(tap).getSavedIntents());
        RideChatroomActivity fromNotification = Robolectric.buildActivity(RideChatroomActivity.class,
                opened.get(opened.size() - 1)).setup().get();
        assertRow((RecyclerView) fromNotification.findViewById(R.id.chatroom_messages), 3, 2, "8:25 at the bar", "Dario Rossi");
    }

    /** The last push sent to the user reaches the phone (the GCM stand-in starts the listener with its data). */
    static void push(Context context, List<Map<String, String>> pushes) {
        Intent intent = new Intent(context, MyGcmListenerService.class);
        for (Map.Entry<String, String> e : pushes.get(pushes.size() - 1).entrySet()) intent.putExtra(e.getKey(), e.getValue());
        // startCommand(0, 1) passes no flags and start id 1. Idling the main looper afterwards
        // lets the UI work the service posts run before the caller asserts.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** Once the list has count messages, checks the one at position: its text and sender (null: the user's own). */
    static void assertRow(final RecyclerView messages, final int count, final int position, String text, String sender) {
        // Both conditions are needed, because the adapter can report count items before the row at
        // position is laid out and bound to a view holder.
        idleUntil(count + " messages", () -> messages.getAdapter().getItemCount() == count
                && messages.findViewHolderForAdapterPosition(position) != null);
        View row = messages.findViewHolderForAdapterPosition(position).itemView;
        assertEquals(text, ((TextView) row.findViewById(R.id.message_text)).getText().toString());
        TextView name = (TextView) row.findViewById(R.id.message_sender_name);
        // A row without a sender view reads as null, which matches the null expected for the
        // user's own messages.
        assertEquals(sender, name == null ? null : name.getText().toString());
    }
}
