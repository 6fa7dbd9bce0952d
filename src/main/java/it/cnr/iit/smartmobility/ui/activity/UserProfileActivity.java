/*
 * Shows a user's profile in one of two modes, chosen by whether the launching intent carries a
 * user. With a user it shows someone else's profile read-only; without one it shows the signed-in
 * user's own profile, whose preference ratings can be edited. onCreate only binds views, loads the
 * FAB animations and computes the scroll threshold. onResume refills every view from the user each
 * time the screen comes back, so changes made on other screens appear. In own-profile mode, rating
 * changes are written into the in-memory user; back, up, edit and show-more all pass through
 * askSaveConfirmation, which either discards them or uploads them with updateProfile.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Feedback;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.Then;
import it.cnr.iit.smartmobility.toolbox.Tools;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.FeedbackViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Years;

public class UserProfileActivity extends AppCompatActivity {

    /**
     * Key for the parcelled user. Its presence in this activity's intent selects the read-only
     * mode for another user. It is also reused as the key when handing the own user to
     * EditProfileActivity.
     */
    public static final String EXTRA_USER = "extra_user";
    private static final String TAG = "UserProfileActivity";
    /**
     * The user being shown. It is replaced on every resume, and again when unsaved edits are
     * discarded, so no other reference to it should be kept.
     */
    private User user;

    private CoordinatorLayout mCoordinatorLayout;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView userImageView;

    private View instituteWrapper, phoneWrapper, dobWrapper, homeWrapper;
    private TextView instituteTV, phoneTV, dobTV, homeAddressTV;

    private RatingBar neighborsRatingBar, colleaguesRatingBar, musicRatingBar, smokingRatingBar;
    private View colleaguesWrapper;

    private List<Feedback> feedbackList;
    /**
     * Five compact rows built once in onCreate. fetchFeedback fills them from the first entries of
     * the fetched list and hides the rest.
     */
    private FeedbackViewHolder[] feedbackViewHolders;
    private CardView feedbackCard;
    private View feedbackScoreWrapper;
    private TextView feedbackScore;
    private LinearLayout feedbackContainer;
    private View feedbackAll;
    private View feedbackEmpty;
    private ProgressBar feedbackProgress;

    private AppBarLayout mAppBarLayout;
    private AppBarLayout.OnOffsetChangedListener offsetListener;
    private FloatingActionButton mFAB;

    /**
     * True only when showing the signed-in user's own profile; it is set on every resume. It gates
     * the edit button and the save prompt.
     */
    private boolean canEdit;

    /**
     * Raised by any rating-bar listener; while it and canEdit are both true, leaving the screen
     * first asks whether to save.
     */
    private boolean preferencesEdited = false;

    private TextView emailTV;
    private ImageView userTypeIV;

    private Animation shrinkAnim;
    private Animation expandAnim;

    /**
     * Holds the state the FAB is heading to, set when an animation starts rather than when it
     * ends. This keeps the many offset callbacks fired during a scroll from restarting the same
     * animation.
     */
    private boolean fabVisible;
    /**
     * Negative pixel offset, twice the action bar height, past which the FAB shrinks. For example,
     * if that height resolved to 56 px, the threshold is -112: an offset of -120 hides the FAB and
     * -100 shows it again.
     */
    private float threshold;

    /**
     * Start the Activity to display a specific @{@link it.cnr.iit.smartmobility.data.User}.
     *
     * @param context where from tho start the activity
     * @param user the User object to display
     */
    public static void showUserProfile(Context context, User user) {
        // The user travels as a Parcelable extra and is read back in onResume with
        // getParcelableExtra; passing it is what makes the profile read-only.
        Intent intent = new Intent(context, UserProfileActivity.class);
        intent.putExtra(EXTRA_USER, user);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // From API 21 the window draws the system bar backgrounds itself, so a transparent status
        // bar lets the backdrop image show beneath it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // The FAB starts visible, which matches the first offset check: no animation runs until
        // the bar is scrolled past the threshold.
        this.fabVisible = true;

        setContentView(R.layout.activity_user_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow is routed through onOptionsItemSelected, so it triggers the same save
        // prompt as back.
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        mFAB = (FloatingActionButton) findViewById(R.id.edit_profile_fab);
        mAppBarLayout = (AppBarLayout)findViewById(R.id.appbar);

        userImageView = (ImageView) findViewById(R.id.backdrop);

        // User info
        emailTV = (TextView) findViewById(R.id.emailTV);
        userTypeIV = (ImageView) findViewById(R.id.profile_icon_user_type);

        // Fields
        instituteWrapper = findViewById(R.id.user_profile_institute_wrapper);
        phoneWrapper = findViewById(R.id.user_profile_phone_wrapper);
        dobWrapper = findViewById(R.id.user_profile_dob_wrapper);
        homeWrapper = findViewById(R.id.user_profile_home_wrapper);

        instituteTV = (TextView) findViewById(R.id.instituteTV);
        phoneTV = (TextView) findViewById(R.id.phoneTV);
        dobTV = (TextView) findViewById(R.id.dobTV);
        homeAddressTV = (TextView) findViewById(R.id.homeaddressTV);

        // Feedback
        feedbackCard = (CardView) findViewById(R.id.user_profile_feedback_card);
        feedbackScoreWrapper = findViewById(R.id.user_profile_feedback_score_wrapper);
        feedbackScore = (TextView) findViewById(R.id.user_profile_feedback_score);
        feedbackContainer = (LinearLayout) findViewById(R.id.user_profile_feedback);
        // Five rows is the most feedback this screen previews; longer lists are reached through
        // the show-more link.
        feedbackViewHolders = new FeedbackViewHolder[5];
        for (int f = 0; f < feedbackViewHolders.length; f++) feedbackViewHolders[f] =
                FeedbackViewHolder.compact(feedbackContainer);
        feedbackAll = findViewById(R.id.user_profile_feedback_all);
        feedbackEmpty = findViewById(R.id.user_profile_feedback_empty);
        feedbackProgress = (ProgressBar) findViewById(R.id.user_profile_feedback_progress);

        // Preferences
        smokingRatingBar = (RatingBar) findViewById(R.id.user_preferences_smoker);
        colleaguesWrapper = findViewById(R.id.user_preferences_colleagues_wrapper);
        colleaguesRatingBar = (RatingBar) findViewById(R.id.user_preferences_colleagues);
        neighborsRatingBar = (RatingBar) findViewById(R.id.user_preferences_neighbors);
        musicRatingBar = (RatingBar) findViewById(R.id.user_preferences_music);

        // The dimension is in pixels; negating it matches AppBarLayout's offsets, which run from 0
        // when expanded down to negative values as the bar collapses.
        threshold = -getResources().getDimension(
                R.dimen.abc_action_bar_default_height_material) * 2;

        // Joda-Time must be initialised before onResume computes the age with Years.yearsBetween.
        JodaTimeAndroid.init(this);

        // Animations
        shrinkAnim = AnimationUtils.loadAnimation(this,R.anim.shrink);
        shrinkAnim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Cleared at the start so that further scroll callbacks during the
                        // animation don't start it again.
                        fabVisible = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE only after the animation ends, so the shrink is visible before the
                        // button leaves the layout.
                        mFAB.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                }
        );

        expandAnim = AnimationUtils.loadAnimation(this, R.anim.expand);
        expandAnim.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The view must be visible before the expand animation plays, otherwise
                        // nothing would be drawn.
                        fabVisible = true;
                        mFAB.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if there is a User to edit or we are looking at another user
        if (getIntent().hasExtra(EXTRA_USER)) {
            // Another user's profile: the FAB is hidden and no offset listener is attached, so it
            // stays hidden while scrolling.
            user = getIntent().getParcelableExtra(EXTRA_USER);
            canEdit = false;
            mFAB.setVisibility(View.GONE);

            // Setup feedback
            if (0 == user.reputation) {
                feedbackCard.setVisibility(View.GONE);
            } else {
                feedbackContainer.setVisibility(View.GONE);
                feedbackProgress.setVisibility(View.GONE);
                feedbackAll.setVisibility(View.VISIBLE);
            }

            // Setup preferences rating bar to be only indicators
            smokingRatingBar.setIsIndicator(true);
            colleaguesRatingBar.setIsIndicator(true);
            neighborsRatingBar.setIsIndicator(true);
            musicRatingBar.setIsIndicator(true);
        } else {
            // Re-read on every resume, so changes saved from the edit screen show up when
            // returning.
            user = User.getCurrentUser(this);
            canEdit = true;

            mAppBarLayout.removeOnOffsetChangedListener(offsetListener); // the one of the last resume
            // Only the own profile reacts to scrolling: the FAB shrinks once the bar collapses
            // beyond threshold and expands when it comes back. The fabVisible check ensures each
            // direction triggers at most once.
            mAppBarLayout.addOnOffsetChangedListener(offsetListener =
                    new AppBarLayout.OnOffsetChangedListener() {
                        @Override
                        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                            if (fabVisible && verticalOffset < threshold) {
                                mFAB.startAnimation(shrinkAnim);
                            } else if (!fabVisible && verticalOffset > threshold){
                                mFAB.startAnimation(expandAnim);
                            }
                        }
                    }
            );

            // Setup feedback
            if (0 == user.reputation) {
                feedbackScoreWrapper.setVisibility(View.GONE);
                feedbackContainer.setVisibility(View.GONE);
                feedbackAll.setVisibility(View.GONE);
                feedbackEmpty.setVisibility(View.VISIBLE);
            } else {
                fetchFeedback();
            }
        }

        // Setting view with user info
        collapsingToolbar.setTitle(user.fullName());
        Tools.loadUserImageInView(this, user, userImageView);
        emailTV.setText(user.email);
        instituteTV.setText(user.workplace);
        colleaguesRatingBar.setRating(user.colleagues);
        // %.1f rounds to one decimal; a reputation of 4.16 reads "4.2/5". The decimal separator
        // follows the default locale.
        feedbackScore.setText(String.format("%.1f/5", user.reputation));

        if (null != user.phone) {
            phoneTV.setText(user.phone);
            phoneWrapper.setVisibility(View.VISIBLE);
        } else {
            phoneWrapper.setVisibility(View.GONE);
        }

        if (null != user.dob) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
            // Years.yearsBetween counts only completed years, so someone whose birthday is still a
            // day away is one year younger than the difference of the calendar years.
            int age = Years.yearsBetween(new DateTime(user.dob), new DateTime(new Date())).getYears();
            String str = sdf.format(user.dob) + " (" + age + " " +
                    getResources().getString(R.string.years) + ")";
            dobTV.setText(str);
        } else {
            // Only the wrapper is hidden here. The phone branch above also shows its wrapper again
            // when a value is present; this one and the address one below do not.
            dobWrapper.setVisibility(View.GONE);
        }

        if (null != user.address) {
            homeAddressTV.setText(user.address);
        } else {
            homeWrapper.setVisibility(View.GONE);
        }

        smokingRatingBar.setRating(user.smoke);
        neighborsRatingBar.setRating(user.neighbors);
        musicRatingBar.setRating(user.music);

        // Listeners exist only on the own profile; other users' bars were made indicators above.
        // Each change truncates the float rating to an int (3.5 becomes 3) and flags the
        // preferences as edited.
        if (canEdit) {
            smokingRatingBar.setOnRatingBarChangeListener(
                    new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            user.smoke = (int) rating;
                            preferencesEdited = true;
                        }
                    }
            );
            colleaguesRatingBar.setOnRatingBarChangeListener(
                    new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            user.colleagues = (int) rating;
                            preferencesEdited = true;
                        }
                    }
            );
            neighborsRatingBar.setOnRatingBarChangeListener(
                    new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            user.neighbors = (int) rating;
                            preferencesEdited = true;
                        }
                    }
            );
            musicRatingBar.setOnRatingBarChangeListener(
                    new RatingBar.OnRatingBarChangeListener() {
                        @Override
                        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                            user.music = (int) rating;
                            preferencesEdited = true;
                        }
                    }
            );
        }

        // Asks for the options menu to be rebuilt now that the mode and user are known.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity after the save prompt instead of letting the default
                // navigation run; other items fall through to the superclass.
                askSaveConfirmation(new Then() {
                    @Override
                    public void done() {
                        finish();
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back waits for the save prompt, so an unsaved edit is never dropped without the user
        // choosing.
        askSaveConfirmation(new Then() {
            @Override
            public void done() {
                finish();
            }
        });
    }

    public void editClicked(View view) {
        // Only the own profile can open the editor. The user passed along may still carry unsaved
        // ratings if the user chose to save, because the continuation runs before the upload.
        if (canEdit) {
            askSaveConfirmation(new Then() {
                @Override
                public void done() {
                    Intent intent = new Intent(UserProfileActivity.this, EditProfileActivity.class);
                    intent.putExtra(EXTRA_USER, user);
                    intent.putExtra(EditProfileActivity.EXTRA_EDIT_PROFILE, true);
                    startActivity(intent);
                }
            });
        }
    }

    public void showMoreFeedbackClicked(View view) {
        askSaveConfirmation(new Then() {
            @Override
            public void done() {
                // Show more feedback
                startActivity(AllFeedbackActivity.showFeedbackForUser(
                        UserProfileActivity.this, user.userId));
            }
        });
    }

    /**
     * Runs then.done() right away unless there are unsaved edits on the own profile. "No" drops
     * the edits by re-reading the stored user and then continues. "Yes" continues first and then
     * sends the profile through updateProfile, so the continuation, which may be finish(), never
     * waits for the network.
     */
    private void askSaveConfirmation(final Then then) {
        if (canEdit && preferencesEdited) {
            // Asks to save profile
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.alert_message_save_pref_changes)
                    .setNegativeButton(R.string.alert_button_nope, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            User.invalidate(); // drops the unsaved preferences: the saved user is read again
                            user = User.getCurrentUser(UserProfileActivity.this);
                            then.done();
                        }
                    })
                    .setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            then.done();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProfile();
                                }
                            }).run();
                        }
                    }).create();
            dialog.show();
        } else {
            then.done();
        }
    }

    /**
     * Hides the link and empty view and shows an indeterminate progress bar until one of the two
     * listeners answers. It is called again by the Snackbar's retry action.
     */
    private void fetchFeedback() {
        // Fetch feedback to display a few items
        feedbackAll.setVisibility(View.GONE);
        feedbackEmpty.setVisibility(View.GONE);
        feedbackProgress.setVisibility(View.VISIBLE);
        feedbackProgress.setIndeterminate(true);
        CustomRequest request = CustomRequest.Builder
                .get(WebServiceHelper.getUserFeedback(user.userId))
                .setReturnType(new TypeToken<List<Feedback>>() {
                }.getType())
                .setResponseGson(User.getGson())
                .setErrorListener(new CustomRequest.HttpErrorListener() {
                    @Override
                    public void onError(HttpError error) {
                        Log.e(TAG, "Failed to fetch feedback: " + error);
                        feedbackProgress.setVisibility(View.GONE);
                        feedbackAll.setVisibility(View.VISIBLE);
                        Snackbar bar = Snackbar.make(
                                mCoordinatorLayout,
                                R.string.error_failed_to_fetch_feedback,
                                Snackbar.LENGTH_INDEFINITE);
                        bar.setAction(
                                R.string.action_retry,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        fetchFeedback();
                                    }
                                });
                        bar.show();
                        // If an earlier fetch already filled the rows, they stay on screen and
                        // only the error bar appears; otherwise the empty view replaces the list.
                        if (null != feedbackList && !feedbackList.isEmpty()) {
                            // Do nothing
                        } else {
                            feedbackContainer.setVisibility(View.GONE);
                            feedbackEmpty.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setListener(new CustomRequest.ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        feedbackProgress.setVisibility(View.GONE);
                        // A response only counts as feedback if it is a non-empty list whose first
                        // element is a Feedback; the later elements are not checked before the
                        // cast.
                        if (response instanceof List && !((List) response).isEmpty() &&
                                ((List) response).get(0) instanceof Feedback) {
                            feedbackContainer.setVisibility(View.VISIBLE);
                            feedbackList = (List<Feedback>) response;
                            // Rows beyond the list are hidden. With three items, rows 0 to 2 are
                            // filled and rows 3 and 4 hidden; with eight items, only the first
                            // five are shown.
                            for (int f = 0; f < feedbackViewHolders.length; f++) {
                                if (f < feedbackList.size()) {
                                    feedbackViewHolders[f].showCompactView();
                                    feedbackViewHolders[f].populate(feedbackList.get(f));
                                } else {
                                    feedbackViewHolders[f].hideCompactView();
                                }
                            }
                            feedbackAll.setVisibility(View.VISIBLE);
                        } else {
                            // An empty or unexpected response keeps rows from an earlier fetch;
                            // only with none does the empty view appear.
                            if (null != feedbackList && !feedbackList.isEmpty()) {
                                // Do nothing
                            } else {
                                Log.d(TAG, "No feedback found, showing empty view");
                                feedbackContainer.setVisibility(View.GONE);
                                feedbackEmpty.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                })
                .build();
        request.setTag(TAG);
        Networking.getInstance(this).addToQueue(request);
    }

    /**
     * Sends the whole user object as JSON through User's Gson, with the current access token in
     * the URL. The user is saved locally only on success. An error is told in a toast (the screen
     * may be gone already), and the in-memory edits remain.
     */
    private void updateProfile() {
        // The edit URL is built from the user's id and the current access token's value at the
        // time of the call.
        CustomRequest request = CustomRequest.Builder
                .put(WebServiceHelper.getEditProfileUrl(user.userId,
                                AccessToken.currentToken(UserProfileActivity.this).getToken()))
                .setBody(user)
                .setBodyGson(User.getGson())
                .setErrorListener(new CustomRequest.HttpErrorListener() {
                    @Override
                    public void onError(HttpError error) {
                        Log.d(TAG, "Error " + error.toString());
                        // The application context is used because this activity may already be
                        // finishing when the error arrives.
                        Toast.makeText(getApplicationContext(), R.string.error_edit_profile, Toast.LENGTH_LONG).show();
                    }
                })
                .setListener(new CustomRequest.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onSuccess");
                        // Only on a confirmed success is the edited user written to local storage,
                        // which is what later calls to User.getCurrentUser read.
                        user.save(UserProfileActivity.this);
                    }
                })
                .setJsonContentType()
                .build();
        request.setTag(TAG);
        Networking.getInstance(this).addToQueue(request);
    }
}
