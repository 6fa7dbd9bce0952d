/*
 * Registers a user whose workplace is the CNR area, puts the phone at that spot with a simulated
 * GPS fix, opens the bike-station list from the navigation drawer and checks what two of its rows
 * show. The list is measured and laid out by hand so that every row gets bound. Rows are found by
 * station name rather than by position. The last-update text is compared with the current minute
 * taken both before and after the list loads, so a minute boundary passing during the test does
 * not fail it.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.cnr.iit.smartmobility.ui.activity.CiclopiListActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class BikeStationsTest extends AppTestCase {

    /** Opened from the drawer as soon as the phone knows where it is (while the dashboard still looks up its station). */
    @Test
    public void stationsShowBikesSlotsLastUpdateAndDistanceFromTheUser() {
        MainActivity main = register("paolo.gialli@example.com", "Paolo", "Gialli", "CNR");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.719492); // the CNR research area in Pisa
        here.setLongitude(10.423909);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(getMainLooper()).idle();
        // Taken before the list opens: if the clock moves into a new minute in the meantime, the
        // row may show either this value or the later one.
        String before = lastUpdate();

        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(R.id.menu_ciclopi, 0);
        CiclopiListActivity list = next(main, CiclopiListActivity.class);
        final RecyclerView stations = (RecyclerView) list.findViewById(R.id.ciclopi_recycler_view);
        idleUntil("the stations", () -> stations.getChildCount() > 0);
        // A RecyclerView binds only the rows that fit its bounds. Forcing 1080 by 10000 px binds
        // every station as a child, so getChildCount below counts stations, not just the rows that
        // fit on screen.
        stations.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY)); // room for every row
        stations.layout(0, 0, 1080, 10000);
        assertEquals(8, stations.getChildCount());

        View cnr = row(stations, "Area della Ricerca CNR"), station = row(stations, "Stazione Centrale");
        assertEquals(Arrays.asList("5", "7", "65 m"), texts(cnr));
        assertEquals(Arrays.asList("7", "5", "2 Km"), texts(station));
        String shown = ((TextView) station.findViewById(R.id.ciclopi_last_update)).getText().toString();
        assertTrue(shown, shown.equals(before) || shown.equals(lastUpdate()));
    }

    /** What the list shows for a station updated now: the time in the phone's time zone. */
    private static String lastUpdate() {
        // Locale.US fixes the digits, and the formatter uses the default time zone.
        return "Last update " + new SimpleDateFormat("HH:mm", Locale.US).format(System.currentTimeMillis());
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // contentEquals compares the name with the CharSequence that getText returns, without
            // turning it into a String first.
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.ciclopi_zone_name)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no station " + name);
    }

    /** Free bikes, empty slots and distance. */
    private static java.util.List<String> texts(View row) {
        return Arrays.asList(((TextView) row.findViewById(R.id.ciclopi_free_bikes)).getText().toString(),
                ((TextView) row.findViewById(R.id.ciclopi_empty_slots)).getText().toString(),
                ((TextView) row.findViewById(R.id.ciclopi_distance)).getText().toString());
    }
}
