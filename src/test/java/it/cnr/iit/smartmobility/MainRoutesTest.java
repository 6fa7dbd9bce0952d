/*
 * Follows a passenger who joins a ride from the main routes section. A driver offers one ride; the
 * passenger opens the route cluster, its list of rides, the ride's details and the join
 * confirmation. The ride then shows among the passenger's accepted rides. row waits until the list
 * has bound a view holder at the position and returns its item view.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static it.cnr.iit.smartmobility.OfferTest.menu;
import static it.cnr.iit.smartmobility.OfferTest.offer;
import static it.cnr.iit.smartmobility.OfferTest.rides;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MainRoutesTest extends AppTestCase {

    @Test
    public void joinsARideOfAMainRoute() {
        MainActivity driver = register("dario.rossi@example.com", "Dario", "Rossi", "CNR");
        Calendar start = Calendar.getInstance(); // a start this month, three hours ahead or at its last minute
        start.add(Calendar.HOUR_OF_DAY, 3);
        // If three hours ahead falls in the next month, the start becomes this month's last minute
        // instead: at 22:00 on the last day, +3 h gives 01:00 on the 1st, so 23:59 on the last day
        // is used.
        if (start.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            start = Calendar.getInstance();
            start.set(Calendar.DAY_OF_MONTH, start.getActualMaximum(Calendar.DAY_OF_MONTH));
            start.set(Calendar.HOUR_OF_DAY, 23);
            start.set(Calendar.MINUTE, 59);
        }
        offer(driver, start);

        MainActivity passenger = register("paola.verdi@example.com", "Paola", "Verdi", "Moruzzi");
        menu(passenger, R.id.menu_main_routes);
        final RecyclerView list = (RecyclerView) passenger.findViewById(R.id.trends_cluster_list);
        View cluster = row(list, 0);
        assertEquals("(A) Pisa", text(cluster, R.id.cluster_from));
        assertEquals("(B) Firenze", text(cluster, R.id.cluster_to));
        assertEquals("1 trip", text(cluster, R.id.cluster_trips));
        String day = new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(start.getTime());
        // There is only one trip, so the cluster's first and last day are the same formatted day.
        assertEquals(day + " - " + day, text(cluster, R.id.cluster_between));
        assertNotNull(((ImageView) cluster.findViewById(R.id.cluster_map)).getDrawable()); // the static map, or its placeholder
        cluster.performClick();

        // Clicking the cluster reuses the same list for its rides. Waiting for the date view makes
        // sure that the ride row, not the cluster row, is bound at position 0.
        idleUntil("the rides of the route", () -> list.getAdapter().getItemCount() == 1
                && list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.date_tv) != null);
        View ride = row(list, 0);
        assertEquals("Dario Rossi", text(ride, R.id.search_result_user_name));
        // The ride row's date uses a standalone month name (LLL) and 24-hour time.
        assertEquals(new SimpleDateFormat("EEE d LLL HH:mm", Locale.getDefault()).format(start.getTime()), text(ride, R.id.date_tv));
        ride.performClick();

        RideDetailsActivity details = next(passenger, RideDetailsActivity.class);
        viewWithText(details.getWindow().getDecorView(), "Join this ride").performClick();
        idleUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Checks that the confirmation asks about adding the passenger to the ride.
        viewWithText(confirm.getWindow().getDecorView(), details.getString(R.string.alert_message_add_to_ride));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("the join", details::isFinishing);
        // The finished details' result is handed to the main screen by hand, then the looper runs
        // its handling.
        shadowOf(passenger).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        shadowOf(getMainLooper()).idle();

        final RecyclerView accepted = rides(passenger, R.string.text_no_accepted_trips);
        idleUntil("the joined ride", () -> accepted.getAdapter().getItemCount() == 1);
        // The snackbar confirms the newly accepted ride once the result is handled.
        assertEquals(passenger.getString(R.string.message_new_trip_accepted), snackbarText(passenger));
    }

    static View row(final RecyclerView list, final int position) {
        // Polls until a view holder is bound at the position; until then
        // findViewHolderForAdapterPosition returns null.
        idleUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
