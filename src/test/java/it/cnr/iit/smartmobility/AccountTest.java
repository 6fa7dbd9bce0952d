/*
 * Robolectric tests of the account flows, driven through the real screens: registration by e-mail
 * with its checks and a photo upload, login by e-mail or with Facebook, the session restored after
 * a restart, the read-only terms screen and logout. Inherited helpers such as register, next and
 * idleUntil move between screens and wait. The local helpers type credentials, check refusals,
 * open drawer items and read HTTP status codes. Facebook accounts are written to a properties file
 * named by a system property, which the @After method clears after each test.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.PrivacyActivity;
import it.cnr.iit.smartmobility.ui.activity.RegisterSlidePagerActivity;
import it.cnr.iit.smartmobility.ui.activity.SocialLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestCase {

    @Test
    public void registerByEmail() {
        // Leaving a first registration with back must lead to the login screen; a new registration
        // then completes.
        RegisterSlidePagerActivity left = openRegistration();
        left.onBackPressed(); // a registration left, then a new one
        next(left, SocialLogin.class);
        MainActivity main = register("Anna.Bianchi@Example.com", "Anna", "Bianchi", "CNR");
        User user = User.getCurrentUser(main);
        // The e-mail given in mixed case is stored lower-cased.
        assertEquals("anna.bianchi@example.com", user.email);
        // Workplace and address hold the full place names picked from autocomplete, not the typed
        // fragments.
        assertEquals("CNR Area della Ricerca di Pisa, Via Giuseppe Moruzzi 1, Pisa, Italy", user.workplace);
        assertEquals("Corso Italia, Pisa, Italy", user.address);
        // The home address is also stored with coordinates.
        assertNotNull(Tools.getUserHomeAddress(main).latLng);
        assertEquals("Anna Bianchi", ((TextView) main.findViewById(R.id.header_user_name)).getText().toString());
    }

    @Test
    public void registrationUploadsThePickedPhoto() throws Exception {
        // Built through a controller with the registration's own intent, so the activity can be
        // recreated below.
        ActivityController<RegisterSlidePagerActivity> screen = Robolectric.buildActivity(RegisterSlidePagerActivity.class,
                openRegistration().getIntent()).setup();
        RegisterSlidePagerActivity pager = screen.get();
        fillAccount(pager, "anna.bianchi@example.com", PASSWORD, PASSWORD);
        nextSlide(pager, 1);
        // idle lets the recreated screen finish restoring its slides before the clicks that
        // follow.
        pager = screen.recreate().get(); // the phone turned: the slides and the account entered are kept
        shadowOf(getMainLooper()).idle();
        // Tapping the image starts a picker; answering it with a content URI makes the screen
        // start a crop.
        pager.findViewById(R.id.register_user_image).performClick();
        Intent pick = shadowOf(pager).getNextStartedActivity();
        shadowOf(pager).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        Intent crop = shadowOf(pager).getNextStartedActivity();
        // The crop writes to the file named in EXTRA_OUTPUT, so the test puts a small PNG there
        // before returning the crop result.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(pager).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
        pager.onConnectionSuspended(1); // Play services drops the Places connection and connects again
        pager.onConnected(null);
        fillInfo(pager, "Anna", "Bianchi", "Corso Italia", "Moruzzi");
        nextSlide(pager, 2);
        fillPreferences(pager);
        pager.findViewById(R.id.next_button).performClick();
        final MainActivity main = next(pager, MainActivity.class);
        // The upload finishes after the main screen opens, so the test waits for an image URL and
        // then checks that it answers 200.
        idleUntil("the photo to be uploaded", () -> !TextUtils.isEmpty(User.getCurrentUser(main).imageUrl));
        assertEquals(200, status(User.getCurrentUser(main).imageUrl));
    }

    @Test
    public void accountSlideRefusesBadEntries() {
        RegisterSlidePagerActivity pager = openRegistration();
        // Each bad entry must show its own snackbar and keep the pager on slide 0; only the final
        // valid set moves on.
        fillAccount(pager, "anna.bianchi-example.com", PASSWORD, PASSWORD);
        refused(pager, "Enter a valid e-mail address.");
        // A seven-character password is refused.
        fillAccount(pager, "anna.bianchi@example.com", "short7!", "short7!");
        refused(pager, "Enter a valid password.");
        fillAccount(pager, "anna.bianchi@example.com", PASSWORD, PASSWORD + "x");
        refused(pager, "The passwords don't match.");
        fillAccount(pager, "anna.bianchi@example.com", PASSWORD, PASSWORD);
        nextSlide(pager, 1);
    }

    @Test
    public void loginByEmail() {
        register("anna.bianchi@example.com", "Anna", "Bianchi", "Moruzzi");
        otherPhone();
        final SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        type(login, "nobody@example.com", PASSWORD);
        // An unknown e-mail must show this message and store no session.
        idleUntil("user not found", () -> "User not found.".equals(snackbarText(login)));

        type(login, "anna.bianchi@example.com", PASSWORD);
        MainActivity main = next(login, MainActivity.class);
        assertTrue(login.isFinishing()); // back leaves the app rather than returning to the login
        assertEquals("Bianchi", User.getCurrentUser(main).lastname);
        // A successful login stores an access token.
        assertNotNull(AccessToken.currentToken(main));
    }

    @Test
    public void loginRefusesAWrongPassword() {
        register("anna.bianchi@example.com", "Anna", "Bianchi", "Moruzzi");
        otherPhone();
        final SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        type(login, "anna.bianchi@example.com", PASSWORD + "x");
        idleUntil("wrong credentials", () -> "Wrong e-mail or password.".equals(snackbarText(login)));
        // A refused login stores no token.
        assertNull(AccessToken.currentToken(login));
    }

    /** A new phone gets its push token from the network at the first login: without it the login fails and says so. */
    @Test
    public void loginWithoutAPushTokenFailsVisiblyAndCanBeRetried() {
        otherPhone();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so it can be restored for the retry below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // registered with Facebook, then the social login
        SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        viewWithText(login.getWindow().getDecorView(), "Log in with Facebook").performClick();
        final RegisterSlidePagerActivity pager = acceptTerms(next(login, PrivacyActivity.class));
        pick((AutoCompleteTextView) pager.findViewById(R.id.user_profile_address), "Corso Italia");
        nextSlide(pager, 2);
        fillPreferences(pager);
        pager.findViewById(R.id.next_button).performClick();
        // The social registration stays on the pager and reports the failure there.
        idleUntil("the social login to fail", () -> "Login failed.".equals(snackbarText(pager)));

        // the known account logs in with Facebook: fails too, then works once the phone is online
        final SocialLogin again = Robolectric.buildActivity(SocialLogin.class).setup().get();
        viewWithText(again.getWindow().getDecorView(), "Log in with Facebook").performClick();
        idleUntil("the login to fail", () -> "Login failed.".equals(snackbarText(again)));
        assertNull(AccessToken.currentToken(again));
        // With the network back, the same button logs in.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        viewWithText(again.getWindow().getDecorView(), "Log in with Facebook").performClick();
        // No facebook.account property is set in this test, so the login uses the default account.
        assertEquals("Mario", User.getCurrentUser(next(again, MainActivity.class)).firstname);
    }

    @Test
    public void loginWithFacebook() throws Exception {
        // Given as key, value pairs; written to a properties file that the Facebook login reads
        // for the rest of the test.
        facebookAccount("id", "10150000000000042", "email", "carla.neri@example.com", "first_name", "Carla",
                "last_name", "Neri", "gender", "female", "birthday", "07/21/1988", "employer", "CNR", "location", "Pisa");
        // a new account: registration, prefilled
        otherPhone();
        SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        viewWithText(login.getWindow().getDecorView(), "Log in with Facebook").performClick();
        RegisterSlidePagerActivity pager = acceptTerms(next(login, PrivacyActivity.class));
        ViewPager slides = (ViewPager) pager.findViewById(R.id.pager);
        // The Facebook data fills the account slide, so the pager opens on slide 1.
        assertEquals(1, slides.getCurrentItem());
        pager.onBackPressed(); // the first slide of a Facebook user: back to the login
        next(pager, SocialLogin.class);
        assertEquals("Carla", ((EditText) pager.findViewById(R.id.user_profile_first_name)).getText().toString());
        // Employer and location are joined with a comma into the institute field.
        assertEquals("CNR,Pisa", ((EditText) pager.findViewById(R.id.user_profile_institute)).getText().toString());
        pick((AutoCompleteTextView) pager.findViewById(R.id.user_profile_address), "Corso Italia");
        nextSlide(pager, 2);
        pager.onBackPressed(); // back from the last slide, and on again
        assertEquals(1, slides.getCurrentItem());
        nextSlide(pager, 2);
        fillPreferences(pager);
        pager.findViewById(R.id.next_button).performClick();
        MainActivity main = next(pager, MainActivity.class);
        assertTrue(pager.isFinishing());
        User user = User.getCurrentUser(main);
        assertEquals("carla.neri@example.com", user.email);
        // The gender "female" is stored as 1.
        assertEquals(Integer.valueOf(1), user.gender);

        // a known account: straight to the main screen, by the Facebook login
        otherPhone();
        login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        viewWithText(login.getWindow().getDecorView(), "Log in with Facebook").performClick();
        main = next(login, MainActivity.class);
        assertEquals("Neri", User.getCurrentUser(main).lastname);
    }

    @Test
    public void facebookLoginCancelledIncompleteOrWithoutWork() throws Exception {
        otherPhone();
        final SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        View facebook = viewWithText(login.getWindow().getDecorView(), "Log in with Facebook");
        View loading = login.findViewById(R.id.login_loading);
        // A cancelled dialog must hide the loading view again.
        facebookAccount("cancel", "true"); // the Facebook dialog closed
        facebook.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, loading.getVisibility());

        facebookAccount("id", "10150000000000043", "email", "dino.verdi@example.com", "first_name", "Dino",
                "last_name", "Verdi", "gender", "male"); // no birthday given
        facebook.performClick();
        // Without a birthday the data is refused with a snackbar, and the loading view is hidden.
        idleUntil("the error", () -> "Could not read the Facebook data.".equals(snackbarText(login)));
        assertEquals(View.GONE, loading.getVisibility());

        facebookAccount("id", "10150000000000043", "email", "dino.verdi@example.com", "first_name", "Dino",
                "last_name", "Verdi", "gender", "male", "birthday", "11/30/1991"); // no work history
        facebook.performClick();
        RegisterSlidePagerActivity pager = acceptTerms(next(login, PrivacyActivity.class));
        assertEquals("Dino", ((EditText) pager.findViewById(R.id.user_profile_first_name)).getText().toString());
        // With neither employer nor location, the institute field stays empty.
        assertEquals("", ((EditText) pager.findViewById(R.id.user_profile_institute)).getText().toString());
    }

    @Test
    public void restartedAppRestoresTheSession() {
        register("anna.bianchi@example.com", "Anna", "Bianchi", "Moruzzi");
        newProcess();
        SocialLogin login = Robolectric.buildActivity(SocialLogin.class).setup().get();
        // After a restart the login screen must forward straight to the main screen with the
        // stored user.
        MainActivity main = next(login, MainActivity.class);
        assertTrue(login.isFinishing()); // no blank screen left behind
        assertEquals("Anna", User.getCurrentUser(main).firstname);
    }

    @Test
    public void termsOpenReadOnlyFromTheDrawer() {
        MainActivity main = register("anna.bianchi@example.com", "Anna", "Bianchi", "Moruzzi");
        drawer(main, R.id.menu_terms_and_privacy);
        PrivacyActivity privacy = next(main, PrivacyActivity.class);
        waitForTerms(privacy);
        // privacy_wrapper is GONE when the terms are opened from the drawer.
        assertEquals(View.GONE, privacy.findViewById(R.id.privacy_wrapper).getVisibility());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        MainActivity main = register("anna.bianchi@example.com", "Anna", "Bianchi", "Moruzzi");
        String token = AccessToken.currentToken(main).getToken();
        // The gms_iid preferences must be non-empty before logout, so their emptying afterwards
        // can be checked.
        final SharedPreferences iid = main.getSharedPreferences("gms_iid", Context.MODE_PRIVATE);
        assertFalse(iid.getAll().isEmpty());

        drawer(main, R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SocialLogin login = next(main, SocialLogin.class);
        assertNotNull(login.findViewById(R.id.login_button));
        assertTrue(main.isFinishing());
        assertNull(User.getCurrentUser(login));
        // Logout clears every app preference.
        assertTrue(Tools.readPreferences(login).getAll().isEmpty());
        idleUntil("the push token to be deleted", () -> iid.getAll().isEmpty());
        // The backend must refuse the old token with 401.
        assertEquals(401, status("http://ws.transitdemo.example:8090/smartmobilityws/user/dashboard?token=" + token));
    }

    /** The account the Facebook stand-in signs in with, as key, value, ... (until the test ends). */
    private static void facebookAccount(String... entries) throws IOException {
        Properties account = new Properties();
        // Reads the entries in pairs, so ("cancel", "true") sets one key; an odd count indexes
        // past the end and throws.
        for (int i = 0; i < entries.length; i += 2) account.setProperty(entries[i], entries[i + 1]);
        File file = File.createTempFile("facebook", ".properties");
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            account.store(out, null);
        }
        System.setProperty("facebook.account", file.getPath());
    }

    @After
    public void defaultFacebookAccount() {
        // Cleared after each test, so the next one starts with the default account.
        System.clearProperty("facebook.account");
    }

    private static void type(SocialLogin login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Clicks next, waits for this exact snackbar text, then checks that the pager stayed on slide
     * 0.
     */
    private static void refused(final RegisterSlidePagerActivity pager, final String message) {
        pager.findViewById(R.id.next_button).performClick();
        idleUntil(message, () -> message.equals(snackbarText(pager)));
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
    }

    private static void drawer(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Returns only the status code; disconnect runs even if reading it throws.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
