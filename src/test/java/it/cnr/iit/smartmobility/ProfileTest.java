/*
 * Robolectric tests cover the profile screens against the test backend from AppTestCase: viewing
 * one's own and another user's profile with their feedback, editing preference ratings that are
 * saved only after confirming on back, and editing profile fields and the photo. Each test
 * registers a user, seeds rides and ratings through the backend API helpers from DashboardTest and
 * SearchTest, opens screens by clicking and taking the next started activity, and uses idleUntil
 * to wait out asynchronous loads. Saved state is checked by reading the user back from the API by
 * email. The helpers feedbackShown, age and shown are used by all three tests.
 */
package it.cnr.iit.smartmobility;

import static android.os.Looper.getMainLooper;
import static it.cnr.iit.smartmobility.DashboardTest.api;
import static it.cnr.iit.smartmobility.DashboardTest.apiUser;
import static it.cnr.iit.smartmobility.DashboardTest.join;
import static it.cnr.iit.smartmobility.SearchTest.offer;
import static it.cnr.iit.smartmobility.DashboardTest.person;
import static it.cnr.iit.smartmobility.DashboardTest.rate;
import static it.cnr.iit.smartmobility.DashboardTest.ride;
import static it.cnr.iit.smartmobility.DashboardTest.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;

import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.ui.activity.AllFeedbackActivity;
import it.cnr.iit.smartmobility.ui.activity.EditProfileActivity;
import it.cnr.iit.smartmobility.ui.activity.MainActivity;
import it.cnr.iit.smartmobility.ui.activity.RideDetailsAcceptedActivity;
import it.cnr.iit.smartmobility.ui.activity.UserProfileActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.Period;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTestCase {

    @Test
    public void ownAndOtherProfilesShowDetailsAndFeedback() {
        MainActivity main = register("elena.rossi@example.com", "Elena", "Rossi", "CNR");
        String elena = AccessToken.currentToken(main).getToken();
        User elenaUser = User.getCurrentUser(main);
        User bruno = person("bruno.rossi@example.com", "Bruno", "Rossi");
        // Bruno's token lets the test offer, join and rate on his behalf without his own app
        // session.
        String brunoToken = apiUser(bruno);
        // Elena drives Bruno six times and rides with him once; both rate; she rides with him again tomorrow
        long soon = System.currentTimeMillis() + HOUR;
        // The same trip is offered six times, giving six separate rides so Bruno can leave six
        // ratings.
        Trip r = ride(soon, 1112, "Via Moruzzi", "Corso Italia", 0.01);
        Trip[] driven = offer(elena, r, r, r, r, r, r);
        // Bruno's first ride ends within the passed time and can be rated; the one tomorrow at
        // nine later becomes the next ride on Elena's dashboard.
        Trip[] his = offer(brunoToken, ride(soon, 1112, "Pisa Centrale", "Borgo Stretto", 0.01),
                ride(tomorrow(9), 20000, "Pisa Centrale", "Via Moruzzi", 0.1));
        for (Trip t : driven) join(brunoToken, t);
        join(elena, his[0]);
        join(elena, his[1]);
        // Moving the backend clock two hours ahead puts the rides that start in one hour in the
        // past, which the rating calls below rely on.
        backend.passTime(2 * HOUR); // the short rides are over
        // Their mean is 26 / 6 ≈ 4.33, which the profile shows as "4.3/5".
        int[] scores = {5, 4, 5, 3, 4, 5};
        for (int i = 0; i < 6; i++) rate(brunoToken, bruno, driven[i], scores[i], "Ride " + (i + 1));
        // This is Bruno's only rating, so his profile shows "5.0/5".
        rate(elena, elenaUser, his[0], 5, "Punctual");

        main = login("elena.rossi@example.com"); // the reputation comes with the login
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getHeaderView(0).performClick();
        UserProfileActivity own = next(main, UserProfileActivity.class);
        assertEquals("Elena Rossi", ((CollapsingToolbarLayout) own.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("elena.rossi@example.com", shown(own, R.id.emailTV));
        assertEquals("CNR Area della Ricerca di Pisa, Via Giuseppe Moruzzi 1, Pisa, Italy", shown(own, R.id.instituteTV));
        assertEquals(View.GONE, own.findViewById(R.id.user_profile_phone_wrapper).getVisibility()); // none given
        assertEquals("12 May 1985 (" + age(1985, 5, 12) + " years)", shown(own, R.id.dobTV));
        assertEquals("Corso Italia, Pisa, Italy", shown(own, R.id.homeaddressTV));
        assertEquals(3, ((RatingBar) own.findViewById(R.id.user_preferences_music)).getRating(), 0);
        assertEquals("4.3/5", shown(own, R.id.user_profile_feedback_score));
        final ViewGroup rows = (ViewGroup) own.findViewById(R.id.user_profile_feedback);
        idleUntil("the feedback", () -> rows.getChildAt(0).getVisibility() == View.VISIBLE);
        // The profile shows the newest five of the six comments, newest first, from "Ride 6" down
        // to "Ride 2"; the full list has all six.
        for (int i = 0; i < 5; i++) assertEquals("Ride " + (6 - i), text(rows.getChildAt(i), R.id.feedback_text));
        assertEquals(5, rows.getChildCount());
        own.findViewById(R.id.user_profile_feedback_all).performClick();
        assertEquals(6, feedbackShown(next(own, AllFeedbackActivity.class)).getAdapter().getItemCount());

        // another user: the driver of the next ride, from the accepted ride's driver row
        final MainActivity home = main;
        // The waits until the dashboard card shows Bruno's ride of tomorrow, the only upcoming one
        // once the short rides are over.
        idleUntil("the next ride", () -> "Pisa Centrale".equals(text(home.findViewById(R.id.dashboard_card_trip), R.id.upcoming_ride_starting_point)));
        main.findViewById(R.id.dashboard_card_trip).performClick();
        final RideDetailsAcceptedActivity details = next(main, RideDetailsAcceptedActivity.class);
        idleUntil("the ride", () -> "Bruno Rossi".equals(shown(details, R.id.ride_details_accepted_driver_name)));
        // Tapping the driver row opens the driver's profile rather than Elena's own.
        details.findViewById(R.id.ride_details_accepted_driver_wrapper).performClick();
        UserProfileActivity other = next(details, UserProfileActivity.class);
        assertEquals("Bruno Rossi", ((CollapsingToolbarLayout) other.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("bruno.rossi@example.com", shown(other, R.id.emailTV));
        assertEquals("Pisa Centrale, Piazza della Stazione, Pisa, Italy", shown(other, R.id.instituteTV));
        assertEquals("03 March 1980 (" + age(1980, 3, 3) + " years)", shown(other, R.id.dobTV));
        assertEquals("Piazza dei Miracoli, Pisa, Italy", shown(other, R.id.homeaddressTV));
        // On another user's profile there is no edit button, and the preference ratings are
        // read-only indicators.
        assertEquals(View.GONE, other.findViewById(R.id.edit_profile_fab).getVisibility());
        assertTrue(((RatingBar) other.findViewById(R.id.user_preferences_smoker)).isIndicator());
        assertEquals("5.0/5", shown(other, R.id.user_profile_feedback_score));
        other.findViewById(R.id.user_profile_feedback_all).performClick();
        RecyclerView list = feedbackShown(next(other, AllFeedbackActivity.class));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Elena Rossi", text(list.getChildAt(0), R.id.feedback_user));
    }

    @Test
    public void preferencesEditedOnTheProfileAreSavedAfterAsking() {
        MainActivity main = register("fabio.verdi@example.com", "Fabio", "Verdi", "Pisa Centrale");
        View header = ((NavigationView) main.findViewById(R.id.navigation_drawer)).getHeaderView(0);
        // The header is kept so it can reopen the profile after the first visit finishes.
        header.performClick();
        UserProfileActivity own = next(main, UserProfileActivity.class);
        ((RatingBar) own.findViewById(R.id.user_preferences_neighbors)).setRating(1);
        // Going back with a changed rating brings up the save question; the negative button drops
        // the change.
        own.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the button's handler, which finishes the profile.
        shadowOf(getMainLooper()).idle();
        assertTrue(own.isFinishing());
        header.performClick(); // "No" dropped the change
        own = next(main, UserProfileActivity.class);
        // The reopened profile shows the value from before the change, so nothing was saved.
        assertEquals(3, ((RatingBar) own.findViewById(R.id.user_preferences_neighbors)).getRating(), 0);

        ((RatingBar) own.findViewById(R.id.user_preferences_smoker)).setRating(5);
        ((RatingBar) own.findViewById(R.id.user_preferences_music)).setRating(1);
        own.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Save your preference changes?", text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(own.isFinishing());
        // Polls the backend until the two edited ratings are stored while neighbors keeps its
        // unchanged 3.
        idleUntil("the preferences saved", () -> {
            User saved = User.getGson().fromJson(api("GET", "user/email/fabio.verdi@example.com", null, null), User.class);
            return saved.smoke == 5 && saved.music == 1 && saved.neighbors == 3;
        });
    }

    @Test
    public void editProfileSavesFieldsAndPhotoAndRefusesAMissingName() throws Exception {
        MainActivity main = register("gina.neri@example.com", "Gina", "Neri", "Pisa Centrale");
        ((NavigationView) main.findViewById(R.id.navigation_drawer)).getHeaderView(0).performClick();
        // The profile is built through a controller so it can be paused, stopped and later
        // restarted to show the saved edits.
        ActivityController<UserProfileActivity> profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        profile.get().findViewById(R.id.edit_profile_fab).performClick();
        // Pausing and stopping mirror what Android does to the profile when the edit screen covers
        // it.
        profile.pause().stop();
        EditProfileActivity edit = next(profile.get(), EditProfileActivity.class);
        EditText firstName = (EditText) edit.findViewById(R.id.user_profile_first_name);
        // With the first name empty, saving must show the refusal snackbar and leave the edit
        // screen open.
        firstName.setText("");
        edit.findViewById(R.id.register_fab).performClick();
        idleUntil("the refusal", () -> "Fill in the required fields.".equals(snackbarText(edit)));
        assertFalse(edit.isFinishing());

        firstName.setText("Giovanna");
        ((EditText) edit.findViewById(R.id.user_profile_last_name)).setText("Neri Bianchi");
        ((Spinner) edit.findViewById(R.id.user_profile_gender)).setSelection(User.GENDER_FEMALE);
        edit.findViewById(R.id.user_profile_birth_date).performClick();
        idleUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 2 is March, matching "20 March 1990" below.
        picker.updateDate(1990, 2, 20);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ((EditText) edit.findViewById(R.id.user_profile_mobile)).setText("3331234567");
        // pick chooses the suggestion for the typed text; the saved address and the shown
        // workplace are the full suggested names.
        pick((AutoCompleteTextView) edit.findViewById(R.id.user_profile_address), "Borgo Stretto");
        pick((AutoCompleteTextView) edit.findViewById(R.id.user_profile_institute), "CNR");

        // a new photo: picked from the gallery, then cropped (the two screens' results as Android hands them back)
        File photo = new File(edit.getCacheDir(), "photo.png");
        // A 40×40 PNG in the cache directory stands in for the picture the gallery returns.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
        edit.findViewById(R.id.register_user_image).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The answer to the gallery intent carries the file URI; the app then starts a crop
        // activity whose EXTRA_OUTPUT URI is where it expects the cropped image.
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is copied to the crop output path, as a cropper would write it, before the
        // crop result is delivered.
        Files.copy(photo.toPath(), new File(cropped.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        edit.findViewById(R.id.register_fab).performClick();
        idleUntil("the profile saved", edit::isFinishing);
        User saved = User.getGson().fromJson(api("GET", "user/email/gina.neri@example.com", null, null), User.class);
        assertEquals("Giovanna Neri Bianchi 1 3331234567 Borgo Stretto, Pisa, Italy",
                saved.fullName() + " " + saved.gender + " " + saved.phone + " " + saved.address);
        assertEquals(500, ImageIO.read(new URL(saved.imageUrl)).getWidth()); // scaled to 250 dp

        // Restarting the stopped controller reloads the profile, which must now show every saved
        // field.
        UserProfileActivity own = profile.restart().start().resume().get();
        assertEquals("Giovanna Neri Bianchi", ((CollapsingToolbarLayout) own.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("3331234567", shown(own, R.id.phoneTV));
        // With a phone number set, the phone row is visible, unlike the registered profile without
        // one.
        assertEquals(View.VISIBLE, own.findViewById(R.id.user_profile_phone_wrapper).getVisibility());
        assertEquals("20 March 1990 (" + age(1990, 3, 20) + " years)", shown(own, R.id.dobTV));
        assertEquals("Borgo Stretto, Pisa, Italy", shown(own, R.id.homeaddressTV));
        assertEquals("CNR Area della Ricerca di Pisa, Via Giuseppe Moruzzi 1, Pisa, Italy", shown(own, R.id.instituteTV));
        final ImageView backdrop = (ImageView) own.findViewById(R.id.backdrop);
        // Waits until the backdrop holds a bitmap 500 px wide, that is, the uploaded photo rather
        // than a placeholder.
        idleUntil("the new photo", () -> backdrop.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) backdrop.getDrawable()).getBitmap().getWidth() == 500);

        // a second edit, of the phone alone, keeps the new workplace
        own.findViewById(R.id.edit_profile_fab).performClick();
        final EditProfileActivity again = next(own, EditProfileActivity.class);
        ((EditText) again.findViewById(R.id.user_profile_mobile)).setText("3337654321");
        again.findViewById(R.id.register_fab).performClick();
        idleUntil("the profile saved again", again::isFinishing);
        saved = User.getGson().fromJson(api("GET", "user/email/gina.neri@example.com", null, null), User.class);
        // The second save sends only the new phone, yet the workplace stays the one chosen in the
        // first edit.
        assertEquals("3337654321 CNR Area della Ricerca di Pisa, Via Giuseppe Moruzzi 1, Pisa, Italy", saved.phone + " " + saved.workplace);
    }

    /**
     * Waits until the adapter has items, then idles once more so the RecyclerView lays out its
     * rows before callers read them with getChildAt.
     */
    private static RecyclerView feedbackShown(AllFeedbackActivity all) {
        final RecyclerView list = (RecyclerView) all.findViewById(R.id.all_feedback);
        idleUntil("the feedback list", () -> list.getAdapter().getItemCount() > 0);
        shadowOf(getMainLooper()).idle();
        return list;
    }

    /**
     * Counts completed years from the birth date to today with Period; for example, the day before
     * a 40th birthday gives 39, so the expected text matches the screen on any run date.
     */
    private static int age(int year, int month, int day) {
        return Period.between(LocalDate.of(year, month, day), LocalDate.now()).getYears();
    }

    /**
     * Looks up the view's text in the whole window, so ids inside the collapsing layout are also
     * found.
     */
    private static String shown(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }
}
