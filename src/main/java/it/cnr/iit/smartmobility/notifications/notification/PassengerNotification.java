/*
 * Builds the notice shown when a passenger is added to or removed from a trip; one class serves
 * both cases through the added flag. The flag picks the base ID (103 or 104), the title and the
 * text templates. The text names the passenger and the trip's date and time, and tapping the
 * notice opens the accepted ride's details for that trip.
 */
package it.cnr.iit.smartmobility.notifications.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;
import android.util.Log;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsAcceptedActivity;

public class PassengerNotification extends Notification {
  private static final String KEY_PASSENGER = "passenger";
  public static final int REQUEST_CODE = 2191;
  protected static final String TAG = "PassengerNotification";

  /**
   * Fixed at construction by fromBundle: true for type 3, false for type 4.
   */
  private boolean added;

  protected PassengerNotification(Context context, Bundle args, boolean added) {
    super(context, args);
    this.added = added;
  }

  @Override
  protected int baseNotificationId() { return BASE_NOTIFICATION_ID + (added ? 3 : 4); }

  @Override
  protected android.app.Notification buildSystemNotification() {
    NotificationCompat.Builder builder = defaultNotificationBuilder();

    // Set the notification title.
    builder.setContentTitle(context.getString(added ? R.string.notification_title_passenger_added
                                                    : R.string.notification_title_passenger_removed));

    // Get the notification text.
    String messageTemplate = context.getString(added ? R.string.notification_text_passenger_added_fallback
                                                     : R.string.notification_text_passenger_removed_fallback);

    // A missing or non-numeric trip time makes Long.parseLong throw NumberFormatException, which
    // leaves the fallback text without the name or time.
    try
    {
      // Get the passenger's name and the trip's time.
      String passengerName = bundle.getString(KEY_PASSENGER);
      // The value is taken as epoch milliseconds and shown with the device's own date and time
      // formats.
      long tripTime = Long.parseLong(bundle.getString(KEY_TRIP_TIME));

      // Build the notification text with all data.
      messageTemplate = String.format(context.getString(added ? R.string.notification_text_passenger_added
                                                              : R.string.notification_text_passenger_removed),
                                      passengerName,
                                      DateFormat.getDateFormat(context).format(tripTime),
                                      DateFormat.getTimeFormat(context).format(tripTime));
    } catch (NumberFormatException e) {
      Log.e(TAG, "Failed to parse trip time " + bundle.getString(KEY_TRIP_TIME) + ": " + e.getMessage());
    }

    builder.setContentText(messageTemplate);

    // Try fetching the passenger's image.
    Bitmap userImage = fetchUserImage(bundle.getString(KEY_IMAGE_URL));
    builder.setLargeIcon(userImage);

    return builder.build();
  }

  @Override
  protected PendingIntent intent() {
    // If the trip key is missing or not a number, the activity is asked for trip -1.
    Integer tripId = -1;
    try { tripId = Integer.parseInt(bundle.getString(KEY_TRIP)); }
    catch (Exception e) { Log.e(TAG, "Failed to parse trip ID " + bundle.getString(KEY_TRIP) + ": " + e.getLocalizedMessage()); }
    // For example, adding a passenger to trip 127 gives request code 2191 + 1373 = 3564, so each
    // type and trip keeps its own PendingIntent under FLAG_UPDATE_CURRENT.
    return TaskStackBuilder.create(context).addNextIntentWithParentStack(RideDetailsAcceptedActivity.detailsForTripIntent(context, tripId))
        .getPendingIntent(REQUEST_CODE + notificationId(), PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
