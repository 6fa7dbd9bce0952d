/*
 * Robolectric tests of the reminder alarms scheduled when a trip is joined. One user offers a ride
 * and another joins it through PushTest helpers. The alarms are read from the shadow AlarmManager,
 * found by the action of their broadcast and fired by broadcasting a copy of their saved intent.
 * The first test checks trigger times, notifications and their tap targets, then that logout
 * cancels both alarms; the second checks that turning push off leaves only the feedback reminder.
 */
package it.cnr.iit.smartmobility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;

import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.notifications.FeedbackReminder;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.SettingsActivity;
import it.cnr.iit.smartmobility.ui.activity.SocialLogin;
import it.cnr.iit.smartmobility.ui.fragment.LeaveFeedbackFragment;

import java.text.DateFormat;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

public class AlarmsTest extends AppTestCase {

    /**
     * Action of the upcoming-trip alarm; the notification's tap intent carries the same action.
     */
    static final String UPCOMING = "it.cnr.iit.smartmobility.UPCOMING_TRIP_REMINDER";

    @Test
    public void aJoinSetsTheUpcomingTripAndFeedbackRemindersThatPostTheirNotificationsAndLogoutCancelsThem() {
        long at = tomorrow(10);
        PushTest.offerRide(register(PushTest.DORA, "Dora", "Neri", "Moruzzi"), at);
        MainActivity main = register(PushTest.PAOLA, "Paola", "Verdi", "Moruzzi");
        Trip trip = PushTest.joinFirst(main, at);

        ShadowAlarmManager alarms = alarms(main);
        // Exactly two alarms: the upcoming-trip reminder and the feedback reminder.
        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm upcoming = alarm(alarms, UPCOMING), feedback = alarm(alarms, FeedbackReminder.ACTION_LEAVE_FEEDBACK_REMINDER);
        // Fires 30 minutes before departure: 30 × 60000 ms = 1,800,000 ms earlier.
        assertEquals(at - 30 * 60000, upcoming.triggerAtTime);
        assertEquals("wakes a sleeping phone", AlarmManager.RTC_WAKEUP, upcoming.type);
        // The feedback reminder fires at the trip's arrival time.
        assertEquals(trip.arrivalTime.getTime(), feedback.triggerAtTime);

        fire(main, upcoming);
        Notification n = PushTest.posted(2664);
        assertEquals("Upcoming trip", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your trip to Firenze starts soon.", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(UPCOMING, tap.getAction());

        fire(main, feedback);
        n = PushTest.posted(1234);
        assertEquals("Leave feedback", n.extras.getString(Notification.EXTRA_TITLE));
        // The date uses the default locale's date format applied to the departure time.
        assertEquals("Leave feedback for your trip with Dora Neri on " + DateFormat.getDateInstance().format(at),
                n.extras.getString(Notification.EXTRA_TEXT));
        // Opening the notification's saved intent must show the feedback fragment.
        MainActivity feedbackScreen = Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertTrue(feedbackScreen.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LeaveFeedbackFragment);

        // both are cancelled at logout
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.menu_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(main, SocialLogin.class);
        // The same shadow is read again, so the count reflects the cancellations made at logout.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void withThePushSettingOffAJoinSetsOnlyTheFeedbackReminder() {
        long at = tomorrow(10);
        PushTest.offerRide(register(PushTest.DORA, "Dora", "Neri", "Moruzzi"), at);
        MainActivity main = register(PushTest.PAOLA, "Paola", "Verdi", "Moruzzi");
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
        // One click flips the push switch, which saves the change locally and sends it before the
        // join.
        next(main, SettingsActivity.class).findViewById(R.id.settings_push).performClick();
        PushTest.joinFirst(main, at);
        List<ScheduledAlarm> set = alarms(main).getScheduledAlarms();
        assertEquals(1, set.size());
        // The single remaining alarm is the feedback reminder.
        assertEquals(FeedbackReminder.ACTION_LEAVE_FEEDBACK_REMINDER, shadowOf(set.get(0).operation).getSavedIntent().getAction());
    }

    static ShadowAlarmManager alarms(Context context) {
        // Shadow of the app's AlarmManager, which records each scheduled alarm with its
        // PendingIntent.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Delivers the broadcast of the alarm as AlarmManager does at its time (a copy of the Intent reaches the receiver). */
    static void fire(Context context, ScheduledAlarm alarm) {
        context.sendBroadcast(new Intent(shadowOf(alarm.operation).getSavedIntent()));
    }

    /** The scheduled alarm whose broadcast has the action. */
    static ScheduledAlarm alarm(ShadowAlarmManager alarms, String action) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Compares against the action of the intent saved in each alarm's PendingIntent; the
            // first match wins.
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        throw new AssertionError("no alarm for " + action);
    }
}
