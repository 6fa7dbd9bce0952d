package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import backend.Backend;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.GeoDataApi;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.data.db.SmartMobilityDbHelper;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Address;
import it.cnr.iit.smartmobility.toolbox.CiclopiManager;
import it.cnr.iit.smartmobility.toolbox.SmartParkingManager;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.PrivacyActivity;
import it.cnr.iit.smartmobility.ui.activity.RegisterSlidePagerActivity;
import it.cnr.iit.smartmobility.ui.activity.SocialLogin;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.builder.ReportExecutor;
import org.acra.sender.SenderService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Base of the job tests: a fresh backend stand-in per test, and the app's own screens driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppTestCase.PlacesGeocoder.class)
public abstract class AppTestCase {

    protected static final String PASSWORD = "secret-pass-1";

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(Integer.getInteger("http.proxyPort", 18090));
        newProcess();
    }

    /** As after a restart of the app: drops what a new process would not have, the app's static caches. */
    protected static void newProcess() {
        AccessToken.invalidate();
        User.invalidate();
        Networking old = (Networking) setStatic(Networking.class, "instance", null);
        if (old != null) old.stopQueue();
        setStatic(CiclopiManager.class, "instance", null);
        setStatic(SmartParkingManager.class, "instance", null);
        if (ACRA.isInitialised()) { // ACRA keeps the Application that first started it: the app starts it anew
            Object executor = getField(ErrorReporter.class, ACRA.getErrorReporter(), "reportExecutor");
            Thread.setDefaultUncaughtExceptionHandler(
                    (Thread.UncaughtExceptionHandler) getField(ReportExecutor.class, executor, "defaultExceptionHandler"));
            setStatic(ACRA.class, "mApplication", null);
            ACRA.init(RuntimeEnvironment.getApplication());
        }
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    private static Object setStatic(Class<?> type, String name, Object value) {
        Object old = getField(type, null, name);
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return old;
    }

    private static Object getField(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper (the clock moves on 20 ms a round) until done, for up to 20 s. */
    protected static void idleUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        shadowOf(getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the activity that from starts, and builds it with its Intent. */
    protected static <T extends Activity> T next(final Activity from, Class<T> expected) {
        idleUntil(from.getClass().getSimpleName() + " to start " + expected.getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Stand-in for the phone's geocoding service (android.location.Geocoder has none under Robolectric, and its
     * blocking calls time out): it knows the places of the Places stand-in (GeoDataApi.PLACES). A name gives the place
     * of that description, else those whose description has a word starting with each word of the name; a point
     * gives the nearest place within 300 m.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocationName(String name, int max) {
            List<android.location.Address> found = new ArrayList<>();
            for (Object place : (Object[]) getField(GeoDataApi.class, null, "PLACES")) {
                String description = ((AutocompletePrediction) place).getDescription();
                if (description.equalsIgnoreCase(name.trim())) found.add(0, address(place));
                else if (matches(description, name)) found.add(address(place));
            }
            return found.subList(0, Math.min(max, found.size()));
        }

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int max) {
            List<android.location.Address> found = new ArrayList<>();
            float[] best = {300}, metres = new float[1];
            for (Object place : (Object[]) getField(GeoDataApi.class, null, "PLACES")) {
                LatLng at = ((Place) place).getLatLng();
                Location.distanceBetween(latitude, longitude, at.latitude, at.longitude, metres);
                if (metres[0] <= best[0]) {
                    best[0] = metres[0];
                    found.clear();
                    found.add(address(place));
                }
            }
            return found;
        }

        private static android.location.Address address(Object place) {
            android.location.Address a = new android.location.Address(Locale.getDefault());
            a.setFeatureName(((AutocompletePrediction) place).getDescription());
            a.setLatitude(((Place) place).getLatLng().latitude);
            a.setLongitude(((Place) place).getLatLng().longitude);
            return a;
        }
    }

    /** Whether each word of query starts a word of description (case-insensitive), as the Places stand-in matches. */
    protected static boolean matches(String description, String query) {
        List<String> words = Arrays.asList(description.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        for (String asked : query.toLowerCase(Locale.ROOT).trim().split("[^\\p{L}\\p{N}]+")) {
            boolean found = false;
            for (String word : words) found |= word.startsWith(asked);
            if (!found) return false;
        }
        return true;
    }

    /** Waits until the terms screen shows its text. */
    protected static void waitForTerms(Activity privacy) {
        final WebView text = (WebView) privacy.findViewById(R.id.privacy_webview);
        idleUntil("the terms to load", () -> shadowOf(text).getLastLoadData() != null);
    }

    /**
     * Registers by e-mail on a phone of its own (see otherPhone) through the login, terms and the three slides, and
     * returns the main screen. workplace: a Places query ("CNR" gives the CNR research area), its first suggestion is
     * picked; the home is "Corso Italia, Pisa".
     */
    protected MainActivity register(String email, String firstName, String lastName, String workplace) {
        return next(fillRegistration(email, firstName, lastName, workplace), MainActivity.class);
    }

    /** register up to the tap on "send"; returns the registration screen. */
    protected RegisterSlidePagerActivity fillRegistration(String email, String firstName, String lastName, String workplace) {
        RegisterSlidePagerActivity pager = openRegistration();
        fillAccount(pager, email, PASSWORD, PASSWORD);
        nextSlide(pager, 1);
        fillInfo(pager, firstName, lastName, "Corso Italia", workplace);
        nextSlide(pager, 2);
        fillPreferences(pager);
        pager.findViewById(R.id.next_button).performClick();
        return pager;
    }

    /** On a phone of its own: "Register" on the login screen, the terms accepted; returns the first slide. */
    protected static RegisterSlidePagerActivity openRegistration() {
        otherPhone();
        SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        viewWithText(login.getWindow().getDecorView(), "Register").performClick();
        return acceptTerms(next(login, PrivacyActivity.class));
    }

    /** Waits for the terms, ticks the box and accepts; returns the registration screen. */
    protected static RegisterSlidePagerActivity acceptTerms(PrivacyActivity privacy) {
        waitForTerms(privacy);
        ((CheckBox) privacy.findViewById(R.id.privacy_checkbox)).setChecked(true);
        privacy.findViewById(R.id.privacy_accept).performClick();
        return next(privacy, RegisterSlidePagerActivity.class);
    }

    /** As on another phone (or after a fresh install): no preferences, database, push token or static caches of the app. */
    protected static void otherPhone() {
        Application app = RuntimeEnvironment.getApplication();
        Tools.writePreferences(app).clear().commit();
        app.getSharedPreferences("gms_iid", Context.MODE_PRIVATE).edit().clear().commit();
        SmartMobilityDbHelper.delete(app);
        newProcess();
    }

    /** Fills the account slide of the registration. */
    protected static void fillAccount(Activity pager, String email, String password, String confirmation) {
        ((EditText) pager.findViewById(R.id.register_email)).setText(email);
        ((EditText) pager.findViewById(R.id.register_pwd)).setText(password);
        ((EditText) pager.findViewById(R.id.confirm_pwd)).setText(confirmation);
    }

    /** Fills the info slide: names, a birth date through the date picker, home and workplace picked from Places suggestions. */
    protected static void fillInfo(Activity pager, String firstName, String lastName, String home, String workplace) {
        ((EditText) pager.findViewById(R.id.user_profile_first_name)).setText(firstName);
        ((EditText) pager.findViewById(R.id.user_profile_last_name)).setText(lastName);
        pager.findViewById(R.id.user_profile_birth_date).performClick();
        idleUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1985, 4, 12);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        pick((AutoCompleteTextView) pager.findViewById(R.id.user_profile_address), home);
        pick((AutoCompleteTextView) pager.findViewById(R.id.user_profile_institute), workplace);
    }

    /** Types query into a Places field and picks its first suggestion; returns the description picked. */
    protected static String pick(final AutoCompleteTextView field, final String query) {
        idleUntil("Places to connect", () -> field.isEnabled() && field.getAdapter() != null);
        field.requestFocus();
        field.setText(query);
        final ListAdapter suggestions = field.getAdapter();
        idleUntil("suggestions for " + query, () -> {
            for (int i = 0; i < suggestions.getCount(); i++) {
                if (!matches(((Address) suggestions.getItem(i)).description, query)) return false; // those of the query before
            }
            return suggestions.getCount() > 0;
        });
        String description = ((Address) suggestions.getItem(0)).description;
        field.showDropDown();
        final ListView list = (ListView) ((ListPopupWindow) getField(AutoCompleteTextView.class, field, "mPopup")).getListView();
        idleUntil("the suggestions to show", () -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0)); // a tap on the first row
        shadowOf(getMainLooper()).idle();
        return description;
    }

    /** Rates the four preferences on the last slide (3 of 5 each). */
    protected static void fillPreferences(Activity pager) {
        for (int id : new int[]{R.id.user_preferences_smoker, R.id.user_preferences_colleagues,
                R.id.user_preferences_neighbors, R.id.user_preferences_music}) {
            ((RatingBar) pager.findViewById(id)).setRating(3);
        }
    }

    /** Taps "next" and checks the pager moved to the slide. */
    protected static void nextSlide(RegisterSlidePagerActivity pager, int slide) {
        pager.findViewById(R.id.next_button).performClick();
        shadowOf(getMainLooper()).idle();
        String error = snackbarText(pager);
        assertEquals("slide " + (slide - 1) + " refused: " + error, slide,
                ((android.support.v4.view.ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
    }

    /** Logs in by e-mail (with PASSWORD) on a phone of its own (see otherPhone) and returns the main screen. */
    protected MainActivity login(String email) {
        otherPhone();
        SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        return next(login, MainActivity.class);
    }

    /**
     * Sends a request to an app host as the app does (the proxy setting leads it to the backend stand-in), with a JSON
     * body if any; checks the answer is 2xx and returns its body.
     */
    protected static String http(String method, String url, String json) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            c.setRequestMethod(method);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.getOutputStream().write(json.getBytes("UTF-8"));
            }
            assertEquals(method + " " + url, 2, c.getResponseCode() / 100);
            java.util.Scanner body = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            return body.hasNext() ? body.next() : "";
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the report sender that ACRA starts in the background (the phone's part); returns the one report the store got. */
    protected String silentReport(Activity a) {
        idleUntil("the report sender", () -> shadowOf(a.getApplication()).peekNextStartedService() != null);
        Robolectric.buildIntentService(SenderService.class, shadowOf(a.getApplication()).getNextStartedService())
                .create().handleIntent();
        assertEquals(1, backend.crashReports().size());
        return backend.crashReports().get(0);
    }

    /** The text of the snackbar shown on a, or null. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static long tomorrow(int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    protected static String snackbarText(Activity a) {
        View text = find(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_text, null);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    /** The view under root whose text is text. */
    protected static View viewWithText(View root, String text) {
        View found = find(root, 0, text);
        assertNotNull("no view shows \"" + text + "\"", found);
        return found;
    }

    private static View find(View v, int id, String text) {
        if (v.isShown() && (id != 0 ? v.getId() == id : v instanceof TextView && text.contentEquals(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
