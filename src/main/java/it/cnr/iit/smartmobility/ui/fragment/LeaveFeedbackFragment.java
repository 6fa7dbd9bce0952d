/*
 * Lists the current user's trips that still lack feedback and lets the user rate each one. Half a
 * second after the view is built, a single-thread worker starts the unrated-trips fetch, and its
 * response either fills the adapter or shows the empty text. Tapping a trip stores it in
 * selectedTrip and opens FeedbackFragment; the returned Feedback is sent, and on success that trip
 * is removed from the list. Both requests report failures to onError, which relies on lastRequest
 * to choose the message and to retry.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import it.cnr.iit.smartmobility.ui.view.LoadingView;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LeaveFeedbackFragment extends Fragment implements CustomRequest.HttpErrorListener {

    private static final String TAG = "LeaveFeedbackFragment";
    private static final String ARG_TRIP_ID = "arg_trip_id";
    private AccessToken accessToken;
    private User user;
    private CoordinatorLayout mCoordinatorLayout;
    private RecyclerView mRecyclerView;
    private LeaveFeedbackAdapter mLeaveFeedbackAdapter;
    private Trip selectedTrip;
    /**
     * Holds the request started most recently, either the fetch or a feedback send; onError and
     * its retry act only on this one.
     */
    private CustomRequest lastRequest;
    private LoadingView mLoadingView;
    private Networking mNetworking;
    private TextView emptyView;
    private ScheduledThreadPoolExecutor worker;

    public static LeaveFeedbackFragment leaveFeedbackForTrip(Integer tripId) {
        LeaveFeedbackFragment fragment = new LeaveFeedbackFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TRIP_ID, tripId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user, token and network queue are read once here and are shared by the fetch, the
        // send and the retry.
        this.user = User.getCurrentUser(getActivity());
        this.accessToken = AccessToken.currentToken(getActivity());
        mNetworking = Networking.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_feedback, container, false);

        mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.leave_feedback_list);
        emptyView = (TextView) view.findViewById(R.id.leave_feedback_empty);
        mLoadingView = (LoadingView) view.findViewById(R.id.leave_feedback_loading);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLeaveFeedbackAdapter = new LeaveFeedbackAdapter(new BaseViewHolder.OnItemSelectedListener<Trip>() {
            @Override
            public void onItemSelected(Trip item) {
                // Stored so the success listener knows which row to remove once the feedback has
                // been sent.
                selectedTrip = item;
                // The trip's start time becomes the date shown in the dialog title.
                FeedbackFragment feedbackDialog = FeedbackFragment.newInstance(item.tripId, item.startTime, item.driver);
                feedbackDialog.setOnFeedbackListener(mOnFeedbackListener);
                feedbackDialog.show(getFragmentManager(), FeedbackFragment.TAG);
            }
        });
        mRecyclerView.setAdapter(mLeaveFeedbackAdapter);
        mRecyclerView.setItemAnimator(new BaseItemAnimator(150));

        // Delay fetching of unrated trips
        worker = new ScheduledThreadPoolExecutor(1);
        // The fetch runs on the worker's own thread rather than the main thread, 500 ms after
        // scheduling, while the loading view is shown at once below.
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                lastRequest = FeedbackManager.fetchUnratedTrips(getActivity(), user, accessToken, LeaveFeedbackFragment.this, unratedTripsResponseListener);
            }
        }, 500, TimeUnit.MILLISECONDS);
        mLoadingView.show();

        return view;
    }

    @Override
    public void onDestroyView() {
        // A fetch still waiting is dropped with the screen, and the worker's thread ends.
        worker.shutdownNow();
        super.onDestroyView();
    }

    @Override
    public void onError(HttpError error) {
        Log.d(TAG, "Request error: " + error);
        mLoadingView.hide();
        int errorMessage = R.string.error_failed_to_fetch_unrated_trips;

        // GET is the unrated-trips fetch; any other method is a feedback submission.
        if (lastRequest.getMethod() != Request.Method.GET) {
            errorMessage = R.string.error_failed_to_send_feedback;
        }

        // The message stays on screen until dismissed, so the retry action remains available.
        final Snackbar snackbar = Snackbar.make(mCoordinatorLayout, errorMessage, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.action_retry, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry re-queues the same request object with caching turned off, so the second
                // try goes to the network rather than reusing a stored reply.
                mLoadingView.show();
                lastRequest.setShouldCache(false);
                mNetworking.addToQueue(lastRequest);
            }
        });
        snackbar.show();
    }

    private final CustomRequest.ResponseListener unratedTripsResponseListener = new CustomRequest.ResponseListener() {
        @Override
        public void onResponse(Object response) {
            mLoadingView.hide();

            // Unchecked cast from Object to List<Trip>
            //noinspection unchecked
            if (response instanceof List && !((List) response).isEmpty()) {
                emptyView.setVisibility(View.GONE);
                mLeaveFeedbackAdapter.setData(((List<Trip>) response));
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    private final CustomRequest.SuccessListener sendFeedbackSuccessListener = new CustomRequest.SuccessListener() {
        @Override
        public void onSuccess() {
            Snackbar.make(mCoordinatorLayout, R.string.message_feedback_sent, Snackbar.LENGTH_LONG).show();
            // Removes the row picked most recently; selectedTrip is the trip whose dialog was
            // opened last.
            mLeaveFeedbackAdapter.remove(selectedTrip);
        }
    };

    private final FeedbackFragment.OnFeedbackListener mOnFeedbackListener = new FeedbackFragment.OnFeedbackListener() {
        @Override
        public void onFeedback(Feedback feedback) {
            Log.d(TAG, "Send feedback: " + feedback);
            // Assigning lastRequest here makes a later error message and retry refer to this send
            // rather than to the fetch.
            lastRequest = FeedbackManager.sendFeedback(getActivity(), feedback, accessToken, LeaveFeedbackFragment.this, sendFeedbackSuccessListener);
        }
    };
}
