/*
 * Lets the user rate trips that are not yet rated, one at a time, and reports through the activity
 * result whether any are left. onCreate fetches the unrated trips into the list. Tapping a trip
 * stores it as selectedTrip and opens a FeedbackFragment dialog, whose feedback is sent to the
 * server. A successful send removes selectedTrip from the list and finishes with RESULT_OK once
 * the list is empty. lastRequest holds the latest fetch or send, so onError can pick its message
 * from that request's method, and its Retry can queue the same request again.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Feedback;
import it.cnr.iit.smartmobility.data.Trip;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.AccessToken;
import it.cnr.iit.smartmobility.toolbox.BaseItemAnimator;
import it.cnr.iit.smartmobility.toolbox.FeedbackManager;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.adapter.LeaveFeedbackAdapter;
import it.cnr.iit.smartmobility.ui.adapter.viewholder.BaseViewHolder;
import it.cnr.iit.smartmobility.ui.fragment.FeedbackFragment;
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.util.List;

public class LeaveFeedbackActivity extends AppCompatActivity implements CustomRequest.HttpErrorListener {

    /**
     * Public request code, available to callers that open this screen for a result.
     */
    public static final int REQUEST_CODE_LEAVE_FEEDBACK = 2111;

    private static final String TAG = "LeaveFeedbackActivity";

    private CoordinatorLayout mCoordinatorLayout;
    private RecyclerView mRecyclerView;
    private LoadingView mLoadingView;
    private LeaveFeedbackAdapter mLeaveFeedbackAdapter;

    /**
     * Set when a row is tapped; the success listener removes whichever trip it holds at that
     * moment.
     */
    private Trip selectedTrip;

    private User user;
    private AccessToken accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_leave_feedback);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.title_leave_feedback);

        // Find all used view references
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.leave_feedback_coordinator_layout);
        mRecyclerView = (RecyclerView) findViewById(R.id.leave_feedback_list);
        mLoadingView = (LoadingView) findViewById(R.id.leave_feedback_loading);

        // Prepare adapter
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The listener opens the feedback dialog for the tapped trip and routes the dialog's
        // result to mOnFeedbackListener.
        mLeaveFeedbackAdapter = new LeaveFeedbackAdapter(new BaseViewHolder.OnItemSelectedListener<Trip>() {
            @Override
            public void onItemSelected(Trip item) {

                selectedTrip = item;

                final FeedbackFragment dialogFragment = FeedbackFragment.newInstance(
                        item.tripId, item.startTime, item.driver);
                dialogFragment.setOnFeedbackListener(mOnFeedbackListener);
                dialogFragment.show(
                        LeaveFeedbackActivity.this.getSupportFragmentManager(), FeedbackFragment.TAG);
            }
        });
        mRecyclerView.setAdapter(mLeaveFeedbackAdapter);
        mRecyclerView.setItemAnimator(new BaseItemAnimator(150));

        user = User.getCurrentUser(this);
        // User and token are read once here and reused for the fetch and for every feedback send;
        // the fetch request becomes the first lastRequest.
        accessToken = AccessToken.currentToken(this);

        // Fetch unrated trips
        lastRequest = FeedbackManager.fetchUnratedTrips(this, user, accessToken, this, unratedTripsResponseListener);
    }

    @Override
    public void onBackPressed() {

        // RESULT_OK only when no unrated trips remain, RESULT_CANCELED otherwise; the up button
        // uses the same rule.
        setResult(mLeaveFeedbackAdapter.getItemCount() == 0 ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final boolean result;

        if (android.R.id.home == item.getItemId()) {

            setResult(mLeaveFeedbackAdapter.getItemCount() == 0 ? RESULT_OK : RESULT_CANCELED);
            finish();
            result = true;

        } else {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onError(HttpError error) {

        Log.d(TAG, "Request error: " + error);

        mLoadingView.hide();

        // A GET last request keeps the fetch message; any other method is reported as a failed
        // feedback send.
        int title = R.string.error_failed_to_fetch_unrated_trips;

        if (lastRequest.getMethod() != Request.Method.GET) {
            title = R.string.error_failed_to_send_feedback;
        }

        final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, title, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.action_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the loader again and re-queues the same request object, so the same
                // trip fetch or the same feedback is sent.
                mLoadingView.show();
                lastRequest.setShouldCache(false); // Make sure real new request is made
                // Reuse last one
                Networking.getInstance(LeaveFeedbackActivity.this).addToQueue(lastRequest);
            }
        });
        snackbar.show();
    }

    //
    //  Private
    //
    private CustomRequest lastRequest;

    /**
     * Runs after a feedback send succeeds: it confirms the send, removes the rated trip, and
     * closes with RESULT_OK when that trip was the last one.
     */
    private final CustomRequest.SuccessListener sendFeedbackSuccessListener = new CustomRequest.SuccessListener() {
        @Override
        public void onSuccess() {
            mLoadingView.hide();

            final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, R.string.message_feedback_sent, Snackbar.LENGTH_LONG);
            snackbar.show();

            mLeaveFeedbackAdapter.remove(selectedTrip);

            Log.d(TAG, "Feedback to leave: " + mLeaveFeedbackAdapter.getItemCount());
            if (mLeaveFeedbackAdapter.getItemCount() == 0) {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    private final CustomRequest.ResponseListener unratedTripsResponseListener = new CustomRequest.ResponseListener() {
        @Override
        public void onResponse(Object result) {
            mLoadingView.hide();
            // A result that is not a List, or is an empty one, means there is nothing to rate, so
            // the screen closes with RESULT_OK right away.
            if (result instanceof List && (!((List)result).isEmpty())) {
                mLeaveFeedbackAdapter.setData((List) result);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Called by the dialog with the user's feedback; the send request replaces lastRequest, so
     * later errors and retries refer to it.
     */
    private final FeedbackFragment.OnFeedbackListener mOnFeedbackListener = new FeedbackFragment.OnFeedbackListener() {
        @Override
        public void onFeedback(Feedback feedback) {

            Log.d(TAG, "Send feedback: " + feedback);
            mLoadingView.show();
            // Send feedback to server
            lastRequest = FeedbackManager.sendFeedback(LeaveFeedbackActivity.this, feedback,
                    accessToken, LeaveFeedbackActivity.this, sendFeedbackSuccessListener);
        }
    };
}
