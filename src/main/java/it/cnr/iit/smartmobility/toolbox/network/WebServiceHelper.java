/*
 * Builds the absolute URL strings the app uses to reach its mobility web service, plus one public
 * third-party endpoint. The class keeps no state. The constant fields hold fixed endpoints and
 * path fragments, and each static method fills the "%s" placeholders of a URL template through
 * String.format and returns the finished string. Nothing here opens a connection; callers pass the
 * string to whatever request they build. Every value, tokens included, is inserted as given with
 * no URL encoding, so it must already be valid text for a path or query string.
 */
package it.cnr.iit.smartmobility.toolbox.network;

import com.google.android.gms.maps.model.LatLng;

import it.cnr.iit.smartmobility.data.GeoPoint;

import java.util.Date;
import java.util.List;

public class WebServiceHelper {

    /**
     * Placeholder for String.format. %s renders each argument with String.valueOf, so an Integer
     * 42 becomes "42" and a null argument becomes the text "null".
     */
    public static final String FORMAT_STRING = "%s";

    // Separators
    public static final String AND_URL_PART = "&";
    public static final String QUERY_URL_PART = "?";
    /**
     * Joins the ids in getTripsById.
     */
    public static final String COMMA = ",";
    public static final String EQUALS_URL_PART = "=";

    //SSO Auth
    public static final String CAS_REGISTRATION_URL =
                                    "https://sso.transitdemo.example:9443/smart-applications-register/mobile";

    public static final String LOGIN_URL = "http://ws.transitdemo.example:8090/smartmobilityws/user/loginNew";
    /**
     * Ends with a slash so a relative path can be appended directly.
     */
    public static final String BASE_CAS_URL = "https://sso.transitdemo.example:9443/cas/";

    public static final String REGISTER_URL =
                                    "http://ws.transitdemo.example:8090/smartmobilityws/user/register";

    /**
     * A template, not a finished URL: the caller must format its single %s path segment and then
     * append the token value after the trailing "token=".
     */
    public static final String IMAGES_UPDATE_USER_PROFILE =
                                    "http://ws.transitdemo.example:8090/smartmobilityws/images/updateUserProfileWithString/" +
                                            FORMAT_STRING + "?token=";

    public static final String SOCIAL_REGISTER_URL =
                                    "http://ws.transitdemo.example:8090/smartmobilityws/user/socialRegister";

    public static final String USER_LOGIN_URL =
                                        "http://ws.transitdemo.example:8090/smartmobilityws/user/login";

    public static final String SOCIAL_LOGIN__URL =
                                    "http://ws.transitdemo.example:8090/smartmobilityws/user/socialLogin";

    //URLs
    public static final String BASE_API_URL =
                                    "http://ws.transitdemo.example:8090/smartmobilityws/";

    /**
     * These path fragments end with a slash, so BASE_API_URL plus a fragment plus an id gives a
     * well-formed path; REMINDER_URL_PART below has no trailing slash.
     */
    public static final String IMAGES_URL_PART = "images/";
    public static final String QUERYENTITY_URL_PART = "query/";
    public static final String TRIP_URL_PART = "trip/";
    /**
     * Ends in "token=", so the token value is concatenated straight after it.
     */
    public static final String TRIP_SEARCH =
                                "http://ws.transitdemo.example:8090/smartmobilityws/trip/search?token=";

    /**
     * Same pattern as TRIP_SEARCH: the token is appended after the trailing "token=".
     */
    public static final String TRIP_FOR_TOKEN =
                                    "http://ws.transitdemo.example:8090/smartmobilityws/trip/?token=";

    public static final String CICLOPI_URL =
                                        "http://api.citybik.es/v2/networks/ciclopi";

    /**
     * The email is appended after the trailing slash by the caller.
     */
    public static final String USER_FOR_EMAIL_URL =
                                        "http://ws.transitdemo.example:8090/smartmobilityws/user/email/";

    // param names
    public static final String QUERY_TOKEN = "token=";

    /***************
     * USERS
     ***************/
    public static final String USER_URL_PART = "user/";

    /**
     * userId is turned into a String first, so 42 with token "abc" gives .../user/42?token=abc.
     */
    public static String getEditProfileUrl(int userId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/" +
                FORMAT_STRING + "?token=" + FORMAT_STRING, String.valueOf(userId), userToken);
    }

    /**
     * Carries no token parameter; a null personId yields the path segment "null".
     */
    public static String getUserOfferedTripsUrl(Integer personId) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/" +
                             FORMAT_STRING + "/trips", personId);
    }

    public static String getUserAcceptedTripsUrl(Integer personId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/" +
                FORMAT_STRING + "/acceptedTrips?token=" + FORMAT_STRING, personId, userToken);
    }

    /**
     * Gets the user's feedbacks from a specific offset.
     * @param userId - the user ID.
     * @param offset - the offset from which the user wants to take other user's feedbacks.
     * @return the url to get the user's feedbacks.
     */
    public static String getUserFeedback(Integer userId, Integer offset) {
        // Example: userId 7 and offset 20 give .../user/7/feedbacks?offset=20.
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/"
                + FORMAT_STRING + "/feedbacks?offset=" + FORMAT_STRING, userId, offset);
    }

    /**
     * Gets the user's feedbacks (i.e. the one with offset = 0).
     * @param userId - the user ID.
     * @return the url to get the first (offset = 0) user's feedbacks.
     */
    public static String getUserFeedback(Integer userId) {
        return getUserFeedback(userId, 0);
    }

    public static String getUserLogoutUrl(Integer personId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/" +
                        FORMAT_STRING + "/logout?token=" + FORMAT_STRING, personId, userToken);

    }

    public static String getUserUnratedTripsUrl(Integer personId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/" +
                FORMAT_STRING + "/unratedTrips?token=" + FORMAT_STRING, personId, userToken);
    }

    /**
     * The path segment after user/ receives tripId, not a user id.
     */
    public static String getSendFeedbackUrl(Integer tripId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/" +
                FORMAT_STRING + "/feedback?token=" + FORMAT_STRING, tripId, userToken);
    }

    public static String getDashboardUrl(String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/dashboard?token=" +
                FORMAT_STRING, userToken);
    }

    public static String getParkingCoinsUrl(String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/parkingCoins?token=" +
                FORMAT_STRING, userToken);
    }

    public static String getAddParkingReservationUrl(String userToken, Date reservationStart, Date reservationEnd) {
        // Dates are sent as epoch milliseconds from Date.getTime, so a Date 1500 ms after the
        // epoch becomes startDate=1500; a null date throws NullPointerException before any string
        // is built.
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/parkingReservation?token="
                + FORMAT_STRING + "&startDate=" + FORMAT_STRING + "&endDate=" + FORMAT_STRING,
                userToken, String.valueOf(reservationStart.getTime()), String.valueOf(reservationEnd.getTime()));
    }

    public static String getUserSettingsUrl(Integer userId) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/user/" +
                FORMAT_STRING + "/settings", userId);
    }

    /***************
     * TRIPS
     ***************/

    public static String getAddPassengerUrl(Integer tripId, Integer queryId, String userToken,
                           GeoPoint intersectionPointStart, long intersectionStartTime, GeoPoint intersectionPointDestination) {
        // The format arguments follow the placeholders, not the parameter list: tripId fills the
        // path, then the token, then queryId. Coordinates become text through String.valueOf, and
        // a null GeoPoint throws NullPointerException.
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/trip/"
                + FORMAT_STRING + "/addPassenger?token=" + FORMAT_STRING + "&queryId=" + FORMAT_STRING
                + "&intersectionStartLat=" + FORMAT_STRING + "&intersectionStartLong=" + FORMAT_STRING
                + "&intersectionStartTime=" + FORMAT_STRING + "&intersectionDestLat=" + FORMAT_STRING
                + "&intersectionDestLong=" + FORMAT_STRING,
                tripId, userToken, queryId, String.valueOf(intersectionPointStart.latitude),
                String.valueOf(intersectionPointStart.longitude), String.valueOf(intersectionStartTime),
                String.valueOf(intersectionPointDestination.latitude),
                String.valueOf(intersectionPointDestination.longitude));
    }

    /**
     * LatLng coordinates are doubles, and their text form may use exponent notation for tiny
     * values: 0.0001 prints as 1.0E-4.
     */
    public static String getAddPassengerFromClusterUrl(Integer clusterId, String userToken,
                           LatLng clusteredPickupPoint, LatLng clusteredDestinationPoint) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/trip/"
                        + FORMAT_STRING + "/addPassengerFromCluster?token=" + FORMAT_STRING + "&fromLat=" + FORMAT_STRING
                        + "&fromLong=" + FORMAT_STRING + "&toLat=" + FORMAT_STRING + "&toLong="
                        + FORMAT_STRING, clusterId, userToken,
                String.valueOf(clusteredPickupPoint.latitude), String.valueOf(clusteredPickupPoint.longitude),
                String.valueOf(clusteredDestinationPoint.latitude), String.valueOf(clusteredDestinationPoint.longitude));
    }

    /**
     * Mirrors getAddPassengerUrl, with reminderId in place of queryId in the third placeholder.
     */
    public static String getAddPassengerFromReminderUrl(Integer tripId, Integer reminderId, String userToken,
                                          GeoPoint intersectionPointStart, long intersectionStartTime,
                                          GeoPoint intersectionPointDestination) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/trip/"
                + FORMAT_STRING + "/addPassengerFromReminder?token=" + FORMAT_STRING + "&reminderId=" + FORMAT_STRING
                + "&intersectionStartLat=" + FORMAT_STRING + "&intersectionStartLong=" + FORMAT_STRING
                + "&intersectionStartTime=" + FORMAT_STRING + "&intersectionDestLat=" + FORMAT_STRING
                + "&intersectionDestLong=" + FORMAT_STRING,
                tripId, userToken, reminderId, String.valueOf(intersectionPointStart.latitude),
                String.valueOf(intersectionPointStart.longitude), String.valueOf(intersectionStartTime),
                String.valueOf(intersectionPointDestination.latitude),
                String.valueOf(intersectionPointDestination.longitude));
    }

    public static String getAddTripsUrl(String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/trip/listoftrips?" +
                             "token=" + FORMAT_STRING, userToken);
    }

    /**
     * Produces exactly the same string as getTripById; the two differ only in name.
     */
    public static String getDeleteTripUrl(Integer tripId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/trip/" +
                             FORMAT_STRING + "?token=" + FORMAT_STRING, tripId, userToken);
    }

    public static String getRemovePassengerUrl(Integer tripId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/trip/" +
                             FORMAT_STRING + "/removePassenger?token=" + FORMAT_STRING,
                             tripId, userToken);
    }

    public static String getTripById(Integer tripId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/trip/" +
                             FORMAT_STRING + "?token=" + FORMAT_STRING, tripId, userToken);
    }

    /**
     * Joins the ids with commas into one ids parameter. Example: [3, 5, 8] gives ids=3,5,8. A null
     * element is written as "null", an empty list gives "ids=" with nothing after it, and a null
     * list throws NullPointerException.
     */
    public static String getTripsById(List<Integer> tripIds, String userToken) {
        StringBuilder builder = new StringBuilder();

        for (Integer tripId : tripIds) {
            builder.append(tripId).append(COMMA);
        }

        // remove the last comma
        if (builder.length() > 0) {
            // Each id appends a trailing comma, so exactly one is removed. The length check stops
            // an empty builder from calling deleteCharAt(-1), which would throw.
            builder.deleteCharAt(builder.length() - 1);
        }

        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/trip/?ids=" +
                FORMAT_STRING + "&token=" + FORMAT_STRING, builder.toString(), userToken);
    }

    /***************
     * MESSAGES
     ***************/
    public static final String MESSAGE_URL_PART = "message/";

    public static String getMessageUrl(String userToken, Integer otherUserId, Integer tripId) {
        // The format arguments put tripId before otherUserId to match tripId=...&userId=...,
        // although the parameters are declared the other way round.
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/message/?" +
                "token=" + FORMAT_STRING + "&tripId=" + FORMAT_STRING + "&userId=" + FORMAT_STRING, userToken, tripId, otherUserId);
    }

    public static String getSendMessageUrl(String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/message/?" +
                             "token=" + FORMAT_STRING, userToken);
    }

    public static String getMessageByIdUrl(Integer messageId, String userToken, Integer otherUserId, Integer tripId) {
        // messageId fills the path; the same tripId-then-otherUserId reordering as in
        // getMessageUrl applies.
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/message/" +
                FORMAT_STRING + "?token=" + FORMAT_STRING + "&tripId=" + FORMAT_STRING + "&userId=" + FORMAT_STRING, messageId, userToken, tripId, otherUserId);
    }

    /***************
     * REMINDERS
     ***************/
    public static final String REMINDER_URL_PART = "reminder";

    public static String getActivateReminderUrl(Integer reminderId, String userToken) {
        // REMINDER_URL_PART has no trailing slash, so each reminder URL adds "/" itself.
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/" +
                REMINDER_URL_PART + "/" + FORMAT_STRING + "/activate?token=" + FORMAT_STRING,
                reminderId, userToken);
    }

    /**
     * Builds the same string as getReminderByIdUrl.
     */
    public static String getDeleteReminderUrl(Integer reminderId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/" + REMINDER_URL_PART + "/" +
                              FORMAT_STRING + "?token=" + FORMAT_STRING, reminderId, userToken);
    }

    public static String getReminderByIdUrl(Integer reminderId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/" + REMINDER_URL_PART +
                "/" + FORMAT_STRING + "?token=" + FORMAT_STRING, reminderId, userToken);
    }

    /**
     * No slash or id here: the token query follows the bare reminder segment directly.
     */
    public static String getSaveReminderForNewResultsUrl(String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/" +
                REMINDER_URL_PART + "?token=" + FORMAT_STRING, userToken);
    }

    public static final String REMINDER_ADD_NEW_RESULTS = "/addForNewResults";

    /**
     * Evaluates to "/user/".
     */
    public static final String REMINDER_GET_ACTIVE = "/" + USER_URL_PART;

    public static String getUserActiveRemindersUrl(int idUser, String userToken) {
        // The int is boxed for %s; 12 with token t gives .../reminder/user/12?token=t.
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/" +
                        REMINDER_URL_PART + "/" + USER_URL_PART + FORMAT_STRING + "?token=" + FORMAT_STRING,
                idUser, userToken);
    }

    /***************
     * QUERYENTITY
     ***************/

    public static String getLastQueryUrl(Integer queryId, String userToken) {
        // QUERYENTITY_URL_PART already ends with a slash, so the id follows it directly.
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/" +
                QUERYENTITY_URL_PART + FORMAT_STRING + "?token=" + FORMAT_STRING, queryId, userToken);
    }

    public static String getQueryFromReminderUrl(Integer reminderId, String userToken) {
        return String.format("http://ws.transitdemo.example:8090/smartmobilityws/" +
                QUERYENTITY_URL_PART + "fromReminder/" + FORMAT_STRING + "?token=" + FORMAT_STRING,
                reminderId, userToken);
    }

    // OTHERS

    public static String getMonthRoutesClusters() {
        // A fixed URL with no token or parameters.
        return "http://ws.transitdemo.example:8090/smartmobilityws/stats/monthRoutesClusters";
    }

    public static String getCiclopiInfoUrl() {
        // Adds the only query parameter, fields=stations, to CICLOPI_URL.
        return CICLOPI_URL + "?fields=stations";
    }
}
