/*
 * A Robolectric test drives the app's automatic reminder service through a simulated boot and a
 * series of GPS fixes, checking on the backend that leaving the institute creates exactly one
 * automatic reminder for the trip home a day later. The test starts the service from the intent
 * the boot broadcast produced, then calls move to feed positions and drain the main looper. It
 * calls automatic, which polls reminders over HTTP until the backend and the app's
 * "lastAutoReminderId" preference agree. The service must be created and its location listener
 * registered before the first move, or the fixes reach nobody.
 */
package it.cnr.iit.smartmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;

import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.notifications.AutomaticReminder;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class ProactiveTest extends AppTestCase {

    @Test
    public void afterBootLeavingTheInstituteReplacesTheAutomaticReminderForTomorrowsTripHome() {
        MainActivity main = register("anna.bianchi@example.com", "Anna", "Bianchi", "CNR");
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Running the main looper lets the boot receiver run, so the started-service intent can be
        // read on the next line.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AutomaticReminder.class.getName(), service.getComponent().getClassName());
        // The service is only created, not started; the wait that follows makes sure it has
        // registered a location listener before any fix is simulated.
        ServiceController<AutomaticReminder> reminder = Robolectric.buildService(AutomaticReminder.class, service).create();
        final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        idleUntil("the location updates", () -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // at the institute, then 2 km away: the automatic reminder from CNR home, tomorrow at this time
        move(locations, 43.7201, 10.4241);
        // The first fix at the institute only sets the flag; the next assertion shows it creates
        // no reminder yet.
        assertTrue(Tools.readPreferences(main).getBoolean("atCNR", false));
        assertEquals(0, reminders(main).length);
        // The departure time is taken just before the fix that leaves the institute, so the
        // reminder's start can be compared to it.
        long left = System.currentTimeMillis();
        move(locations, 43.7081, 10.4030);
        Reminder first = automatic(main);
        assertEquals("CNR", first.startAddress);
        assertEquals(User.getCurrentUser(main).address, first.destAddress);
        assertEquals(new GeoPoint(43.719492, 10.423909).toLatLng(), first.startPoint.toLatLng());
        assertEquals(Tools.getUserHomeAddress(main).latLng, first.destPoint.toLatLng());
        // This is how far the start lies from exactly 24 hours after leaving; for example, a start
        // of left + 86400000 + 3000 gives 3000, inside the one-minute tolerance.
        long tomorrow = first.startTime.getTime() - left - 24 * 3600000L;
        assertTrue("starts " + tomorrow + " ms after this time tomorrow", Math.abs(tomorrow) < 60000);
        assertFalse("a later fix would make another", Tools.readPreferences(main).getBoolean("atCNR", true));

        // moving on keeps it, a new departure replaces it, and the reminders screen shows the automatic one
        move(locations, 43.6950, 10.3950);
        // A further fix away from the institute must not create a second reminder, so the id stays
        // the same.
        assertEquals(first.reminderId, automatic(main).reminderId);
        move(locations, 43.7201, 10.4241);
        move(locations, 43.6950, 10.3950);
        move(locations, 43.6800, 10.3900); // before the server has answered: still the same departure
        // The wait is on the preference because the id there changes only once the app has stored
        // the server's answer for the new departure.
        idleUntil("the replacement", () -> Tools.readPreferences(main).getInt("lastAutoReminderId", -1) != first.reminderId);
        assertNotEquals(first.reminderId, automatic(main).reminderId);
        final RecyclerView list = (RecyclerView) SearchTest.open(main, R.id.menu_reminders).getView().findViewById(R.id.recycler_view);
        idleUntil("the reminders", () -> list.getChildCount() == 1);
        assertEquals("Automatic", text(list.getChildAt(0), R.id.reminder_type));
        assertEquals("CNR", text(list.getChildAt(0), R.id.accepted_rides_starting_point));

        // stopped by the system, the service no longer follows the phone
        reminder.destroy();
        move(locations, 43.7201, 10.4241);
        // After destroy, a fix at the institute no longer sets the flag, showing the listener is
        // gone.
        assertFalse(Tools.readPreferences(main).getBoolean("atCNR", false));
    }

    /** The phone is at the point now (the GPS provider reports it). */
    static void move(LocationManager locations, double latitude, double longitude) {
        // The fix is stamped with the current time and comes from the GPS provider;
        // simulateLocation hands it to the registered listeners, and idling runs any callbacks
        // they posted to the main looper.
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(latitude);
        at.setLongitude(longitude);
        at.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(at);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The user's active reminders on the backend. */
    static Reminder[] reminders(MainActivity main) {
        // Builds the active-reminders URL from the current user's id and access token, and parses
        // the response body into an array; with no reminders the test expects an empty array.
        return Reminder.getGson().fromJson(http("GET", WebServiceHelper.getUserActiveRemindersUrl(User.getCurrentUser(main).userId,
                AccessToken.currentToken(main).getToken()), null), Reminder[].class);
    }

    /** Waits until the user's one active reminder is an automatic one that the app has kept as its last; returns it. */
    static Reminder automatic(final MainActivity main) {
        // Polls until there is exactly one reminder, of the automatic type, whose id equals the
        // stored preference; the -1 default cannot match, so the wait lasts until the app has
        // saved an id. The reminders are then fetched again for the return value.
        idleUntil("one automatic reminder", () -> {
            Reminder[] all = reminders(main);
            return all.length == 1 && all[0].type == Reminder.REMINDER_TYPE_AUTOMATIC
                    && all[0].reminderId == Tools.readPreferences(main).getInt("lastAutoReminderId", -1);
        });
        return reminders(main)[0];
    }
}
