/*
 * Shows one user's feedback in a two-column staggered grid, loaded from the web service by offset.
 * The user id arrives as an intent extra set by showFeedbackForUser. onResume starts a fetch from
 * offset 0 when the adapter is empty, and pull-to-refresh does the same. fetchFeedback queues a
 * tagged request whose result comes back to onResponse or onError on this activity, and it keeps
 * lastRequestedOffset so the error snackbar can retry the same page. checkIfEmpty swaps the grid
 * for an empty-state text, and fetchFeedback swaps it back before each load.
 */
package it.cnr.iit.smartmobility.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Feedback;
import it.cnr.iit.smartmobility.data.User;
import it.cnr.iit.smartmobility.toolbox.BaseItemAnimator;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.Networking;
import it.cnr.iit.smartmobility.toolbox.network.WebServiceHelper;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.adapter.FeedbackAdapter;

import java.util.List;

public class AllFeedbackActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener, CustomRequest.HttpErrorListener, CustomRequest.ResponseListener {

    /**
     * Used both as the log tag and as the request tag, so cancelAllRequest on back or up drops
     * only this screen's pending fetches.
     */
    private static final String TAG = "AllFeedbackActivity";
    private static final String EXTRA_USER_ID = "extra_user_id";

    private RecyclerView mRecyclerView;
    private FeedbackAdapter mFeedbackAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CoordinatorLayout mCoordinatorLayout;
    private TextView emptyView;

    /**
     * Set only in onCreate from the intent extra, and passed to every getUserFeedback call.
     */
    private Integer userId;
    /**
     * Offset of the most recent fetch, so that Retry repeats that page rather than starting over.
     */
    private int lastRequestedOffset = 0;

    /**
     * Callers start this screen with the returned intent; onCreate closes at once if the extra is
     * missing.
     */
    public static Intent showFeedbackForUser(Context context, Integer userId) {
        Intent intent = new Intent(context, AllFeedbackActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a user there is nothing to load, so the activity ends before any view is
        // inflated.
        if (!getIntent().hasExtra(EXTRA_USER_ID)) {

            finish();

        } else {

            userId = getIntent().getIntExtra(EXTRA_USER_ID, -1);

            setContentView(R.layout.activity_all_feedback);

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            final ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle(R.string.title_all_feedback);
            }

            mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.all_feedback_coordinator_layout);
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.all_feedback_swipe_to_refresh);
            emptyView = (TextView) findViewById(R.id.all_feedback_empty_view);
            mRecyclerView = (RecyclerView) findViewById(R.id.all_feedback);

            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);

            mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            mFeedbackAdapter = new FeedbackAdapter();
            mRecyclerView.setAdapter(mFeedbackAdapter);
            mRecyclerView.setItemAnimator(new BaseItemAnimator());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching only when the adapter is empty keeps a return to this screen from reloading
        // items that are already shown.
        if (mFeedbackAdapter.getItemCount() == 0) {
            Log.d(TAG, "onResume: empty fedback list, fetching...");
            fetchFeedback(0);
        }
    }

    private void fetchFeedback(int offset) {

        // Recorded before the request is built so that the retry in onError can reuse it.
        lastRequestedOffset = offset;

        // Undoes an earlier checkIfEmpty, so the grid is visible while the spinner runs.
        emptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout.setRefreshing(true);

        // The response is parsed with User's Gson into List<Feedback>; the anonymous TypeToken
        // keeps the generic element type that a plain List.class would lose.
        final CustomRequest request = CustomRequest.Builder
                .get(WebServiceHelper.getUserFeedback(userId, offset))
                .setReturnType(new TypeToken<List<Feedback>>() {}.getType())
                .setResponseGson(User.getGson())
                .setErrorListener(this)
                .setListener(this)
                .build();

        request.setTag(TAG);
        Networking.getInstance(this).addToQueue(request);
    }

    @Override
    public void onError(HttpError e) {
        Log.e(TAG, "Error fetching feedback: " + e);
        mSwipeRefreshLayout.setRefreshing(false);

        // Indefinite length keeps the Retry action on screen until the user acts, and the retry
        // fetches lastRequestedOffset, not 0.
        final Snackbar snackbar = Snackbar.make(
                mCoordinatorLayout, R.string.error_failed_to_fetch_feedback, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.action_retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchFeedback(lastRequestedOffset);
            }
        });
        snackbar.show();

        // If nothing was loaded before the failure, the empty-state text replaces the grid.
        checkIfEmpty();
    }

    @Override
    public void onResponse(Object response) {
        // The spinner is stopped first so it ends on every response. Items are added only for a
        // non-empty List whose first element is a Feedback; the other elements are not checked,
        // and an empty list or any other object just falls through to checkIfEmpty.
        mSwipeRefreshLayout.setRefreshing(false);

        //noinspection unchecked
        if (response instanceof List && !((List<Feedback>) response).isEmpty() &&
                ((List<Feedback>) response).get(0) instanceof Feedback) {

            Log.d(TAG, "Got result: " + response);
            //noinspection unchecked
            mFeedbackAdapter.addAll((List<Feedback>) response);
        }

        checkIfEmpty();
    }

    /**
     * Only ever hides the grid; showing it again is left to fetchFeedback.
     */
    private void checkIfEmpty() {
        if (mFeedbackAdapter.getItemCount() == 0) {
            Log.d(TAG, "No feedback found");
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        // Refresh always restarts from offset 0, and its result goes through the same addAll path
        // as any other page.
        fetchFeedback(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final boolean result;

        if (android.R.id.home == item.getItemId()) {

            Networking.getInstance(this).cancelAllRequest(TAG);
            finish();
            result = true;

        } else {

            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {

        Networking.getInstance(this).cancelAllRequest(TAG);
        super.onBackPressed();
    }

    /**
     * Draws a divider strip under each visible child, using the divider colour and the
     * separator_default height that are read once at construction.
     */
    static class LineDecoration extends RecyclerView.ItemDecoration {

        private final ColorDrawable color;
        private final int dividerHeight;

        public LineDecoration(Context context) {
            color = new ColorDrawable(context.getResources().getColor(R.color.divider));
            dividerHeight = (int) context.getResources().getDimension(R.dimen.separator_default);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {

                final View child = parent.getChildAt(i);

                // Horizontal bounds are the child's own, inset by its padding, so the divider sits
                // under its column.
                final int left = child.getLeft() + child.getPaddingLeft();
                final int right = child.getRight() - child.getPaddingRight();

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The strip starts below the child's bottom margin: a child ending at y=300 with
                // an 8 px bottom margin and a 2 px divider fills y=308 to 310.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + dividerHeight;

                color.setBounds(left, top, right, bottom);
                color.draw(c);
            }
        }
    }
}
