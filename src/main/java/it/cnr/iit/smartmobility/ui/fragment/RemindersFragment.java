/*
 * Lists the user's active reminders in a pull-to-refresh RecyclerView and deletes a reminder when
 * its row is swiped. The fragment is both the response listener and the error listener for the
 * download, so each fetch ends in onResponse or onError, and both stop the refresh spinner.
 * Deletion removes the row from the adapter at once and then asks the server. On failure the row
 * is put back with a retry action; on success a snackbar offers undo, which reactivates the
 * reminder on the server and reinserts it at its old position.
 */
package it.cnr.iit.smartmobility.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.data.Reminder;
import it.cnr.iit.smartmobility.toolbox.BaseItemAnimator;
import it.cnr.iit.smartmobility.toolbox.RemindersManager;
import it.cnr.iit.smartmobility.toolbox.network.HttpError;
import it.cnr.iit.smartmobility.toolbox.network.request.CustomRequest;
import it.cnr.iit.smartmobility.ui.adapter.RemindersAdapter;

import java.util.ArrayList;
import java.util.List;

public class RemindersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        CustomRequest.HttpErrorListener, CustomRequest.ResponseListener {
    private static final String TAG = "DashboardFragment";
    private CoordinatorLayout coordinatorLayout;
    private View emptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RemindersAdapter mAdapter;
    /**
     * Used by the download-error snackbar; each tap starts a fresh download.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            downloadReminders();
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_reminders, container, false);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinator_layout);
        emptyView = rootView.findViewById(R.id.reminders_empty);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        RecyclerView mListView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        // SwipeRefreshLayout
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);

        // RecyclerView
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        mListView.setItemAnimator(new BaseItemAnimator());

        mAdapter = new RemindersAdapter();
        mListView.setAdapter(mAdapter);

        // Drag flags of 0 disable moving rows, while a swipe to either side deletes the row.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                Log.d(TAG, "onMove ");
                // Returns false so that no move is accepted.
                return false;
            }

            // Uses the holder's current adapter position, which is also the index the row is
            // restored to later.
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // Delete the swiped reminder
                deleteReminder(viewHolder.getAdapterPosition());
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(mListView);

        // Perform first data download
        downloadReminders();

        return rootView;
    }

    @Override
    public void onRefresh() {
        downloadReminders();
    }

    /**
     * Stops the spinner and shows an indefinite snackbar whose retry action downloads again; the
     * current list is left as it was.
     */
    @Override
    public void onError(HttpError e) {
        mSwipeRefreshLayout.setRefreshing(false);

        Snackbar snackbar = Snackbar.make(coordinatorLayout,
                R.string.error_downloading_reminders, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.action_retry, retryListener);
        snackbar.show();
    }

    @Override
    public void onResponse(Object response) {
        mSwipeRefreshLayout.setRefreshing(false);

        // A null, non-list or empty response shows the empty view, with no reminders left listed.
        if (response != null && response instanceof List && !((List) response).isEmpty()) {
            emptyView.setVisibility(View.GONE);
            mAdapter.setData((List) response);

        } else {
            mAdapter.setData(new ArrayList<Reminder>());
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the row before the request so the list updates at once. The retry action reuses the
     * same position after the row has been re-added at that index.
     */
    private void deleteReminder(final int position) {
        Log.d(TAG, "Removing reminder in position: " + position);
        final Reminder reminder = mAdapter.removeItem(position);
        RemindersManager.deleteReminder(getActivity(), reminder,
                new CustomRequest.HttpErrorListener() {
                    @Override
                    public void onError(HttpError e) {
                        Log.e(TAG, "Failed to remove reminder: " + e);
                        // Puts the same reminder back at its old index so the list matches the
                        // server again.
                        mAdapter.addItem(reminder, position);

                        Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                R.string.error_failed_to_remove_reminder, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.action_retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                deleteReminder(position);
                            }
                        });
                        snackbar.show();
                    }
                },
                new CustomRequest.SuccessListener() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Reminder deleted successfully");
                        // Shows the empty view only when the list became empty; otherwise the list
                        // is left as it is.
                        if(mAdapter.getItemCount() == 0)
                            emptyView.setVisibility(View.VISIBLE);

                        Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                R.string.message_reminder_deleted, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.action_undo, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Undo reactivates the existing reminder by its id, and the row
                                // comes back only if that server call succeeds.
                                RemindersManager.activateReminder(getActivity(), reminder.reminderId,

                                        new CustomRequest.HttpErrorListener() {
                                            @Override
                                            public void onError(HttpError e) {
                                                Log.d(TAG, "Failed to reactivate reminder: " + e);
                                                Snackbar.make(coordinatorLayout,
                                                        R.string.error_failed_to_restore_reminder, Snackbar.LENGTH_LONG).show();
                                            }
                                        },
                                        new CustomRequest.SuccessListener() {
                                            @Override
                                            public void onSuccess() {
                                                Log.d(TAG, "Reminder re-activated");
                                                // Reinserted at the index it was swiped from; the
                                                // empty view is hidden because the list now has at
                                                // least one row.
                                                mAdapter.addItem(reminder, position);
                                                emptyView.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        });
                        snackbar.show();
                    }
                });
    }

    /**
     * Shows the spinner first, so the first load, a pull and a retry all look the same; this
     * fragment receives the outcome as both listeners.
     */
    private void downloadReminders() {
        mSwipeRefreshLayout.setRefreshing(true);
        RemindersManager.getUserActiveReminders(getActivity(), this, this);
    }
}
