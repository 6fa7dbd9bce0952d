/*
 * Robolectric tests of the ride details screen and of joining a ride. Joins start from a search
 * result, or from a main routes row after rating a past ride, or happen after the driver has
 * deleted the ride. Each test posts rides through SearchTest.offer, opens RideDetailsActivity
 * through the real lists and confirms with join. joined then checks both the passenger's rides
 * list and the trip as the backend returns it. RemindersTest also uses join.
 */
package it.cnr.iit.smartmobility;

import static it.cnr.iit.smartmobility.SearchTest.FIRENZE_SMN;
import static it.cnr.iit.smartmobility.SearchTest.PISA_CENTRALE;
import static it.cnr.iit.smartmobility.SearchTest.back;
import static it.cnr.iit.smartmobility.SearchTest.north;
import static it.cnr.iit.smartmobility.SearchTest.offer;
import static it.cnr.iit.smartmobility.SearchTest.open;
import static it.cnr.iit.smartmobility.SearchTest.results;
import static it.cnr.iit.smartmobility.SearchTest.ride;
import static it.cnr.iit.smartmobility.SearchTest.rows;
import static it.cnr.iit.smartmobility.SearchTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;

import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.ui.activity.LeaveFeedbackActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsActivity;
import it.cnr.iit.smartmobility.ui.activity.UserProfileActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RideDetailsTest extends AppTestCase {

    @Test
    public void rideDetailsShowTheRideAndTheWalksAndJoinFromSearch() {
        String dora = AccessToken.currentToken(register("dora.neri@example.com", "Dora", "Neri", "Moruzzi")).getToken();
        long at = tomorrow(10);
        // The start is 300 m north of the searched station and the end 300 m south of the other,
        // so each walk is 300 m.
        Trip trip = offer(dora, ride(at, 3, north(PISA_CENTRALE, 300), north(FIRENZE_SMN, -300)))[0];
        MainActivity main = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        // Tab 0 is the smart results list; with one ride offered, one row is expected.
        RecyclerView found = results(search(main, "Pisa Centrale", "Firenze Santa Maria Novella", at), 0);
        rows(found, 1);
        found.getChildAt(0).performClick();
        final RideDetailsActivity details = next(main, RideDetailsActivity.class);
        View d = details.getWindow().getDecorView();
        // Expected texts use the default locale and the activity's time format, the same ones the
        // screen uses.
        assertEquals(new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(at), text(d, R.id.date_time_trip));
        assertEquals(android.text.format.DateFormat.getTimeFormat(details).format(at), text(d, R.id.ride_details_start_time));
        // The end is the start plus 3600000 ms, the hour that ride() puts between start and
        // arrival.
        assertEquals(android.text.format.DateFormat.getTimeFormat(details).format(at + 3600000), text(d, R.id.ride_details_end_time));
        assertEquals("Pisa", text(d, R.id.start_tv));
        assertEquals("Firenze", text(d, R.id.dest_tv));
        assertEquals("Pisa Centrale, Piazza della Stazione, Pisa, Italy", text(d, R.id.intersection_start_tv));
        assertEquals("Firenze Santa Maria Novella, Piazza della Stazione, Florence, Italy", text(d, R.id.intersection_end_tv));
        assertEquals("Dora Neri", text(d, R.id.driver_name));
        Calendar now = Calendar.getInstance();
        // The ternary takes one year off while today, coded as zero-based month times 100 plus
        // day, is below MAY * 100 + 12 = 412. For example, day 3 of month index 2 codes as 203, so
        // one is subtracted.
        int age = now.get(Calendar.YEAR) - 1985 - (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < Calendar.MAY * 100 + 12 ? 1 : 0);
        assertEquals(age + " years", text(d, R.id.driver_years));
        RatingBar seats = details.findViewById(R.id.ride_details_free_seats);
        // Three stars for the three seats that ride() sets, with a rating of 0 expected.
        assertEquals(3, seats.getNumStars());
        assertEquals(0, seats.getRating(), 0);

        // the car route, and the two walks between the asked places and the ride, through the directions stand-in
        final GoogleMap map = SearchTest.map(details);
        // Polls until three polylines exist and the end distance text is non-empty, so the checks
        // below see a finished screen.
        idleUntil("the walks", () -> map.getPolylines().size() == 3 && text(d, R.id.ride_details_intersection_end_distance).length() > 0);
        // Polyline 0 is the car route, recognised by its first point being the ride's first
        // trajectory point.
        assertEquals(trip.trajectory.points.get(0).toLatLng(), map.getPolylines().get(0).getPoints().get(0));
        // Polylines 1 and 2 are the walks, each from a searched station to the matching ride
        // point.
        assertWalk(map.getPolylines().get(1).getPoints(), PISA_CENTRALE.toLatLng(), trip.trajectory.points.get(0).toLatLng());
        assertWalk(map.getPolylines().get(2).getPoints(), FIRENZE_SMN.toLatLng(), trip.trajectory.points.get(1).toLatLng());
        // 300 m matches the offset given to north() above.
        assertEquals("(300 m)", text(d, R.id.ride_details_intersection_start_distance));
        assertEquals("(300 m)", text(d, R.id.ride_details_intersection_end_distance));
        assertEquals(6, map.getMarkers().size());

        // the driver card opens her profile
        details.findViewById(R.id.driver_info_container).performClick();
        // The profile intent is read back from the shadow; the profile screen is not started.
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("dora.neri@example.com", ((User) profile.getParcelableExtra(UserProfileActivity.EXTRA_USER)).email);

        // The button is found by its English label.
        viewWithText(d, "Join this ride").performClick();
        join(details);
        // back hands the details screen's result to main before the join is checked there.
        back(main, details);
        joined(main, trip);
    }

    @Test
    public void joiningFromAMainRouteFirstAsksToRateThePastRide() {
        String dora = AccessToken.currentToken(register("dora.neri@example.com", "Dora", "Neri", "Moruzzi")).getToken();
        MainActivity main = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        String paola = AccessToken.currentToken(main).getToken();
        // a ride that Paola takes and that ends in two minutes, and one that starts in ten; then three minutes pass
        long now = System.currentTimeMillis();
        // This ride starts in one minute; the next line moves its arrival to two minutes from now,
        // so it ends before the other ride, which starts in ten.
        Trip past = ride(now + 60000, 3, PISA_CENTRALE, FIRENZE_SMN);
        past.arrivalTime.setTime(now + 120000);
        Trip[] trips = offer(dora, past, ride(now + 600000, 3, PISA_CENTRALE, FIRENZE_SMN));
        // The passenger is put on the past ride directly through the web service with zero
        // coordinates, using her own token.
        http("PUT", "http://ws.transitdemo.example:8090/smartmobilityws/trip/" + trips[0].tripId
                + "/addPassengerFromCluster?token=" + paola + "&fromLat=0.0&fromLong=0.0&toLat=0.0&toLong=0.0", null);
        // Advances the backend's clock three minutes, so the first ride has ended and the second
        // still starts seven minutes ahead.
        backend.passTime(180000);

        Fragment routes = open(main, R.id.menu_main_routes);
        final RecyclerView list = routes.getView().findViewById(R.id.trends_cluster_list);
        rows(list, 1);
        // One route row is expected; tapping it replaces it with the ride row polled for below.
        assertEquals("(A) Pisa", text(list.getChildAt(0), R.id.cluster_from));
        list.getChildAt(0).performClick();
        // The ride row is told apart from the route row by having a date view.
        idleUntil("the ride of the route", () -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.date_tv) != null);
        list.getChildAt(0).performClick();
        RideDetailsActivity details = next(main, RideDetailsActivity.class);
        assertEquals("Dora Neri", text(details.getWindow().getDecorView(), R.id.driver_name));

        viewWithText(details.getWindow().getDecorView(), "Join this ride").performClick();
        // Tapping join first brings the rating request, as the passenger has an ended ride she has
        // not rated.
        idleUntil("the rating request", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(details.getString(R.string.alert_message_rate_trips), SearchTest.message(ask));
        // The positive button opens LeaveFeedbackActivity, where one ride is listed to rate.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LeaveFeedbackActivity rate = next(details, LeaveFeedbackActivity.class);
        RecyclerView unrated = rate.findViewById(R.id.leave_feedback_list);
        rows(unrated, 1);
        unrated.getChildAt(0).performClick();
        // The rating dialog is told apart from ask by identity, since the latest dialog stays ask
        // until the new one opens.
        idleUntil("the rating", () -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) rating.findViewById(R.id.leave_feedback_score)).getChildAt(3).performClick();
        ((EditText) rating.findViewById(R.id.leave_feedback_text)).setText("Punctual");
        // Submits the score (the fourth child of the score group, tapped above) and the short
        // text.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // back returns from the feedback screen to details; only then does the join confirmation
        // follow.
        back(details, rate);

        // join waits for the confirmation dialog by its message, so the closed rating dialogs
        // cannot be taken for it.
        join(details);
        back(main, details);
        // The join is for trips[1], the ride that starts in ten minutes.
        joined(main, trips[1]);
    }

    /** Dora drops the ride while Paola looks at it: Paola's join is refused, and reported silently without her token. */
    @Test
    public void aRefusedJoinIsReportedSilentlyWithoutTheToken() {
        String dora = AccessToken.currentToken(register("dora.neri@example.com", "Dora", "Neri", "Moruzzi")).getToken();
        long at = tomorrow(10);
        Trip trip = offer(dora, ride(at, 3, PISA_CENTRALE, FIRENZE_SMN))[0];
        MainActivity main = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        RecyclerView found = results(search(main, "Pisa Centrale", "Firenze Santa Maria Novella", at), 0);
        rows(found, 1);
        found.getChildAt(0).performClick();
        final RideDetailsActivity details = next(main, RideDetailsActivity.class);
        // The trip is deleted after its details are on screen, so the screen still offers to join.
        http("DELETE", WebServiceHelper.getDeleteTripUrl(trip.tripId, dora), null);
        viewWithText(details.getWindow().getDecorView(), "Join this ride").performClick();
        join(details);
        // The refusal shows as a snackbar on the details screen itself.
        idleUntil("the refusal", () -> details.getString(R.string.error_accepting_trip).equals(snackbarText(details)));

        // The report is JSON text; its STACK_TRACE field carries the exception message checked
        // below.
        String report = silentReport(details);
        String stackTrace = new JsonParser().parse(report).getAsJsonObject().get("STACK_TRACE").getAsString();
        // The expected message holds the HTTP error code, the user id and the trip URL, with the
        // token parameter replaced by hidden.
        assertTrue(stackTrace, stackTrace.contains("Failed to add passenger (error " + HttpError.NOT_FOUND + ") with id "
                + User.getCurrentUser(main).userId + " to trip with URL " + OfferTest.WS + "trip/" + trip.tripId
                + "/addPassenger?token=hidden&queryId="));
        // The whole report, not only the stack trace, must be free of the passenger's real token.
        assertFalse(report, report.contains(AccessToken.currentToken(main).getToken()));
    }

    /** Waits for the join confirmation and says yes. */
    static void join(final RideDetailsActivity details) {
        // Matches on the message rather than on any showing dialog, because the rating request or
        // another dialog can also be the latest one.
        idleUntil("the join confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && details.getString(R.string.alert_message_add_to_ride).equals(SearchTest.message(ShadowDialog.getLatestDialog())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The ride shows under my rides, and on the backend the passenger has a seat on it. */
    static void joined(final MainActivity main, Trip trip) {
        // The snackbar on main confirms the join; the rides list is then polled for the driver's
        // name anywhere in the window.
        idleUntil("my rides", () -> main.getString(R.string.message_new_trip_accepted).equals(snackbarText(main)));
        idleUntil("the ride under my rides", () -> SearchTest.shows(main.getWindow().getDecorView(), "Dora Neri"));
        // Reads the trip back from the backend by id, with the passenger's token.
        Trip now = Trip.getGson().fromJson(http("GET", WebServiceHelper.getTripById(trip.tripId,
                AccessToken.currentToken(main).getToken()), null), Trip.class);
        // 2 is the 3 seats set by ride() less the one just taken.
        assertEquals(Integer.valueOf(2), now.freeSeats);
        // The passenger is expected first in the list, as the only one on the trip.
        assertEquals(User.getCurrentUser(main).email, now.passengers.get(0).user.email);
    }

    /** A walk from the asked place to the ride (the ride's point as the backend computed it along the route). */
    private static void assertWalk(List<LatLng> walk, LatLng from, LatLng to) {
        // A walk is a straight line of exactly two points.
        assertEquals(2, walk.size());
        assertEquals(from, walk.get(0));
        // The end is compared within 1e-9 degrees, because the backend computes that point and its
        // last digits may differ.
        assertEquals(to.latitude, walk.get(1).latitude, 1e-9);
        assertEquals(to.longitude, walk.get(1).longitude, 1e-9);
    }
}
