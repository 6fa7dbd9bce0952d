package it.cnr.iit.smartmobility.notifications.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.activity.RideChatroomActivity;

/**
 * Notification for a new chat message. It is posted only when no chat for the same trip is open;
 * otherwise the message goes out as a broadcast.
 */
public class ChatNotification extends Notification {
  private static final String KEY_EXCERPT  = "excerpt";
  private static final String KEY_NAME     = "userName";
  public static final  int    REQUEST_CODE = 1639;
  protected static final String TAG = "ChatNotification";

  public ChatNotification(Context context, Bundle args) {
    super(context, args);
  }

  @Override
  public void send() {
    // Verifico che non ci sia gia' una chat aperta, nel qual caso mi limito ad inviare un broadcast event.
    String activeTripId = Tools.readPreferences(context)
        .getString(Tools.PREF_ACTIVE_CHAT_TRIP_ID, null);

    // String.valueOf turns a missing tripId into the text "null", which never matches a stored ID.
    // The stored value must match the bundle's tripId string exactly.
    if ((activeTripId != null) && activeTripId.equals(String.valueOf(bundle.getString(KEY_TRIP))))
      // Se c'è già una chat aperta non devo mostrare la notifica, basta un broadcast event.
      context.sendBroadcast(getBroadcastIntent());
    else
      super.send();
  }

  @Override
  protected int baseNotificationId() {
    // notificationId() adds ten times the trip ID, so trip "127" gives 1372.
    return BASE_NOTIFICATION_ID + 2;
  }

  @Override
  protected android.app.Notification buildSystemNotification() {
    NotificationCompat.Builder builder = defaultNotificationBuilder();

    // Set sender name.
    String name = bundle.getString(KEY_NAME);
    builder.setContentTitle((null == name) ? context.getString(R.string.user) : name);

    // Set content text.
    String excerpt = bundle.getString(KEY_EXCERPT);
    builder.setContentText((null == excerpt) ? context.getString(R.string.notification_text_new_message) : excerpt);

    // Try fetching the user's image.
    Bitmap userImage = fetchUserImage(bundle.getString(KEY_IMAGE_URL));
    builder.setLargeIcon(userImage);

    return builder.build();
  }

  public Intent getBroadcastIntent() {
    Intent broadcastIntent = new Intent("it.cnr.iit.smartmobility.android.action.broadcast");
    // Restricting the broadcast to this package means only this app's receivers get the message
    // extras.
    broadcastIntent.setPackage(context.getPackageName());
    broadcastIntent.putExtras(bundle);
    return broadcastIntent;
  }

  @Override
  protected PendingIntent intent() {
    // Stays -1 when tripId is missing or not a number. Parsing null also throws and is caught
    // here.
    Integer tripId = -1;
    try { tripId = Integer.parseInt(bundle.getString(KEY_TRIP)); }
    catch (Exception e) { Log.e(TAG, "Failed to parse trip ID " + bundle.getString(KEY_TRIP) + ": " + e.getLocalizedMessage()); }
    // A request code per notification gives each trip's chat notification its own PendingIntent,
    // so a newer trip's extras don't replace an older one's.
    return TaskStackBuilder.create(context).addNextIntentWithParentStack(RideChatroomActivity.chatForTripIntent(context, tripId))
        .getPendingIntent(REQUEST_CODE + notificationId(), PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
