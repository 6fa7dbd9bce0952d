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
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;

import java.util.Calendar;

/**
 * Displays a "Upcoming trip" notification at a specified time before the trip.
 */
public class TripReminder extends BroadcastReceiver {

    private static final String TAG = "TripReminder";

    /**
     * Private action; clear() builds the same one, so matching stays within this class.
     */
    private static final String ACTION_TRIP_REMINDER = "it.cnr.iit.smartmobility.UPCOMING_TRIP_REMINDER";
    private static final String EXTRA_TRIP_ID = "extra_trip_id";
    private static final String EXTRA_TRIP_DESTINATION = "extra_trip_destination";

    /**
     * One request code for all trips: scheduling a second trip replaces the first alarm and its
     * extras.
     */
    private static final int REQUEST_CODE = 1236;
    /**
     * Differs from FeedbackReminder's id, so both notifications can be shown at once.
     */
    private static final int NOTIFICATION_ID = 2664;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive ");

        // Build a notification with icon, title etc.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_48dp);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_reminder)
                .setLargeIcon(largeIcon)
                .setContentTitle(context.getString(R.string.notification_title_upcoming_trip))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.argb(1, 255, 93, 33), 500, 500);

        //to insert the destination point of the trip if possible
        if (intent.hasExtra(EXTRA_TRIP_DESTINATION)) {
            // The destination is the only format argument passed to the string resource.
            notificationBuilder.setContentText(String.format(context.getString(R.string.notification_text_upcoming_trip),
                    intent.getStringExtra(EXTRA_TRIP_DESTINATION)));
        } else {
            notificationBuilder.setContentText(context.getString(R.string.notification_text_upcoming_trip_fallback));
        }

        //create an intent to launch the app
        intent.setClass(context, MainActivity.class);
        // The received intent is reused, so the activity gets the same action and trip extras;
        // FLAG_UPDATE_CURRENT overwrites extras left by an earlier notification.
        PendingIntent pending = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pending);

        // Gets an instance of the NotificationManager service
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Schedule a local notification so that the user is reminded of an upcoming trip.
     * If reminders for trips are unwanted by user, the method does nothing
     *
     * @param context Activity context
     * @param trip    Trip to remind
     */
    public static void schedule(Context context, Trip trip) {
        // When the user's push setting is off, nothing is scheduled and any earlier reminder is
        // left in place.
        if (User.UserSettings.get(context).pushSetting) {
            Intent intent = new Intent(ACTION_TRIP_REMINDER);
            // Same key string as FeedbackReminder's trip id extra.
            intent.putExtra(EXTRA_TRIP_ID, trip.tripId);
            //next line: may be null, so it's optional
            intent.putExtra(EXTRA_TRIP_DESTINATION, trip.endAddress);
            PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            //we only constrain to minutes
            Calendar calendar = Calendar.getInstance();
            // trip.startTime must be non-null.
            calendar.setTime(trip.startTime);
            calendar.set(Calendar.SECOND, 0);
            // Example: a start of 14:05:42.250 gives an alarm at 13:35:00.250, since milliseconds
            // are kept. Calendar.add rolls over days, so 00:10 becomes 23:40 of the previous day.
            calendar.add(Calendar.MINUTE, -30);

            // If the start is less than 30 minutes away the time has already passed, and
            // AlarmManager fires at once. RTC_WAKEUP wakes the device, so a sleeping phone still
            // reminds in time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending);
            Log.i(TAG, "Leave feedback notification scheduled for " + trip.arrivalTime);
        }

    }

    public static void clear(Context context) {
        // PendingIntent matching ignores extras, so an intent with only the same action and
        // request code finds the scheduled alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_CODE,
                new Intent(ACTION_TRIP_REMINDER), PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
    }
}
