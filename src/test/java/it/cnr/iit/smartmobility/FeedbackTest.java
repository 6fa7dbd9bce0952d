/*
 * Checks how a passenger rates finished rides. twoPastRides prepares two rides that the signed-in
 * passenger joined and that the backend clock has moved past. Each test rates them from the
 * drawer's feedback section, from the reminder notification's intent, or from the screen opened
 * before a join. For each ride, ratingDialog, rate and sent run in that order: wait for the
 * dialog, pick the stars and send, then wait for the row to leave the list.
 */
package it.cnr.iit.smartmobility;

import static it.cnr.iit.smartmobility.SearchTest.FIRENZE_SMN;
import static it.cnr.iit.smartmobility.SearchTest.PISA_CENTRALE;
import static it.cnr.iit.smartmobility.SearchTest.offer;
import static it.cnr.iit.smartmobility.SearchTest.open;
import static it.cnr.iit.smartmobility.SearchTest.ride;
import static it.cnr.iit.smartmobility.SearchTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.notifications.FeedbackReminder;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.ui.activity.LeaveFeedbackActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FeedbackTest extends AppTestCase {

    private static final long MINUTE = 60000;
    /**
     * Set by twoPastRides, so that a test can use a ride's id, as the reminder intent does.
     */
    private Trip[] rides;

    @Test
    public void pastRidesAreRatedFromTheDrawerAndFromTheFeedbackReminder() {
        MainActivity main = twoPastRides();
        final RecyclerView list = (RecyclerView) open(main, R.id.menu_feedback).getView().findViewById(R.id.leave_feedback_list);
        rows(list, 2);
        assertEquals("Marco Blu", text(list.getChildAt(0), R.id.accepted_rides_user_name));
        assertEquals("Pisa", text(list.getChildAt(0), R.id.accepted_rides_starting_point));
        assertEquals("Firenze", text(list.getChildAt(0), R.id.accepted_rides_destination));
        list.getChildAt(0).performClick();
        AlertDialog rating = ratingDialog();
        // Sending with no star picked is refused with a toast, and the dialog stays open.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Give a score.", ShadowToast.getTextOfLatestToast()); // no star yet
        assertTrue(rating.isShowing());
        rate(rating, 4);
        sent(main, list, 1);
        // The driver's reputation on the backend is 4.0, the single score just sent.
        assertTrue(http("GET", WebServiceHelper.USER_FOR_EMAIL_URL + "marco.blu@example.com", null).contains("\"reputation\":4.0"));

        Intent tap = new Intent(FeedbackReminder.ACTION_LEAVE_FEEDBACK_REMINDER).setClass(main, MainActivity.class)
                .putExtra(FeedbackReminder.EXTRA_TRIP_ID, rides[1].tripId); // the reminder's notification
        // A new main activity started by this intent opens on the feedback section, where only the
        // unrated second ride remains.
        MainActivity reminded = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("Leave feedback", reminded.getTitle().toString());
        rows((RecyclerView) reminded.findViewById(R.id.leave_feedback_list), 1);
    }

    /** The screen that joining a ride opens while past rides are unrated: it lets every one be rated, then answers OK. */
    @Test
    public void theScreenBeforeAJoinTakesEveryPastRideThenAnswersOk() {
        MainActivity main = twoPastRides();
        LeaveFeedbackActivity screen = Robolectric.buildActivity(LeaveFeedbackActivity.class,
                new Intent(main, LeaveFeedbackActivity.class)).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.leave_feedback_list);
        rows(list, 2);
        list.getChildAt(0).performClick();
        rate(ratingDialog(), 5);
        sent(screen, list, 1);
        assertFalse(screen.findViewById(R.id.leave_feedback_loading).isShown()); // the last ride can be tapped
        // One unrated ride is left, so the screen stays open.
        assertFalse(screen.isFinishing());

        list.getChildAt(0).performClick();
        rate(ratingDialog(), 3);
        // Rating the last ride finishes the screen with RESULT_OK.
        idleUntil("the screen to close", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /** Marco offers two rides that Giulia joins (from the main routes) and that are then over; returns Giulia's main screen. */
    private MainActivity twoPastRides() {
        // Both users register with the same workplace. Only the driver's token is kept, and the
        // passenger stays signed in.
        String marco = AccessToken.currentToken(register("marco.blu@example.com", "Marco", "Blu", "CNR")).getToken();
        MainActivity main = register("giulia.viola@example.com", "Giulia", "Viola", "CNR");
        // The rides start one and two minutes ahead, so the jump below makes both past.
        rides = offer(marco, ride(System.currentTimeMillis() + MINUTE, 3, PISA_CENTRALE, FIRENZE_SMN),
                ride(System.currentTimeMillis() + 2 * MINUTE, 3, PISA_CENTRALE, FIRENZE_SMN));
        for (Trip ride : rides) {
            // Joins as the app's cluster join does, with zero coordinates and the passenger's
            // token.
            http("PUT", WebServiceHelper.BASE_API_URL + "trip/" + ride.tripId + "/addPassengerFromCluster?token="
                    + AccessToken.currentToken(main).getToken() + "&fromLat=0.0&fromLong=0.0&toLat=0.0&toLong=0.0", null);
        }
        // 3 * 60 minutes gives 10,800,000 ms of backend time.
        backend.passTime(3 * 60 * MINUTE);
        return main;
    }

    private static AlertDialog ratingDialog() {
        // The latest dialog must be an alert dialog and also be showing before it is returned.
        idleUntil("the rating dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void rate(AlertDialog rating, int stars) {
        ((ViewGroup) rating.findViewById(R.id.leave_feedback_score)).getChildAt(stars - 1).performClick();
        ((EditText) rating.findViewById(R.id.leave_feedback_text)).setText("Punctual");
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the rated ride's row to go. */
    private static void sent(final Activity a, final RecyclerView list, final int left) {
        // Passes only once the list is down to left rows and the confirmation snackbar shows.
        idleUntil("the row to go", () -> list.getAdapter().getItemCount() == left && "Feedback sent.".equals(snackbarText(a)));
    }
}
