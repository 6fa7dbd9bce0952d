/*
 * Turns an incoming data bundle into a system notification for the ride-sharing app. fromBundle
 * reads the numeric type and picks a subclass, and each subclass supplies its base ID, its tap
 * intent and its built notification. This class holds the shared context and bundle and does the
 * posting and cancelling. send() builds the notification and posts it under notificationId(), and
 * cancel() removes it by the same ID, so both depend on the bundle's trip key staying the same in
 * between. defaultNotificationBuilder() gives subclasses the common icon, sound, light and
 * auto-cancel settings, along with each subclass's own intent().
 */
package it.cnr.iit.smartmobility.notifications.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.Tools;

public abstract class Notification {
  /**
   * The subclasses shown add offsets of 1 to 5 to this, which stay below the ten-per-trip step in
   * notificationId().
   */
  protected static final int BASE_NOTIFICATION_ID = 100;

  /**
   * Bundle keys. Every value is read with getString, so senders have to store them as strings,
   * numbers included, or they read as null.
   */
  protected static final String KEY_IMAGE_URL = "userImageUrl",
                                KEY_TRIP      = "tripId",
                                KEY_TRIP_TIME = "tripTime",
                                KEY_TYPE      = "type";

  protected static final String TAG = "Notification";

  /**
   * Values of the type key, compared after Integer.parseInt. fromBundle maps each to a subclass,
   * and 3 and 4 share PassengerNotification.
   */
  protected static final int TYPE_ADD_PASSENGER        = 3,
                               TYPE_DELETED_TRIP       = 5,
                               TYPE_NEW_MESSAGE        = 2,
                               TYPE_NEW_SUGGESTIONS    = 1,
                               TYPE_REMOVE_PASSENGER   = 4;

  protected Context context;
  /**
   * Stored as given, not copied, so later changes by the caller alter the ID and the text built
   * from it.
   */
  protected Bundle bundle;

  protected Notification(Context context, Bundle data) {
    this.context = context;
    bundle = data;
  }

  protected abstract PendingIntent intent();

  protected abstract int baseNotificationId();
  protected abstract android.app.Notification buildSystemNotification();

  /**
   * Returns null when the type key is missing, null, non-numeric or not one of the five known
   * codes, so callers need to check the result before calling send().
   */
  public static Notification fromBundle(Context context, Bundle data) {
    Notification notification = null;

    if (!data.containsKey(KEY_TYPE) || (data.getString(KEY_TYPE) == null))
      Log.e(TAG, "Missing or NULL type!");
    else {
      Log.d(TAG, "Parsing notification type: " + data.getString(KEY_TYPE));

      try {
        switch (Integer.parseInt(data.getString(KEY_TYPE)))
        {
          case TYPE_NEW_SUGGESTIONS:    notification = new SuggestionNotification(context, data); break;
          case TYPE_NEW_MESSAGE:        notification = new ChatNotification(context, data); break;
          case TYPE_ADD_PASSENGER:      notification = new PassengerNotification(context, data, true); break;
          case TYPE_REMOVE_PASSENGER:   notification = new PassengerNotification(context, data, false); break;
          case TYPE_DELETED_TRIP:       notification = new TripDeletedNotification(context, data); break;

          default: break;
        }
      } catch (NumberFormatException e) {
        Log.e(TAG, "Failed to parse notification type " + data.getString(KEY_TYPE) + ": " + e.getMessage());
      }
    }

    return notification;
  }

  /**
   * Cancels the local notification.
   */
  public void cancel() {
    // Recomputes the ID from the current bundle, so it removes the posted notice only if the trip
    // key hasn't changed since send().
    NotificationManagerCompat.from(context).cancel(notificationId());
  }

  public void send() {
    // Posting again with the same ID replaces the earlier notice for that type and trip instead of
    // adding a second one.
    NotificationManagerCompat.from(context)
            .notify(notificationId(), buildSystemNotification());
  }

  protected NotificationCompat.Builder defaultNotificationBuilder() {
    // intent() is called here, when the builder is made, so a subclass must have the data its
    // intent uses ready before building.
    return new NotificationCompat.Builder(context)
        .setContentIntent(intent())
        .setSmallIcon(R.drawable.ic_notification_small_24dp)
        .setAutoCancel(true)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        .setLights(notificationColor(), 500, 500);
  }

  protected Bitmap fetchUserImage(String imageUrl) {
    Bitmap userImage;
    // Null, empty or one-character values never trigger a download; only longer strings are
    // treated as URLs.
    if ((imageUrl == null) || (imageUrl.length() <= 1)) {
      // A one-character value is a gender code: "0" for male, anything else for female.
      int imageId = (String.valueOf(User.GENDER_MALE).equals(imageUrl)) ? R.drawable.user_male : R.drawable.user_female;
      userImage = BitmapFactory.decodeResource(context.getResources(), imageId);
    }
    else userImage = Tools.getBitmapFromURL(imageUrl);
    return userImage;
  }

  /**
   * Used by defaultNotificationBuilder() as the LED colour, blinked 500 ms on and 500 ms off.
   */
  protected int notificationColor() { return Color.argb(1, 255, 93, 33); }
  /**
   * The ID is the type's base plus ten times the numeric trip ID, so notices of different types or
   * trips never share one. For example, a passenger-added notice (103) for trip "127" gets 1373. A
   * missing or non-numeric trip leaves the base unchanged.
   */
  protected int notificationId()    {
    int id = baseNotificationId();
    if (bundle.containsKey(KEY_TRIP)) {
      // A trip key holding null makes parseInt throw NumberFormatException too, so the base is
      // returned unchanged.
      try { id += 10 * Integer.parseInt(bundle.getString(KEY_TRIP)); }
      catch (NumberFormatException e) {
        Log.e(TAG, "Failed to parse trip ID " + bundle.getString(KEY_TRIP) + ": " + e.getMessage());
      }
    }
    return id;
  }

  /**
   * Posts four sample notices from one shared bundle. Each step adds keys to it, so later types
   * also see the earlier values. With trip "127" they get IDs 1373, 1374, 1375 and 1372, so all
   * four can be shown at once, unless that trip's chat is open, in which case the chat one is
   * broadcast instead.
   */
  public static void test(Context context) {
    Bundle bundle = new Bundle();

    // Test a new passenger notification.
    bundle.putString(Notification.KEY_TYPE, String.valueOf(Notification.TYPE_ADD_PASSENGER));
    bundle.putString(Notification.KEY_TRIP, "127");
    bundle.putString(Notification.KEY_TRIP_TIME, String.valueOf(System.currentTimeMillis()));
    bundle.putString(Notification.KEY_IMAGE_URL,
        "http://www.sport-magazine.co.uk/sites/default/files/senna.jpg");
    bundle.putString("passenger", "Ayrton Senna");
    Notification notification = fromBundle(context, bundle);
    notification.send();

    // Test a removed passenger notification.
    bundle.putString(Notification.KEY_TYPE, String.valueOf(Notification.TYPE_REMOVE_PASSENGER));
    notification = fromBundle(context, bundle);
    notification.send();

    // Test a deleted trip notification.
    bundle.putString(Notification.KEY_TYPE, String.valueOf(Notification.TYPE_DELETED_TRIP));
    bundle.putString("driver", "Ayrton Senna");
    notification = fromBundle(context, bundle);
    notification.send();

    // Test a chat message notification.
    bundle.putString(Notification.KEY_TYPE, String.valueOf(Notification.TYPE_NEW_MESSAGE));
    bundle.putString("userName", "Ayrton Senna");
    bundle.putString("excerpt", "I have no idols. I admire work, dedication and competence.");
    notification = fromBundle(context, bundle);
    notification.send();
  }
}
