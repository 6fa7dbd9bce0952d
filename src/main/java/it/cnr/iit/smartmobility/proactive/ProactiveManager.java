/*
 * Reacts to location fixes by tracking, in shared preferences, whether the device is near the CNR
 * point, and acts on the first fix outside after one inside. On that fix it shows a notification
 * and asks the server for an automatic reminder for tomorrow's trip home. checkNewPosition is the
 * entry point, and on a departure it calls the helpers in order: the existence check, deletion of
 * the previous automatic reminder, then creation. Preferences hold the at-CNR flag and its time,
 * plus the id and save time of the last automatic reminder, which are written only when the server
 * answers with a Reminder.
 */
package it.cnr.iit.smartmobility.proactive;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.support.v4.app.NotificationCompat;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.RemindersManager;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;

import java.sql.Timestamp;
import java.util.Date;

import org.joda.time.DateTime;

public class ProactiveManager {

    /**
     * Radius handed to GeoPoint.isNearTo; a fix within it of the CNR point counts as being at CNR.
     */
    private static final float DISTANCE_GRANULARITY = 500f;

    /**
     * Preference keys: the first pair is written by checkNewPosition, the second by the response
     * handler in createReminder, and they are read back on the next departure.
     */
    private static String PREF_AT_CNR = "atCNR";
    private static String PREF_AT_CNR_TIME = "atCNRTime";
    private static String PREF_LAST_AUTO_REMINDER_DATE = "lastAutoReminderDate";
    private static String PREF_LAST_AUTO_REMINDER_ID = "lastAutoReminderId";


    /**
     * Every fix inside rewrites both the flag and the timestamp, so the stored time is that of the
     * latest fix inside, not of arrival.
     */
    public static void checkNewPosition(Location location, Context context) {
        GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
        if (point.isNearTo(new GeoPoint(Address.getCNRAddress().latLng.latitude, Address.getCNRAddress().latLng.longitude), DISTANCE_GRANULARITY)) {
            Tools.writePreferences(context).putBoolean(PREF_AT_CNR, true).apply();
            Tools.writePreferences(context).putLong(PREF_AT_CNR_TIME, new Date().getTime()).apply();
        } else {
            boolean atCNR = Tools.readPreferences(context).getBoolean(PREF_AT_CNR, false);
            long atCNRTime = Tools.readPreferences(context).getLong(PREF_AT_CNR_TIME, -1);

            // Example: fixes inside, inside, outside make the third one trigger; a further outside
            // fix then finds the flag false and does nothing, so each stay at CNR is handled once.
            if (atCNR && atCNRTime != -1) {
                // the user has left: this departure is handled once, whatever the server answers
                Tools.writePreferences(context).putBoolean(PREF_AT_CNR, false).apply();

                // notification test
                testNotification(context);

                // Nothing is deleted until a first automatic reminder has been confirmed and its
                // save time stored.
                if (aReminderForTomorrowExists(context)) {
                    // remove the last reminder
                    removeLastReminder(context);
                }
                // create new reminder
                createReminder(context);
            }
        }
    }


    /**
     * True when a save time was stored and that instant lies before the current time; with the
     * default -1 it is false.
     */
    private static boolean aReminderForTomorrowExists(Context context) {
        long timeStamp = Tools.readPreferences(context).getLong(PREF_LAST_AUTO_REMINDER_DATE, -1);

        if (timeStamp != -1) {
            DateTime lastReminderDate = new DateTime(timeStamp);
            DateTime now = new DateTime();
            return lastReminderDate.isBefore(now);
        }

        return false;
    }


    /**
     * Sends only the stored id inside an otherwise empty Reminder, with no listeners, so the
     * outcome is not waited for or reported and the stored id and date stay in preferences.
     */
    private static void removeLastReminder(Context context) {
        Reminder last = new Reminder();
        last.reminderId = Tools.readPreferences(context).getInt(PREF_LAST_AUTO_REMINDER_ID, -1);
        RemindersManager.deleteReminder(context, last, null, null);
    }


    /**
     * Creates the automatic reminder for tomorrow's trip from CNR to the user's home, at the time
     * the user left today, and keeps its id and the date it was made.
     */
    private static void createReminder(final Context context) {
        // Without a saved home address nothing is created, and the stored id and date keep their
        // previous values.
        Address home = Tools.getUserHomeAddress(context);
        if (home == null) {
            return;
        }
        Address cnr = Address.getCNRAddress();
        Reminder reminder = new Reminder();
        reminder.type = Reminder.REMINDER_TYPE_AUTOMATIC;
        reminder.startPoint = new GeoPoint(cnr.latLng.latitude, cnr.latLng.longitude);
        reminder.startAddress = cnr.description;
        reminder.destPoint = new GeoPoint(home.latLng.latitude, home.latLng.longitude);
        reminder.destAddress = home.description;
        // plusDays(1) adds one calendar day to the current moment, so leaving at 18:05 gives a
        // start time of 18:05 tomorrow.
        reminder.startTime = new Timestamp(new DateTime().plusDays(1).getMillis());
        // The response arrives later through the listener; any response that is not a Reminder, or
        // an error, leaves the previous id and date unchanged.
        RemindersManager.saveRemoteReminder(1, reminder, context, null, new CustomRequest.ResponseListener() {
            @Override
            public void onResponse(Object response) {
                if (response instanceof Reminder) {
                    // The save time stored is the moment of the response, not the reminder's start
                    // time.
                    Tools.writePreferences(context).putInt(PREF_LAST_AUTO_REMINDER_ID, ((Reminder) response).reminderId)
                            .putLong(PREF_LAST_AUTO_REMINDER_DATE, new Date().getTime()).apply();
                }
            }
        });
    }


    private static void testNotification(Context context) {
        //TODO: remove this method
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification_small_24dp)
                        .setContentTitle("Proactive advice")
                        .setContentText("You left the CNR!");

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 makes each departure replace the earlier notification instead of adding
        // another.
        mNotificationManager.notify(1, mBuilder.build());
    }

}
