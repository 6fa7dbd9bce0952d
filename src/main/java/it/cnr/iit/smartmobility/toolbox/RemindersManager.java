/*
 * Reminders are sent to and read from a remote web service through queued HTTP requests, and are
 * also cached in a local SQLite table. Each remote method builds a CustomRequest with a URL from
 * WebServiceHelper, tags it with TAG and adds it to the shared Networking queue, so the method
 * returns at once and results reach the caller only through the listeners passed in. Four remote
 * methods take the access token from the Context's current session, while two take an AccessToken
 * from the caller. saveLocalReminder and fetchLocalReminders share the reminder table: one writes
 * rows by column name, and the other reads them back by column position.
 */
package it.cnr.iit.smartmobility.toolbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.data.GeoPoint;
import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.data.db.SmartMobilityContract.ReminderEntry;
import it.cnr.iit.smartmobility.data.db.SmartMobilityDbHelper;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest.HttpErrorListener;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest.ResponseListener;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest.SuccessListener;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemindersManager {

	/**
	 * Tag set on every request this class queues, so they share one label in the Networking queue.
	 */
	private static final String TAG = "RemindersManager";

	/**
	 * Posts the reminder as JSON serialised with Reminder's own Gson, using the current session's
	 * token, and decodes the reply into a Reminder for responseListener.
	 */
	public static void saveRemoteReminder(int remindersCount, Reminder reminder, Context context, HttpErrorListener errorListener, ResponseListener responseListener) {
		CustomRequest request = CustomRequest.Builder
				.post(WebServiceHelper.getSaveReminderForNewResultsUrl(AccessToken.currentToken(context).getToken()))
				.setBody(reminder).setHeaderContentTypeJson()
				.setBodyGson(Reminder.getGson())
				.setReturnType(Reminder.class)
				.setResponseGson(Reminder.getGson())
				.setErrorListener(errorListener).setListener(responseListener)
				.build();

		request.setTag(TAG);
		Networking.getInstance(context).addToQueue(request);
	}

	/**
	 * Posts to the same URL as saveRemoteReminder, but with the caller's token and no return type,
	 * so the reply goes to a SuccessListener instead of being parsed into a Reminder.
	 */
	public static void saveRemoteReminderForNewResults(Reminder reminder, Context context, AccessToken token, HttpErrorListener errorListener, SuccessListener successListener) {
		CustomRequest request = CustomRequest.Builder
				.post(WebServiceHelper.getSaveReminderForNewResultsUrl(token.getToken()))
				.setBody(reminder).setHeaderContentTypeJson()
				.setBodyGson(Reminder.getGson())
				.setErrorListener(errorListener).setListener(successListener)
				.build();

		request.setTag(TAG);
		Networking.getInstance(context).addToQueue(request);
	}

	/**
	 * Sends a GET for one reminder by id, decoded with Reminder.getGson() so its fields are read
	 * the same way they are written when saving.
	 */
	public static void getReminder(Context context, Integer reminderId, AccessToken token, HttpErrorListener errorListener, ResponseListener responseListener) {
		CustomRequest request = CustomRequest.Builder
				.get(WebServiceHelper.getReminderByIdUrl(reminderId, token.getToken()))
				.setReturnType(Reminder.class)
				.setResponseGson(Reminder.getGson())
				.setErrorListener(errorListener).setListener(responseListener)
				.build();

		request.setTag(TAG);
		Networking.getInstance(context).addToQueue(request);
	}

	public static void getUserActiveReminders(Context context, HttpErrorListener errorListener, ResponseListener responseListener) {
		// The return type is a TypeToken because a plain class literal cannot carry the List
		// element type. Without it, Gson would not know to build Reminder elements. The user id
		// and the token both come from the stored session, so both must be present.
		CustomRequest request = CustomRequest.Builder
				.get(WebServiceHelper.getUserActiveRemindersUrl(User.getCurrentUser(context).userId, AccessToken.currentToken(context).getToken()))
				.setErrorListener(errorListener)
				.setReturnType(new TypeToken<List<Reminder>>(){}.getType())
				.setResponseGson(Reminder.getGson())
				.setListener(responseListener)
				.build();

		request.setTag(TAG);
		Networking.getInstance(context).addToQueue(request);
	}

	public static void deleteReminder(Context context, Reminder reminder, HttpErrorListener errorListener, SuccessListener successListener) {
		// Only reminder.reminderId is used to build the DELETE URL; the other fields of the passed
		// Reminder are ignored.
		CustomRequest request = CustomRequest.Builder
				.delete(WebServiceHelper.getDeleteReminderUrl(reminder.reminderId, AccessToken.currentToken(context).getToken()))
				.setErrorListener(errorListener)
				.setListener(successListener)
				.build();

		request.setTag(TAG);
		Networking.getInstance(context).addToQueue(request);

	}

	public static void activateReminder(Context context, Integer reminderId, HttpErrorListener errorListener, SuccessListener successListener) {
		// A PUT with no body; the reminder id and token in the URL are all the server receives.
		CustomRequest request = CustomRequest.Builder
				.put(WebServiceHelper.getActivateReminderUrl(reminderId, AccessToken.currentToken(context).getToken()))
				.setErrorListener(errorListener)
				.setListener(successListener)
				.build();

		request.setTag(TAG);
		Networking.getInstance(context).addToQueue(request);
	}

	/**
	 * Save a Reminder into the Local DB (Sqlite), unless one with the same id is already there
	 * @param reminder the Reminder to store
	 * @param mContext the Context used to open the DB
     */
	public static void saveLocalReminder(Reminder reminder, Context mContext) {

		SmartMobilityDbHelper mDbHelper = new SmartMobilityDbHelper(mContext);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();


// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put(ReminderEntry.COLUMN_NAME_REMINDER_ID, reminder.reminderId);
		// Points are stored as the text from toPostGisPoint(), which fetchLocalReminders passes
		// back to the GeoPoint(String) constructor.
		values.put(ReminderEntry.COLUMN_NAME_START_POINT, reminder.startPoint.toPostGisPoint());
		values.put(ReminderEntry.COLUMN_NAME_DEST_POINT, reminder.destPoint.toPostGisPoint());
		// Start time is stored as epoch milliseconds, so fetchLocalReminders can compare it
		// numerically with the current time.
		values.put(ReminderEntry.COLUMN_NAME_START_TIME, reminder.startTime.getTime());
		values.put(ReminderEntry.COLUMN_NAME_MAX_WALKING_DISTANCE, reminder.maxWalkingDistance);
		values.put(ReminderEntry.COLUMN_NAME_WAITING_TIME, reminder.waitingTime);

// Look for an existing reminder with the same id
		Cursor cursor = db.query(ReminderEntry.TABLE_NAME,
				ReminderEntry.PROJECTION_ALL_FIELDS,
				"reminderId = ?",
				new String[]{String.valueOf(reminder.reminderId)},
				null,
				null,
				null);

		// Inserts only when no row has this id. Saving the same id twice therefore keeps the first
		// stored values and drops the new ones.
		if (cursor.getCount() == 0){
			db.insert(ReminderEntry.TABLE_NAME, null, values);
		}

		cursor.close();
	}

	/**
	 * Retrieve the reminders saved into the local DB (Sqlite) whose start time is still in the future
	 *
	 * @param mContext the Application Context
     * @return a List of Local Reminders
     */
	public List<Reminder> fetchLocalReminders(Context mContext) {

		List<Reminder> localReminders = new ArrayList<>();
		SmartMobilityDbHelper helper = new SmartMobilityDbHelper(mContext);
		SQLiteDatabase db = helper.getReadableDatabase();

		// Keeps only rows whose startTime in milliseconds is greater than now. A reminder that
		// started one second ago is excluded, and one starting later is returned.
		Cursor cursor = db.query(
				ReminderEntry.TABLE_NAME,
				ReminderEntry.PROJECTION_ALL_FIELDS,
				"startTime > ?",
				new String[]{String.valueOf(new Date().getTime())},
				null,
				null,
				null);

		// moveToFirst is false on an empty result, so the loop is skipped and an empty list, not
		// null, is returned.
		if (cursor.moveToFirst()) {
			do {
				Reminder r = new Reminder();
				// Columns are read by index 0 to 5, so this relies on PROJECTION_ALL_FIELDS
				// listing id, start point, destination, start time, walking distance and waiting
				// time in that order.
				r.reminderId = cursor.getInt(0);
				r.startPoint = new GeoPoint(cursor.getString(1));
				r.destPoint = new GeoPoint(cursor.getString(2));
				// The stored epoch milliseconds are turned back into a Timestamp.
				r.startTime = new Timestamp(cursor.getLong(3));
				r.maxWalkingDistance = cursor.getInt(4);
				r.waitingTime = cursor.getInt(5);
				localReminders.add(r);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return localReminders;
	}

}
