/*
 * Talks to a parking web service over HTTP to read free slots and to add, delete and list a user's
 * reservations. One lazily created instance holds the Networking queue. Each public call builds a
 * URL with its query string from a static helper, then hands the builder to sendRequest, which
 * sets the return type, listeners and a date-aware Gson before tagging and queuing it. The user's
 * email is URL-encoded and dates are formatted with URL_DATE_FORMAT. Replies arrive only through
 * the listeners.
 */
package it.cnr.iit.smartmobility.toolbox;

import android.content.Context;
import android.util.Log;

import com.google.gson.GsonBuilder;

import it.cnr.iit.smartmobility.data.Reservation;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest.HttpErrorListener;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest.ResponseListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SmartParkingManager {

	private static final String SMART_PARKING_WS_URL = "http://parking.example:8080/ParkingWeb/";
	/**
	 * The '+' between date and time is written literally, and encodeDate does not URL-encode it,
	 * so in a form-encoded query it reads as a space.
	 */
	private static final String URL_DATE_FORMAT = "yyyy-MM-dd+HH:mm:ss";
	/**
	 * Unlike the URL format, replies separate date and time with a space and include milliseconds.
	 */
	private static final String RESPONSE_DATE_FORMAT = "yyyy-MM-dd' 'HH:mm:ss.SSS";
	public static final String RESPONSE_NOT_AVAILABLE = "non disponibile";
	private static final String UTF8_CHARSET = "UTF-8";
	private static final String TAG = "SmartParkingManager";

	/**
	 * One formatter shared by encodeDate and decodeDate, using the device's default locale.
	 */
	private static final SimpleDateFormat DateFormatter = new SimpleDateFormat(URL_DATE_FORMAT, Locale.getDefault());
	private static SmartParkingManager instance;

	/**
	 * The Context from the first call decides which Networking instance is used; contexts passed
	 * later are ignored.
	 */
	public static SmartParkingManager getDefault(Context context) {
		if (instance == null) {
			instance = new SmartParkingManager(context);
		}
		return instance;
	}

	private Networking networking;

	private SmartParkingManager(Context context) {
		networking = Networking.getInstance(context);
	}

	public void getParkingInfo(HttpErrorListener err, ResponseListener listener) {
		sendRequest(CustomRequest.Builder.get(getParkingInfoUrl()), ParkingInfo.class, err, listener);
	}

	public void addReservation(User user, Date startDate, Date endDate, HttpErrorListener errorListener, ResponseListener responseListener) {
		// Sends a POST whose data travels entirely in the query string, with no body.
		sendRequest(CustomRequest.Builder.post(getAddReservationUrl(user.email, startDate, endDate)), Response.class, errorListener, responseListener);
	}

	public void deleteReservation(Reservation reservation, User user, HttpErrorListener errorListener, ResponseListener responseListener) {
		// Deletion is sent as a GET, and its reply is decoded into Response like the other
		// reservation calls.
		sendRequest(CustomRequest.Builder.get(getDeleteReservationUrl(user.email, reservation.id)), Response.class, errorListener, responseListener);
	}

	public void getReservationList(User user, HttpErrorListener errorListener, ResponseListener responseListener) {
		sendRequest(CustomRequest.Builder.get(getReservationListUrl(user.email)), Response.class, errorListener, responseListener);
	}

	/**
	 * A new Gson is built for each request, so every reply is parsed with RESPONSE_DATE_FORMAT.
	 */
	private void sendRequest(CustomRequest.Builder requestBuilder, Type returnType, HttpErrorListener errorListener, ResponseListener responseListener) {
		CustomRequest request = requestBuilder
				.setReturnType(returnType)
				.setErrorListener(errorListener)
				.setListener(responseListener)
				.setResponseGson(new GsonBuilder().setDateFormat(RESPONSE_DATE_FORMAT).create())
				.build();
		request.setTag(TAG);
		networking.addToQueue(request);
	}

	private static String getParkingInfoUrl() {
		return SMART_PARKING_WS_URL + "getParkingInfo";
	}

	private static String getAddReservationUrl(String userMail, Date start, Date end) {
		return SMART_PARKING_WS_URL + "postReservation?userMail=" + encodeMail(userMail) + "&start=" + encodeDate(start) + "&end=" + encodeDate(end);
	}

	private static String getDeleteReservationUrl(String userMail, final Integer reservationId) {
		// The id is concatenated as is, so 42 gives "&reservationId=42".
		return SMART_PARKING_WS_URL + "deleteReservation?userMail=" + encodeMail(userMail) + "&reservationId=" + reservationId;
	}

	private static String getReservationListUrl(String userMail) {
		return SMART_PARKING_WS_URL + "getReservationList?userMail=" + encodeMail(userMail);
	}

	private static String encodeMail(String userMail) {
		try {
			// Form-encodes the mail, so "a+b" becomes "a%2Bb" and spaces become "+".
			return URLEncoder.encode(userMail, UTF8_CHARSET);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback only satisfies the checked
			// exception.
			return userMail;
		}
	}

	private static String encodeDate(Date date) {
		return DateFormatter.format(date);
	}

	private static Date decodeDate(String date) {
		try {
			return DateFormatter.parse(date);
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing date '" + date + "': " + e.getLocalizedMessage());
			// Returns null after logging when parsing fails, so a caller must check for null.
			return null;
		}
	}

	@SuppressWarnings("unused")
	public static class ParkingInfo {
		public Integer free_slot_H;
		public Integer free_slot;
	}

	@SuppressWarnings("unused")
	public static class Response {
		public boolean esito;
		public String response;
		public List<Reservation> reservations; // nb: puó essere null

		@Override
		public String toString() {
			// Yields "OK: x" when esito is true and response is "x", and "ERROR: x" otherwise.
			return String.format("%s: %s", esito ? "OK" : "ERROR", response);
		}
	}
}
