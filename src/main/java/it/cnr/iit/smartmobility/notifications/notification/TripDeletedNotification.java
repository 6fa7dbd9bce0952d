/*
 * Tells the user that a trip was deleted and offers to search again. The text names the driver and
 * the trip's date and time when the bundle has a numeric trip time. The notice's one action opens
 * the main screen with the search-again action and the whole incoming bundle as extras.
 */
package it.cnr.iit.smartmobility.notifications.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;
import android.util.Log;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.fragment.SearchFragment;

public class TripDeletedNotification extends Notification {
  private static final String KEY_DRIVER = "driver";
  public static final int REQUEST_CODE  = 2365;
  public static final String KEY_QUERY_ID = "queryId";
  public static final String KEY_REMINDER_ID = "reminderId";

  protected static final String TAG = "TripDeletedNotification";

  protected TripDeletedNotification(Context context, Bundle data) {
    super(context, data);
  }

  @Override
  protected int baseNotificationId() { return BASE_NOTIFICATION_ID + 5; }

  @Override
  protected android.app.Notification buildSystemNotification() {
    NotificationCompat.Builder builder = defaultNotificationBuilder();

    // Set the notification title.
    builder.setContentTitle(context.getString(R.string.notification_title_trip_deleted));

    // Get the notification text.
    String messageTemplate = context.getString(R.string.notification_text_trip_deleted_fallback);

    try
    {
      // Get the driver's name and the trip's time.
      String driverName = bundle.getString(KEY_DRIVER);
      // A missing or non-numeric time makes Long.parseLong throw, leaving the fallback text
      // without the driver's name or time.
      long tripTime = Long.parseLong(bundle.getString(KEY_TRIP_TIME));

      // Build the notification text with all data.
      messageTemplate = String.format(context.getString(R.string.notification_text_trip_deleted), driverName,
          DateFormat.getDateFormat(context).format(tripTime),
          DateFormat.getTimeFormat(context).format(tripTime));
    } catch (NumberFormatException e) {
      Log.e(TAG, "Failed to parse trip time " + bundle.getString(KEY_TRIP_TIME) + ": " + e.getMessage());
    }

    builder.setContentText(messageTemplate);

    // Try fetching the driver's image.
    Bitmap userImage = fetchUserImage(bundle.getString(KEY_IMAGE_URL));
    builder.setLargeIcon(userImage);
    // Clears the content intent set by defaultNotificationBuilder(), so tapping the body launches
    // nothing and the search starts only from the action button.
    builder.setContentIntent(null);

        // intent() is called a second time here. With the same request code and
        // FLAG_UPDATE_CURRENT, it yields the same PendingIntent as the one just cleared.
        builder.addAction(
                R.drawable.ic_search_white_24dp,
                context.getString(R.string.notification_action_search_again),
                intent());

    return builder.build();
  }

  @Override
  protected PendingIntent intent() {
    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction(SearchFragment.ACTION_SEARCH_AGAIN);
    // Every bundle entry, including the trip ID and any extra keys the sender added, goes to
    // MainActivity as an extra.
    intent.putExtras(bundle);

    // For trip 127 the request code is 2365 + 1375 = 3740.
    return TaskStackBuilder.create(context)
            .addNextIntentWithParentStack(intent)
            .getPendingIntent(REQUEST_CODE + notificationId(), PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
