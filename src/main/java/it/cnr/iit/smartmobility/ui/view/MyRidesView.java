/*
 * Shows a list inside a pull-to-refresh container, with a centred message in place of the list
 * when the adapter has no items. An observer registered on the current adapter switches the
 * message on or off as items are inserted, removed or changed. Refresh start and stop are posted
 * to the refresh layout, and the pull gesture is reported to a listener supplied from outside.
 */
package it.cnr.iit.smartmobility.ui.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.cnr.iit.smartmobility.R;
import it.cnr.iit.smartmobility.toolbox.BaseItemAnimator;

public class MyRidesView extends RelativeLayout {

    private static final String TAG = "MyRidesView";
    private TextView emptyView;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView.Adapter mAdapter;
    /**
     * A string resource id, shown as the empty-list message.
     */
    private int emptyText;


    public MyRidesView(Context context, @StringRes int emptyText) {
        super(context);
        this.emptyText = emptyText;
        createView(context);
    }


    public MyRidesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When inflated from XML the default empty text is used, since there is no attribute for
        // it.
        this.emptyText = R.string.text_empty;
        createView(context);
    }


    public MyRidesView(Context context) {
        this(context, R.string.text_empty);
    }


    private void createView(Context context) {

        emptyView = new TextView(context);
        emptyView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
        emptyView.setText(emptyText);
        emptyView.setVisibility(GONE);
        // The empty view is added first, so the refresh layout added later is drawn on top of it.
        addView(emptyView);

        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        mSwipeRefreshLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);

        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setItemAnimator(new BaseItemAnimator());

        mSwipeRefreshLayout.addView(mRecyclerView);
        addView(mSwipeRefreshLayout);
    }


    public void setAdapter(RecyclerView.Adapter adapter) {
        // The old adapter's observer is removed so changes to it no longer toggle the empty
        // message.
        if (mAdapter != null) {
            Log.d(TAG, "Un-registering adapter observer");
            mAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }

        mAdapter = adapter;
        mRecyclerView.setAdapter(mAdapter);

        // A null adapter is accepted and simply leaves no observer registered.
        if (mAdapter != null) {
            Log.d(TAG, "Registering adapter observer");
            mAdapter.registerAdapterDataObserver(adapterDataObserver);
        }
    }


    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener refreshListener) {
        mSwipeRefreshLayout.setOnRefreshListener(refreshListener);
    }


    public void setRefreshing(final boolean refreshing) {
        // Posting defers the change until the refresh layout's message queue runs it, so it also
        // takes effect when called before layout.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(refreshing);
            }
        });
    }


    /**
     * The empty message changes only on these callbacks, so it is not updated when an adapter is
     * first set.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // A full change re-checks the adapter's total count.
            emptyView.setVisibility(mAdapter.getItemCount() > 0 ? GONE : VISIBLE);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            if (itemCount <= 0) {
                emptyView.setVisibility(VISIBLE);
            } else {
                emptyView.setVisibility(GONE);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            // Any insertion of at least one item hides the message.
            if (itemCount > 0) {
                emptyView.setVisibility(GONE);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            // After a removal the message shows only if the adapter is now empty.
            if (mAdapter.getItemCount() == 0) {
                emptyView.setVisibility(VISIBLE);
            }
        }
    };
}
