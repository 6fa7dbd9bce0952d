/*
 * Shows a reminder to leave feedback once a trip should have arrived. schedule puts the trip id,
 * start time and driver name into a broadcast intent and sets an RTC alarm at arrivalTime. When
 * the alarm fires, onReceive builds the notification and turns the same intent toward
 * MainActivity. clear cancels the pending alarm. The action and request code are fixed, so only
 * one feedback alarm can be pending, and a new schedule replaces the previous one.
 */
package it.cnr.iit.smartmobility.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;

import java.sql.Timestamp;
import java.text.DateFormat;

/**
 * Displays a notification reminding the user to leave feedback for a trip.
 */
public class FeedbackReminder extends BroadcastReceiver {

    public static final String ACTION_LEAVE_FEEDBACK_REMINDER = "it.cnr.iit.smartmobility.LEAVE_FEEDBACK_ACTION";
    public static final String EXTRA_TRIP_ID = "extra_trip_id";
    public static final String EXTRA_TRIP_TIME = "extra_trip_time";
    public static final String EXTRA_DRIVER_NAME = "extra_driver_name";

    /**
     * Used by schedule, onReceive and clear alike; clear finds the alarm only because action and
     * request code match.
     */
    private static final int REQUEST_CODE = 10011;
    /**
     * Fixed id: a new feedback notification replaces one still on screen.
     */
    private static final int NOTIFICATION_ID = 1234;

    private static final String TAG = "FeedbackReminder";

    /**
     * Call this method to set up a reminder for leaving feedback.
     * Shows a notification to the user at the time of presumable trip arrival.
     *
     * @param context Application context
     * @param trip    Trip object to use
     */
    public static void schedule(Context context, Trip trip) {
        Intent intent = new Intent(ACTION_LEAVE_FEEDBACK_REMINDER);
        intent.putExtra(EXTRA_TRIP_ID, trip.tripId);
        // Stored as epoch milliseconds; onReceive turns it back into a Timestamp for display.
        intent.putExtra(EXTRA_TRIP_TIME, trip.startTime.getTime());
        intent.putExtra(EXTRA_DRIVER_NAME, trip.driver.fullName());
        // FLAG_UPDATE_CURRENT replaces the extras of an already pending intent, so the latest
        // scheduled trip wins.
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).
                set(AlarmManager.RTC, trip.arrivalTime.getTime(), pending);
        // RTC does not wake the device, so a sleeping phone shows the notification only once it
        // wakes.
        Log.i(TAG, "Leave feedback notification scheduled for " + trip.arrivalTime);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Got leave feedback intent: " + intent);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_48dp);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_feedback)
                .setLargeIcon(largeIcon)
                .setContentTitle("Leave feedback")
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.argb(1, 255, 93, 33), 500, 500);
        // Both extras must be present; otherwise the notification shows only its title.
        if (intent.hasExtra(EXTRA_DRIVER_NAME) && intent.hasExtra(EXTRA_TRIP_TIME)) {
            // The default 0 is never used because of the hasExtra check above.
            Timestamp tripTime = new Timestamp(intent.getLongExtra(EXTRA_TRIP_TIME, 0));
            // Shows the date only, in the default locale format, e.g. the driver name followed by
            // " on " and the trip date.
            notificationBuilder.setContentText("Leave feedback for your trip with " + intent.getStringExtra(EXTRA_DRIVER_NAME) +
                    " on " + DateFormat.getDateInstance().format(tripTime));
        }

        //create an intent to launch the app
        intent.setClass(context, MainActivity.class);
        // The reused intent keeps its action and trip extras, so MainActivity receives the trip id
        // when the notification is tapped.
        PendingIntent pending = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pending);

        // Gets an instance of the NotificationManager service
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Intent matching ignores extras, so a bare intent with the same action and request code finds
     * the scheduled alarm.
     */
    public static void clear(Context context) {
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE,
                new Intent(ACTION_LEAVE_FEEDBACK_REMINDER), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
    }
}
