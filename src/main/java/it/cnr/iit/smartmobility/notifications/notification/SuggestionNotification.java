/*
 * Shows a suggested ride that matches one of the user's reminders, filled in from the server
 * rather than from the bundle alone. The constructor parses the trip and reminder IDs. send() then
 * fetches the trip and, if that succeeds, the reminder, storing both in fields before posting
 * through the base send(). buildSystemNotification() and intent() read those fields, so the text,
 * icon and both intents reflect however far the fetching got. A failed fetch still posts a notice,
 * and with no trip it falls back to generic text and the app icon.
 */
package it.cnr.iit.smartmobility.notifications.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;
import android.util.Log;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.RemindersManager;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.TripManager;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsActivity;

public class SuggestionNotification extends Notification {
  private static final String KEY_REMINDER_ID = "reminderId";
  public static final int REQUEST_CODE = 2319;

  /**
   * These stay -1 when their bundle values are missing or non-numeric, and send() still makes its
   * requests with them.
   */
  private Integer tripId     = -1;
  private Integer reminderId = -1;
  /**
   * Set by the callbacks in send() and null until then. Both stay null when the trip fetch fails.
   */
  private Trip trip = null;
  private Reminder reminder = null;

  protected SuggestionNotification(Context context, Bundle data) {
    super(context, data);

    try
    {
      // String.valueOf turns a missing value into the text "null", which parseInt rejects like any
      // other bad number.
      tripId = Integer.parseInt(String.valueOf(data.getString(KEY_TRIP)));
      reminderId = Integer.parseInt(String.valueOf(data.getString(KEY_REMINDER_ID)));
    } catch (NumberFormatException e) {
      // The trip is parsed first, so a failure while tripId is still -1 is reported as a trip ID
      // problem; otherwise the reminder parse is the one that failed.
      if (-1 == tripId)
        Log.e(TAG, "Failed to parse trip ID (" + data.getString(KEY_TRIP) + ") from notification: " + e.getLocalizedMessage());
      else
        Log.e(TAG, "Failed to parse reminder ID (" + data.getString(KEY_REMINDER_ID) + ") from notification: " + e.getLocalizedMessage());
    }
  }

  @Override
  protected android.app.Notification buildSystemNotification() {
    NotificationCompat.Builder builder = defaultNotificationBuilder();

    // Set the notification title.
    builder.setContentTitle(context.getString(R.string.notification_title_new_suggestion));

    // Set the notification text.
    String text      = null;
    Bitmap userImage = null;

    // A null trip means the fetch in send() failed or returned something other than a Trip.
    if (null != trip) {
      String userName = trip.driver.firstname + " " + trip.driver.lastname;
      text = String.format(context.getString(R.string.notification_text_new_suggestion),
          userName, trip.startAddress, trip.endAddress,
          DateFormat.getDateFormat(context).format(trip.startTime),
          DateFormat.getTimeFormat(context).format(trip.startTime));

      // Unlike fetchUserImage, this falls back to the gender image only for a null or empty URL.
      if ((trip.driver.imageUrl == null) || trip.driver.imageUrl.isEmpty()) {
        userImage = BitmapFactory.decodeResource(context.getResources(),
            (trip.driver.gender == User.GENDER_MALE) ? R.drawable.user_male : R.drawable.user_female);
      }
      else userImage = Tools.getBitmapFromURL(trip.driver.imageUrl);
    }
    else {
      text = context.getString(R.string.notification_text_new_suggestion_fallback);
      userImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher_48dp);
    }

    builder.setContentText(text);
    builder.setLargeIcon(userImage);

    // The accept action adds one to the request code so its PendingIntent stays separate from the
    // body's, which is built by the same call with false instead of true. For trip 127 the body
    // gets 3590 and accept gets 3591.
    builder.addAction(R.drawable.ic_check_white_24dp, context.getString(R.string.notification_action_accept),
        buildStack(RideDetailsActivity.showTripForReminderIntent(context, trip, reminder, true), REQUEST_CODE + notificationId() + 1));

    return builder.build();
  }

  /**
   * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
   * code, so a later suggestion for the same trip replaces the earlier one's trip and reminder.
   */
  private PendingIntent buildStack(Intent activityIntent, int requestCode) {
    // Build the stack for the notification.
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    stackBuilder.addNextIntentWithParentStack(activityIntent);
    return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  protected PendingIntent intent() {
    Log.d(TAG, "Setting intent with trip:\n" + trip + "\nreminder:\n" + reminder);
    // This runs from defaultNotificationBuilder(), so trip and reminder are whatever the fetches
    // have set by the time of building.
    return buildStack(RideDetailsActivity.showTripForReminderIntent(context, trip, reminder, false), REQUEST_CODE + notificationId());
  }

  @Override
  protected int baseNotificationId() { return BASE_NOTIFICATION_ID + 1; }

  @Override
  public void send() {
    // The fetch starts on a new thread, and each outcome path below ends in one call to the base
    // send().
    new Thread(new Runnable()
    {
      public void run()
      {
        // Fetch the trip.
        TripManager.fetchTripById(context, tripId, AccessToken.currentToken(context), new CustomRequest.HttpErrorListener()
        {
          @Override
          public void onError(HttpError httpError)
          {
            // Invia la notifica di nuovo suggerimento senza i dettagli del viaggio corrispondente.
            Log.e(TAG, "Failed to fetch trip by ID: " + httpError);
            // SuggestionNotification.super.send() posts through the base class directly; calling
            // send() here would start the fetch again.
            SuggestionNotification.super.send();
          }
        }, new CustomRequest.ResponseListener()
        {
          @Override
          public void onResponse(Object response)
          {
            if (response instanceof Trip) {
              // Stored before the reminder request so the notice can still show the trip if that
              // request fails.
              trip = (Trip)response;

              // Ora è necessario recuperare i dettagli del reminder per settarli nell'intersectionStartPoint e nell'intersectionDestPoint.
              RemindersManager.getReminder(context, reminderId, AccessToken.currentToken(context),
                  new CustomRequest.HttpErrorListener()
                  {
                    @Override
                    public void onError(HttpError httpError)
                    {
                      Log.e(TAG, "Failed to fetch reminder by ID: " + httpError);

                      // Invia la notifica di nuovo suggerimento con i dettagli del viaggio ma senza i punti di intersezione.
                      buildSystemNotification();
                      SuggestionNotification.super.send();
                    }
                  },
                  new CustomRequest.ResponseListener()
                  {
                    @Override
                    public void onResponse(Object response)
                    {
                      if (response instanceof Reminder) {
                        reminder = (Reminder)response;
                        // The reminder's intersection points only fill gaps; points already set on
                        // the trip are kept.
                        if (null == trip.intersectionStartPoint)
                          trip.intersectionStartPoint = reminder.intersectionStartPoint;
                        if (null == trip.intersectionDestPoint)
                          trip.intersectionDestPoint = reminder.intersectionDestPoint;

                        Log.d(TAG, "New trip intersection points:\nS: " + trip.intersectionStartPoint + "\nD: " + trip.intersectionDestPoint);
                        Log.d(TAG, "Raising new suggestion notification for: \n" + reminder + "\n" + trip);
                      }
                      else
                        Log.e(TAG, "Fetched reminder isn't a reminder object.");

                      // Invia la notifica di nuovo suggerimento con i dettagli del viaggio e i punti di intersezione.
                      buildSystemNotification();
                      SuggestionNotification.super.send();
                    }
                  });
            } else {
              // Invia la notifica di nuovo suggerimento senza i dettagli del viaggio corrispondente.
              Log.e(TAG, "Fetched trip isn't a trip object.");
              SuggestionNotification.super.send();
            }
          }
        });
      }
    }).start();
  }
}
